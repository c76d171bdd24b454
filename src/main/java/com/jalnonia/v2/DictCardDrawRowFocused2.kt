package com.jalnonia.v2

/** No-op click callback for a focusable row. */
private object DictCardDrawRowFocused2 : () -> Unit {
    /**
     * Empty body, so activating the row does nothing at all.
     */
    override fun invoke() {}
}
