package com.jalnonia.v2

/** No-op default index callback for DictCard.Actions. */
private object DictCardActions5 : (Int) -> Unit {
    /**
     * The index is ignored; any value, even negative, is accepted.
     */
    override fun invoke(p1: Int) {}
}
