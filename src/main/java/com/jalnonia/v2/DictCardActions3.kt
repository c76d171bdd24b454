package com.jalnonia.v2

/** No-op default callback for DictCard.Actions. */
private object DictCardActions3 : () -> Unit {
    /**
     * Empty body: calling this default action changes no state.
     */
    override fun invoke() {}
}
