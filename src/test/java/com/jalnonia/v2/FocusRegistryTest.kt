/*
 * Checks how FocusRegistry picks the widget under a tap and its seed. A higher layer holding an
 * initial widget hides everything beneath it from both. On one layer, the widget listed later
 * takes the overlap.
 */
package com.jalnonia.v2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FocusRegistryTest {
    /**
     * Gives a 100×100 widget at the given x and y 0, so widgets whose x differs by 50 overlap in a
     * 50-wide strip.
     */
    private fun w(id: String, x: Float, layer: Int, initial: Boolean = false) =
        Focusable(id, x, 0f, 100f, 100f, layer, initial, true, { false }, {})

    @Test
    fun modalLayerHidesWhatIsBeneathItFromTapsAndSeed() {
        // The page covers x 0..100 on layer 0 and the dialog covers 50..150 on layer 20. A tap at
        // 60 lands on the dialog, and a tap at 10 lands only on the page, which the dialog's layer
        // shuts out.
        val reg = FocusRegistry.of(listOf(w("page", 0f, 0, initial = true), w("dialog", 50f, 20, initial = true)))
        assertEquals("dialog", reg.hit(60f, 10f)?.id)
        assertNull(reg.hit(10f, 10f))
        assertEquals("dialog", reg.seed?.id)
    }

    @Test
    fun laterDeclaredWidgetWinsWhereTheyOverlap() {
        // "a" spans 0..100 and "b" spans 50..150. A tap at 75 lies in both and goes to "b"; a tap
        // at 25 lies only in "a".
        val reg = FocusRegistry.of(listOf(w("a", 0f, 0), w("b", 50f, 0)))
        assertEquals("b", reg.hit(75f, 10f)?.id)
        assertEquals("a", reg.hit(25f, 10f)?.id)
    }
}
