/*
 * Checks, without a GL surface, the quads that drawing calls put into a QuadBatch: glyph quads
 * taken from the SDF GlyphAtlas, and cover quads taken from a CoverCache whose ThumbnailAtlas
 * shares one TextureArray. The batch is begun once at setup, so batch.quads() holds every quad
 * from a test's calls.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import com.jalnonia.CoverCache
import com.jalnonia.GlyphAtlas
import com.jalnonia.QuadBatch
import com.jalnonia.TextureArray
import com.jalnonia.ThumbnailAtlas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RenderTest {
    private val texArray = TextureArray()
    private val coverAtlas = ThumbnailAtlas(texArray)
    private val covers = CoverCache(coverAtlas)
    private val rc = RC(QuadBatch(8), texArray, coverAtlas, covers, ThumbnailAtlas(texArray, 4),
        ThumbnailAtlas(texArray, 5), 1000f, 800f, 2f).apply {
        sdfAtlas = GlyphAtlas.load(RuntimeEnvironment.getApplication(), 0)
        batch.begin()
    }

    @Test
    fun glyphQuadsCarryTheUvsOfTheirCodePointsAndSkipWhatTheFontLacks() {
        val atlas = rc.sdfAtlas!!
        // 漢 is made on first use; U+0001 has no glyph and takes no room.
        val s = "Ab漢\u0001c"
        // Quads come out in string order, one per code point that has a glyph, so zip pairs them
        // with A, b, 漢, c.
        rc.text(s, 10f, 100f, 32, 1f, 1f, 1f)
        val quads = rc.batch.quads()
        val cps = listOf('A', 'b', '漢', 'c').map { it.code }
        assertEquals(cps.size, quads.size)
        for ((q, cp) in quads.zip(cps)) {
            val g = atlas.glyphs[cp]!!
            assertEquals(-3f, q.layer)
            assertEquals(g.u0 to g.v0, q.u0 to q.v0)
        }
        assertNull(atlas.glyphs[1])
        // No two glyphs share a top-left UV, so each keeps its own cell, including 漢, which is
        // added on first use.
        assertEquals(atlas.glyphs.values.map { it.u0 to it.v0 }.toSet().size, atlas.glyphs.size)
        // A code point without a glyph adds no width.
        assertEquals(rc.sdfMeasure(s, 32f), rc.sdfMeasure("Ab漢c", 32f))
    }

    @Test
    fun keptCoversDrawFromTheCoverTextureUntilInvalidated() {
        val bmp = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888)
        covers.uploadFromBitmap("cover_a", bmp)
        assertTrue(rc.cover("cover_a", 0f, 0f, 100f, 140f))
        val q = rc.batch.quads().single()
        // Cover quads are on layer −2 and take their UVs from the cache's entry for the key.
        assertEquals(-2f, q.layer)
        assertEquals(covers.getUV("cover_a")!!.u1, q.u1)
        // A key never uploaded makes cover return false.
        assertFalse(rc.cover("cover_b", 0f, 0f, 100f, 140f))
        // After invalidateAll the key is no longer resident, and cover returns false for it as
        // well.
        covers.invalidateAll()
        assertFalse(covers.resident("cover_a"))
        assertFalse(rc.cover("cover_a", 0f, 0f, 100f, 140f))
    }
}
