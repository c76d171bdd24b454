package com.jalnonia.v2

/** No-op default callback for DictCard.Actions. */
private object DictCardActions4 : () -> Unit {
    /**
     * Has no effect, so an unassigned action can still be invoked.
     */
    override fun invoke() {}
}
