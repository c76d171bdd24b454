package com.jalnonia.v2

/**
 * A declared widget for one frame, with its bounds given as x, y, w, h.
 *
 * `id` identifies the widget within the frame.
 */
class Focusable(
    val id: String,
    val x: Float, val y: Float, val w: Float, val h: Float,
    val layer: Int,
    val initial: Boolean,
    val ring: Boolean,
    val captures: (Dir) -> Boolean,
    val action: () -> Unit,
    val navigable: Boolean = true,
    val onDrag: ((Float) -> Unit)? = null) {

    /**
     * Centre of the bounds, e.g. x = 10, w = 20 gives cx = 20.
     */
    val cx: Float get() = x + w / 2f
    val cy: Float get() = y + h / 2f
}
