package com.jalnonia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.sqrt

// Decode a String to Unicode code points, keeping 4-byte (emoji / supplementary
// plane) characters as ONE element since the atlas keys on code points, not
// UTF-16 units (a surrogate pair read as two units would never match a glyph).
fun String.toCodePoints(): IntArray {
    val out = ArrayList<Int>()
    var i = 0
    while (i < this.length) {
        val cp = Character.codePointAt(this, i)
        out.add(cp)
        // Steps two units past a surrogate pair and one otherwise; an unpaired surrogate counts as
        // one.
        i += Character.charCount(cp)
    }
    return out.toIntArray()
}

/**
 * Signed-distance-field glyphs of one device font, in one single-channel texture of
 * [texW]×[texH]. All metrics are in 32-px units (a glyph drawn at N px is scaled by N/32);
 * one texel is one unit. Each glyph's box is centred over its advance.
 *
 * [glyphs] is keyed by code point. It starts with Latin, kana, punctuation and the symbols the
 * screens use, and renders any other code point the font covers (kanji...) the first time it is
 * looked up; code points the font lacks stay absent (drawn as nothing). Glyph boxes, UVs and
 * metrics are made on the CPU; [syncGL] (GL thread) sends new texels to the texture.
 */
class GlyphAtlas private constructor(private val typeface: Typeface, val texW: Int, val texH: Int) {

    class Glyph(
        val advance: Float, val w: Float, val h: Float, val ascent: Float,
        val u0: Float, val v0: Float, val u1: Float, val v1: Float,
    )

