/*
 * Build-time constant switches that turn app features on or off.
 */
package com.jalnonia

/** Feature gates. */
object Features {
    const val SELF_UPDATE = false
    const val BUILTIN_BOOKS = true
    const val IPTV = false
    const val JLPT = true
    const val DEFAULT_SERVER = false
    const val AI_EXPLAIN = true
    const val REMOTE_DIAGNOSTICS = false
}
