/*
 * Builds a layer-sorted snapshot of one frame's widgets in of(), then answers point hit tests and
 * id lookups against it. When the top layer is modal, only that layer's widgets are hittable and
 * navigable, and the initial focus seed is chosen from them.
 */
package com.jalnonia.v2

/**
 * Per-frame registry of the declared widgets, ordered top layer first.
 */
class FocusRegistry private constructor(
    val all: List<Focusable>,       // every widget declared this frame
    private val hittable: List<Focusable>,
    val navigable: List<Focusable>,
    val topLayer: Int,
    val seed: Focusable?) {

    val isEmpty: Boolean get() = all.isEmpty()
    val isModal: Boolean get() = topLayer >= Layer.MODAL

    fun hit(x: Float, y: Float): Focusable? {
        for (w in hittable) {
            if (x >= w.x && x <= w.x + w.w && y >= w.y && y <= w.y + w.h) return w
        }
        return null
    }

    fun byId(id: String?): Focusable? {
        if (id == null) return null
        for (w in all) if (w.id == id) return w
        return null
    }

    companion object {
        val EMPTY = FocusRegistry(emptyList(), emptyList(), emptyList(), Int.MIN_VALUE, null)

        fun of(declared: List<Focusable>): FocusRegistry {
            if (declared.isEmpty()) return EMPTY
            // The stable sort keeps the reversed order within a layer, so later-declared widgets
            // come first. For example, declared A(0), B(10), C(10) gives C, B, A, and hit returns
            // C where B and C overlap.
            val ordered = declared.reversed().sortedByDescending { it.layer }
            val top = ordered.first().layer
            // A modal top layer (20 and up) hides everything beneath it.
            val hittable = if (top >= Layer.MODAL) ordered.takeWhile { it.layer == top } else ordered
            val navigable = hittable
            val navigableIds = HashSet<String>()
            for (w in navigable) navigableIds.add(w.id)
            // The seed follows declaration order and must also be in the hittable set, so an
            // initial widget beneath a modal layer is never picked.
            val seed = declared.firstOrNull { it.initial && it.navigable && it.id in navigableIds }
            return FocusRegistry(ordered, hittable, navigable, top, seed)
        }
    }
}
