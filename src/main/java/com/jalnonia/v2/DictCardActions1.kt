package com.jalnonia.v2

/** No-op default callback for DictCard.Actions. */
private object DictCardActions1 : () -> Unit {
    /**
     * Empty body, so invoking an unset action has no effect.
     */
    override fun invoke() {}
}
