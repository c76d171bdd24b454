package com.jalnonia.v2

/** No-op callback used by DictCard.draw. */
private object DictCardDraw1 : () -> Unit {
    /**
     * Does nothing when invoked, for places where draw needs a callback.
     */
    override fun invoke() {}
}
