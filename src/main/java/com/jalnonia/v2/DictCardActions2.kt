package com.jalnonia.v2

/** No-op default callback for DictCard.Actions. */
private object DictCardActions2 : () -> Unit {
    /**
     * Does nothing when called; any caller may invoke it freely.
     */
    override fun invoke() {}
}