    private val made = LinkedHashMap<Int, Glyph>()
    private val lacking = HashSet<Int>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = this@GlyphAtlas.typeface
        textSize = BASE * SS
        textLocale = Locale.JAPAN
        color = 0xFFFFFFFF.toInt()
    }
    // Without a working rasterizer (no font answers for "A"), every code point is taken as
    // covered and given plain metrics, so layout still works.
    private val rasterizer = paint.hasGlyph("A")

    val lineHeight: Float
    val ascent: Float

    /** Code point → glyph; a lookup of a new code point renders it. */
    val glyphs: Map<Int, Glyph> = object : AbstractMap<Int, Glyph>() {
        override val entries: Set<Map.Entry<Int, Glyph>>
            get() = synchronized(made) { LinkedHashMap(made).entries }
        override val size: Int get() = synchronized(made) { made.size }
        override fun get(key: Int): Glyph? = glyph(key)
        override fun containsKey(key: Int): Boolean = glyph(key) != null
    }

    // Texels, and the band of rows changed since the last syncGL.
    private val pixels: ByteBuffer = ByteBuffer.allocateDirect(texW * texH).order(ByteOrder.nativeOrder())
    private var dirtyTop = Int.MAX_VALUE
    private var dirtyBottom = 0
    private var shelfX = 0
    private var shelfY = 0
    private var shelfH = 0

    var textureId = 0
        private set

    init {
        val fm = paint.fontMetrics
        val asc = -fm.ascent / SS
        ascent = if (asc > 1f) asc else BASE * 0.8f
        val lh = (fm.descent - fm.ascent + fm.leading) / SS
        lineHeight = if (lh > 1f) lh else BASE * 1.2f
        for (cp in SEED.toCodePoints()) glyph(cp)
        for (r in SEED_RANGES) for (cp in r) glyph(cp)
    }

    private fun glyph(cp: Int): Glyph? = synchronized(made) {
        made[cp] ?: if (cp in lacking) null else render(cp).also {
            if (it == null) lacking.add(cp) else made[cp] = it
        }
    }

    private fun render(cp: Int): Glyph? {
        if (cp < 0x20 || cp in 0x7F..0x9F || Character.getType(cp) == Character.SURROGATE.toInt() ||
            !Character.isValidCodePoint(cp)) return null
        val s = String(Character.toChars(cp))
        if (rasterizer && !paint.hasGlyph(s)) return null
        var adv = paint.measureText(s)                       // hi-res px
        if (!rasterizer || adv <= 0f) adv = if (wide(cp)) BASE * SS else BASE * SS * 0.55f
        val b = Rect()
        if (rasterizer) paint.getTextBounds(s, 0, s.length, b)
        else if (cp != 0x20) b.set(0, (-ascent * 0.9f * SS).toInt(), adv.toInt(), (BASE * 0.2f * SS).toInt())
        val pad = PAD * SS
        // The box is centred over the advance, wide enough for the ink on both sides.
        val extra = maxOf(-minOf(b.left, 0).toFloat(), maxOf(b.right.toFloat(), adv) - adv) + pad
        val ow = ceil((adv + 2 * extra) / SS).toInt()
        val top = minOf(b.top, 0) - pad
        val bottom = maxOf(b.bottom, 0) + pad
        val oh = ceil((bottom - top).toFloat() / SS).toInt()
        if (ow > texW || oh > texH) return null
        // Shelf packing with a one-texel gap; a full texture takes no more glyphs.
        if (shelfX + ow > texW) { shelfX = 0; shelfY += shelfH + 1; shelfH = 0 }
        if (shelfY + oh > texH) return null
        val x = shelfX; val y = shelfY
        shelfX += ow + 1; shelfH = maxOf(shelfH, oh)
        if (rasterizer && !b.isEmpty) draw(s, ow, oh, (ow * SS - adv) / 2f, -top.toFloat(), x, y)
        return Glyph(adv / SS, ow.toFloat(), oh.toFloat(), -top.toFloat() / SS,
            x.toFloat() / texW, y.toFloat() / texH, (x + ow).toFloat() / texW, (y + oh).toFloat() / texH)
    }

    // Renders at SS× into a mask, takes the signed distance to the outline there, and samples it
    // at each texel centre: 0.5 on the outline, PAD texels of spread either side.
    private fun draw(s: String, ow: Int, oh: Int, originX: Float, baseline: Float, x: Int, y: Int) {
        val hw = ow * SS; val hh = oh * SS
        val bmp = Bitmap.createBitmap(hw, hh, Bitmap.Config.ALPHA_8)
        Canvas(bmp).drawText(s, originX, baseline, paint)
        val buf = ByteBuffer.allocate(bmp.rowBytes * hh)
        bmp.copyPixelsToBuffer(buf)
        bmp.recycle()
        val mask = buf.array(); val stride = bmp.rowBytes
        val n = hw * hh
        val toIn = FloatArray(n); val toOut = FloatArray(n)
        for (yy in 0 until hh) for (xx in 0 until hw) {
            val inside = (mask[yy * stride + xx].toInt() and 0xFF) >= 128
            toIn[yy * hw + xx] = if (inside) 0f else INF
            toOut[yy * hw + xx] = if (inside) INF else 0f
        }
        edt(toIn, hw, hh); edt(toOut, hw, hh)
        for (oy in 0 until oh) for (ox in 0 until ow) {
            val i = (oy * SS + SS / 2) * hw + ox * SS + SS / 2
            val d = (sqrt(toOut[i]) - sqrt(toIn[i])) / SS          // texels, + inside
            val v = (0.5f + d / (2f * PAD)).coerceIn(0f, 1f)
            pixels.put((y + oy) * texW + x + ox, (v * 255f + 0.5f).toInt().toByte())
        }
        dirtyTop = minOf(dirtyTop, y); dirtyBottom = maxOf(dirtyBottom, y + oh)
    }

    /** Creates the texture or sends the rows changed since last time; returns its id. GL thread. */
    fun syncGL(): Int {
        val (top, bottom) = synchronized(made) {
            val t = dirtyTop to dirtyBottom
            dirtyTop = Int.MAX_VALUE; dirtyBottom = 0
            t
        }
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ShaderProgram.UNIT_SDF)
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1)
        if (textureId == 0) {
            val ids = IntArray(1)
            GLES30.glGenTextures(1, ids, 0); textureId = ids[0]
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
            synchronized(made) {
                pixels.position(0)
                GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_R8, texW, texH, 0,
                    GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, pixels)
            }
        } else if (bottom > top) {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
            synchronized(made) {
                pixels.position(top * texW)
                GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, top, texW, bottom - top,
                    GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, pixels)
                pixels.position(0)
            }
        } else GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ShaderProgram.UNIT_COVER)
        return textureId
    }

    /** Drops the texture (font swap); after a context loss just call [forgetGL]. GL thread. */
    fun releaseGL() {
        if (textureId != 0) GLES30.glDeleteTextures(1, intArrayOf(textureId), 0)
        textureId = 0
    }

    /** The GL context is gone: the next [syncGL] makes the texture again from the texels. */
    fun forgetGL() { textureId = 0 }

    companion object {
        private const val BASE = 32f
        private const val SS = 4
        private const val PAD = 4
        private const val INF = 1e20f
        const val TEX_W = 2048
        const val TEX_H = 2048

        /** Reader font chips, in [load]'s index order. */
        val FONT_LABELS = listOf("ゴシック", "クレー", "明朝")

        /** Builds the atlas of font [idx] of [FONT_LABELS] (0 = the device's sans-serif). Slow-ish:
         *  renders the starting set. Throws when the font can't be had. */
        fun load(context: Context, idx: Int): GlyphAtlas {
            val tf = when (idx) {
                1 -> Typeface.createFromAsset(context.assets, "fonts/KleeOne-Regular.ttf")
                2 -> Typeface.create("serif", Typeface.NORMAL)
                else -> Typeface.create("sans-serif", Typeface.NORMAL)
            }
            return GlyphAtlas(tf, TEX_W, TEX_H)
        }

        // East Asian wide characters get a full-em advance when metrics are unavailable.
        private fun wide(cp: Int) = cp in 0x1100..0x115F || cp in 0x2E80..0xA4CF ||
            cp in 0xAC00..0xD7A3 || cp in 0xF900..0xFAFF || cp in 0xFE30..0xFE4F ||
            cp in 0xFF00..0xFF60 || cp in 0xFFE0..0xFFE6 || cp >= 0x20000

        private val SEED_RANGES = listOf(0x20..0x7E, 0xA0..0xFF, 0x2010..0x2027, 0x2030..0x203A,
            0x2190..0x2199, 0x3000..0x303F, 0x3041..0x3096, 0x3099..0x30FF, 0xFF01..0xFF5E)
        private const val SEED = "▶◀▲▼●■○✓✗✕✎♪♬☎⚑➡↩⏮⏭⏸›‹×÷…‥―"

        // Squared Euclidean distance transform in place (Felzenszwalb & Huttenlocher), columns
        // then rows.
        private fun edt(g: FloatArray, w: Int, h: Int) {
            val n = maxOf(w, h)
            val f = FloatArray(n); val d = FloatArray(n); val v = IntArray(n); val z = FloatArray(n + 1)
            for (x in 0 until w) {
                for (y in 0 until h) f[y] = g[y * w + x]
                edt1(f, h, d, v, z)
                for (y in 0 until h) g[y * w + x] = d[y]
            }
            for (y in 0 until h) {
                for (x in 0 until w) f[x] = g[y * w + x]
                edt1(f, w, d, v, z)
                for (x in 0 until w) g[y * w + x] = d[x]
            }
        }

        private fun edt1(f: FloatArray, n: Int, d: FloatArray, v: IntArray, z: FloatArray) {
            var k = 0
            v[0] = 0; z[0] = -INF; z[1] = INF
            for (q in 1 until n) {
                var s = ((f[q] + q * q) - (f[v[k]] + v[k] * v[k])) / (2 * q - 2 * v[k])
                while (s <= z[k]) {
                    k--
                    s = ((f[q] + q * q) - (f[v[k]] + v[k] * v[k])) / (2 * q - 2 * v[k])
                }
                k++; v[k] = q; z[k] = s; z[k + 1] = INF
            }
            k = 0
            for (q in 0 until n) {
                while (z[k + 1] < q) k++
                val dq = (q - v[k]).toFloat()
                d[q] = dq * dq + f[v[k]]
            }
        }
    }
}
