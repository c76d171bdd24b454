package com.jalnonia.v2

/** Calls DictCard.Actions.onSlice for slice [i]. */
private class DictCardDraw3(
    private val actions: DictCard.Actions,
    private val i: Int,
) : () -> Unit {
    override fun invoke() {
        // i is fixed at construction, so each slice keeps its own index.
        actions.onSlice(i)
    }
}
