package com.jalnonia.v2

/** Claims UP and DOWN, but only while the buttons' aiScrolls is set. */
private class DictCardDrawScrolls1(private val buttons: DictCard.Buttons) : (Dir) -> Boolean {
    override fun invoke(p1: Dir): Boolean {
        // aiScrolls is read on each call, so toggling it applies immediately.
        return buttons.aiScrolls && (p1 == Dir.UP || p1 == Dir.DOWN)
    }
}
