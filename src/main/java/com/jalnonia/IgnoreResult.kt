package com.jalnonia

/**
 * Completion callback that discards the success flag it receives.
 */
object IgnoreResult : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {}
}
