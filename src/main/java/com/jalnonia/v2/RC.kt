package com.jalnonia.v2

import com.jalnonia.CoverCache
import com.jalnonia.GlyphAtlas
import com.jalnonia.Lang
import com.jalnonia.QuadBatch
import com.jalnonia.TextureArray
import com.jalnonia.ThumbnailAtlas

/**
 * Render context for V2 screens.
 * Wraps QuadBatch + TextureArray with drawing primitives.
 * Screens draw and register hit-rects through this object.
 */
class RC(
    val batch: QuadBatch,
    val texArray: TextureArray,
    val coverAtlas: ThumbnailAtlas,
    val coverCache: CoverCache,
    val thumbAtlas: ThumbnailAtlas,
    val continueAtlas: ThumbnailAtlas,
    val w: Float,
    val h: Float,
    val density: Float,
    val eink: Boolean = false  // Full E-INK: true white background, true black text
) {
    var sdfAtlas: GlyphAtlas? = null

    // Current focus id for this frame
    var focusedId: String? = null

    // Texture layer and texel used for solid-color fills.
    var whiteLayer = 0.0f
    var whiteU = 0.0f; var whiteV = 0.0f

    // ── Theme colors ──
    val textR: Float  get() = if (eink) 0f else 1f
    val textG: Float  get() = if (eink) 0f else 1f
    val textB: Float  get() = if (eink) 0f else 1f
    val dimR: Float   get() = if (eink) 0.3f else 0.7f
    val dimG: Float   get() = if (eink) 0.3f else 0.7f
    val dimB: Float   get() = if (eink) 0.3f else 0.7f
    val accentR: Float get() = if (eink) 0f else 0.733f
    val accentG: Float get() = if (eink) 0f else 0.525f
    val accentB: Float get() = if (eink) 0f else 0.988f
    /** Panel color behind buttons and labels */
    val panelR: Float get() = if (eink) 1f else 0.102f
    val panelG: Float get() = if (eink) 1f else 0.102f
    val panelB: Float get() = if (eink) 1f else 0.18f
    val bgR: Float    get() = if (eink) 1f else 0.039f
    val bgG: Float    get() = if (eink) 1f else 0.039f
    val bgB: Float    get() = if (eink) 1f else 0.102f
    val shadeR get() = if (eink) 0.9f else 0f
    val shadeG get() = if (eink) 0.9f else 0f
    val shadeB get() = if (eink) 0.9f else 0f
    val shadeA get() = if (eink) 1f else 0.7f
    val furiR: Float get() = if (eink) 0.3f else 0.7f
    val furiG: Float get() = if (eink) 0.3f else 0.7f
    val furiB: Float get() = if (eink) 0.3f else 0.85f
    /** Success green ≈ #73D980. */
    val okR: Float    get() = if (eink) 0f else 0.45f
    val okG: Float    get() = if (eink) 0f else 0.85f
    val okB: Float    get() = if (eink) 0f else 0.50f
    /** Error red ≈ #F27373. */
    val badR: Float   get() = if (eink) 0f else 0.95f
    val badG: Float   get() = if (eink) 0f else 0.45f
    val badB: Float   get() = if (eink) 0f else 0.45f
    /** Alpha factor for selection overlays. E-INK: fully transparent (0f) → no fill.
     *  LCD/OLED: 0.25f. */
    val selectA: Float get() = if (eink) 0f else 0.25f

    // ══════════════════════════════════════════════════════════════════
    //  PRIMITIVES
    // ══════════════════════════════════════════════════════════════════

    fun bg() { solid(0f, 0f, w, h, bgR, bgG, bgB) }

    fun solid(x: Float, y: Float, w: Float, h: Float, r: Float, g: Float, b: Float, a: Float = 1f) {
        // Both UV corners point at the single fill texel, so the quad samples no other texture
        // content.
        batch.addQuad(x, y, w, h, whiteU, whiteV, whiteU, whiteV, r, g, b, a, whiteLayer)
    }

    // ── SDF text rendering (layer -3) ──

    fun text(s: String, x: Float, y: Float, size: Int, r: Float, g: Float, b: Float, a: Float = 1f) {
        sdfText(s, x, y, size.toFloat(), r, g, b, a)
    }

    fun textClipped(s: String, x: Float, y: Float, size: Int, maxW: Float, r: Float, g: Float, b: Float, a: Float = 1f) {
        sdfTextClipped(s, x, y, size.toFloat(), maxW, r, g, b, a)
    }

    fun textScaled(s: String, x: Float, y: Float, size: Int, scale: Float, r: Float, g: Float, b: Float, a: Float = 1f) {
        sdfText(s, x, y, size * scale, r, g, b, a)
    }

    fun measureText(s: String, size: Int): Float = sdfMeasure(s, size.toFloat())
    fun textHeight(size: Int): Float = sdfLineHeight(size.toFloat())
    fun textAscent(size: Int): Float = sdfAscent(size.toFloat())

    /** Y so the text's BOUNDING BOX is vertically centered in the rect. */
    fun textMidY(top: Float, h: Float, size: Int): Float {
        // With top 100, h 60, lineHeight 30 and ascent 24: the box top is 130 - 15 = 115, so the
        // baseline is 139.
        val tRect = top + h / 2f
        val tBbox = tRect - textHeight(size) / 2f
        return tBbox + textAscent(size)
    }

    /** Draw SDF text. x,y = baseline-left. Top of glyph = y - ascent*scale.
     *  Multi-codepoint safe (surrogate pairs for CJK). */
    fun sdfText(s: String, x: Float, y: Float, targetPx: Float, r: Float, g: Float, b: Float, a: Float = 1f, spacing: Float = 0f) {
        // With no atlas, nothing is drawn and the measuring helpers return 0.
        val atlas = sdfAtlas ?: return
        // Glyph metrics are scaled by targetPx/32, so a 48 px request draws them at 1.5×.
        val scale = targetPx / 32f
        var bx = x
        var i = 0
        while (i < s.length) {
            // codePointAt joins a surrogate pair, and charCount then steps 2 chars. Otherwise it
            // steps 1.
            val cp = Character.codePointAt(s, i)
            val gl = atlas.glyphs[cp]
            if (gl != null) {
                val adv = gl.advance * scale + spacing
                // Center the glyph box over its advance.
                val dx = (gl.w - gl.advance) / 2f * scale
                batch.addQuad(bx - dx, y - gl.ascent * scale, gl.w * scale, gl.h * scale,
                    gl.u0, gl.v0, gl.u1, gl.v1, r, g, b, a, -3f)
                // The pen moves only for glyphs the atlas has, so unknown codepoints take no
                // width, matching sdfMeasure.
                bx += adv
            }
            // Undefined codepoints are invisible — no tofu hint.
            i += Character.charCount(cp)
        }
    }

    /** Draw ONE glyph at (x, baseline), centered over its own advance. Returns the advance
     *  in screen px. */
    fun sdfGlyph(cp: Int, x: Float, baseline: Float, targetPx: Float, r: Float, g: Float, b: Float, a: Float = 1f): Float {
        val atlas = sdfAtlas ?: return 0f
        val gl = atlas.glyphs[cp] ?: return 0f
        val scale = targetPx / 32f
        val adv = gl.advance * scale
        // With w 20, advance 16 and scale 1.5, dx is 3, so the quad starts 3 px left of the pen.
        val dx = (gl.w - gl.advance) / 2f * scale
        batch.addQuad(x - dx, baseline - gl.ascent * scale, gl.w * scale, gl.h * scale,
            gl.u0, gl.v0, gl.u1, gl.v1, r, g, b, a, -3f)
        return adv
    }

    /** Draw ONE glyph rotated 90° (reads top-to-bottom), e.g. ー becomes |, centered
     *  horizontally in a column cell of width [cellW]. Returns the advance in screen px. */
    fun sdfGlyphRot90(cp: Int, x: Float, top: Float, cellW: Float, targetPx: Float,
                      r: Float, g: Float, b: Float, a: Float = 1f): Float {
        val atlas = sdfAtlas ?: return 0f
        val gl = atlas.glyphs[cp] ?: return 0f
        val scale = targetPx / 32f
        val adv = gl.advance * scale
        val dx = (gl.w - gl.advance) / 2f * scale
        val dh = gl.h * scale
        // The quad is laid on its side: width is the scaled glyph height, centered in cellW, and
        // height is the scaled glyph width. The top is pulled up by dx.
        batch.addQuadRot90(x + (cellW - dh) / 2f, top - dx, dh, gl.w * scale,
            gl.u0, gl.v0, gl.u1, gl.v1, r, g, b, a, -3f)
        return adv
    }

    /** Advance for a single code point at the target pixel size, without drawing. Returns 0
     *  if the atlas doesn't cover [cp]. */
    fun glyphAdvance(cp: Int, targetPx: Float): Float =
        (sdfAtlas?.glyphs?.get(cp)?.advance ?: 0f) * (targetPx / 32f)

    /** Scale glyph X advance by independent x factor.
     *  targetPx/ascent scale the Y component; scaleX multiplies the X component. */
    fun sdfTextXScaled(s: String, x: Float, y: Float, targetPx: Float, scaleX: Float, r: Float, g: Float, b: Float, a: Float = 1f) {
        val atlas = sdfAtlas ?: return
        // The Y metrics (ascent, height) use the unscaled factor. Only advance, dx and width use
        // sx.
        val scale = (targetPx / 32f)
        val sx = scale * scaleX
        var cx = x
        var i = 0
        while (i < s.length) {
            val cp = Character.codePointAt(s, i)
            val gl = atlas.glyphs[cp]
            if (gl != null) {
                val adv = gl.advance * sx
                val dx = (gl.w - gl.advance) / 2f * sx
                // Same centering as sdfText: the glyph box sits centered over its advance.
                batch.addQuad(cx - dx, y - gl.ascent * scale, gl.w * sx, gl.h * scale,
                    gl.u0, gl.v0, gl.u1, gl.v1, r, g, b, a, -3f)
                cx += adv
            }
            i += Character.charCount(cp)
        }
    }

    /** Like sdfText but stops before a glyph would push the width past maxW. */
    fun sdfTextClipped(s: String, x: Float, y: Float, targetPx: Float, maxW: Float, r: Float, g: Float, b: Float, a: Float = 1f) {
        val atlas = sdfAtlas ?: return
        val scale = targetPx / 32f
        var bx = x
        var i = 0
        while (i < s.length) {
            val cp = Character.codePointAt(s, i)
            val gl = atlas.glyphs[cp]
            if (gl == null) { i += Character.charCount(cp); continue }
            val adv = gl.advance * scale
            // Stops at the first glyph whose advance would pass maxW, even if narrower glyphs
            // follow. With maxW 100, pen at 90 px past x and advance 12, that glyph and the rest
            // are dropped. A zero or negative maxW draws nothing.
            if (bx + adv - x > maxW) break
            val dx = (gl.w - gl.advance) / 2f * scale
            batch.addQuad(bx - dx, y - gl.ascent * scale, gl.w * scale, gl.h * scale,
                gl.u0, gl.v0, gl.u1, gl.v1, r, g, b, a, -3f)
            bx += adv
            i += Character.charCount(cp)
        }
    }

    /** Measure text width in pixels at target size. Multi-codepoint safe.
     *  `spacing` adds extra space between glyphs — same semantics as sdfText's
     *  spacing parameter. */
    fun sdfMeasure(s: String, targetPx: Float, spacing: Float = 0f): Float {
        val atlas = sdfAtlas ?: return 0f
        val scale = targetPx / 32f
        var w = 0f; var i = 0; var glyphCount = 0
        while (i < s.length) {
            val cp = Character.codePointAt(s, i)
            if (atlas.glyphs[cp] != null) { w += atlas.glyphs[cp]!!.advance * scale + spacing; glyphCount++ }
            i += Character.charCount(cp)
        }
        // Spacing is added after every glyph, so the last one is taken back. Three glyphs with
        // advance 10 and spacing 2 measure 3*12 - 2 = 34.
        if (glyphCount > 0) w -= spacing  // trim trailing spacing after last glyph
        return w
    }

    /** Line height in pixels at target size. */
    fun sdfLineHeight(targetPx: Float): Float {
        val atlas = sdfAtlas ?: return 0f
        return atlas.lineHeight * (targetPx / 32f)
    }

    /** Ascent in pixels at target size (baseline to top of tallest glyph). */
    fun sdfAscent(targetPx: Float): Float {
        val atlas = sdfAtlas ?: return 0f
        return atlas.ascent * (targetPx / 32f)
    }

    fun cover(key: String, x: Float, y: Float, w: Float, h: Float): Boolean {
        // CoverCache is preferred when it has the key; otherwise fall back to the cover atlas.
        val uv = coverCache.getUV(key)
        if (uv != null) {
            batch.addQuad(x, y, w, h, uv.u0, uv.v0, uv.u1, uv.v1, layer = -2f)
            return true
        }
        val uvT = coverAtlas.getUV(key)
        if (uvT != null) {
            // A key the atlas knows but cannot draw yet returns false here rather than falling
            // through.
            if (!coverAtlas.isReady()) return false
            batch.addQuad(x, y, w, h, uvT.u0, uvT.v0, uvT.u1, uvT.v1, layer = -2f)
            return true
        }
        return false
    }

    /** Draws the continue-atlas thumbnail for [key] (layer 5). Returns false when the atlas
     *  isn't ready or has no entry. */
    fun frame(key: String, x: Float, y: Float, w: Float, h: Float): Boolean {
        // Readiness is checked before the lookup, so an unready atlas never reaches getUV.
        if (!continueAtlas.isReady()) return false
        val uv = continueAtlas.getUV(key) ?: return false
        batch.addQuad(x, y, w, h, uv.u0, uv.v0, uv.u1, uv.v1, layer = 5f)
        return true
    }

    // 12-dot ring around (cx, cy), radius 48 dp, rotated by `elapsed`. Along the ring the
    // dots grow (3 dp … ~5 dp half-size) and brighten (alpha i/12).
    fun spinner(cx: Float, cy: Float, elapsed: Float) {
        val r = dp(48f)
        for (i in 0 until 12) {
            val t = i / 12f
            val f = 2f * t
            // Because f = 2t, dots sit at angles 0 to 11/12 of a full turn. The ring turns 6
            // radians per unit of elapsed. Dot 0 has alpha 0 and is invisible.
            val a = Math.PI.toFloat() * f + 6f * elapsed
            val px = cx + kotlin.math.cos(a) * r
            val py = cy + kotlin.math.sin(a) * r
            val sz = dp(f + 3f)
            solid(px - sz, py - sz, sz * 2, sz * 2, accentR, accentG, accentB, t)
        }
    }

    /** Tap-only hit-test (no focus, no ring). */
    fun tappable(x: Float, y: Float, w: Float, h: Float, layer: Int = 0, action: () -> Unit) {
        // The NUL prefix plus the shared counter gives each tap rect its own id, even for
        // identical geometry.
        focusables.add(Focusable("\u0000tap${tapSeq++}", x, y, w, h, layer, false, false, { false }, action, false))
    }

    /** Hit-rect that reports drags through `onDrag` (e.g. a seek bar). */
    fun draggable(x: Float, y: Float, w: Float, h: Float, layer: Int = 0, onDrag: (Float) -> Unit) {
        focusables.add(Focusable("\u0000drag${tapSeq++}", x, y, w, h, layer, false, false, { false }, {}, false, onDrag))
    }

    /**
     * Shared by tappable and draggable, so their generated ids never collide with each other.
     */
    private var tapSeq = 0

    /** Navigable + tappable hit-test. `id` is required (for focus tracking),
     *  `initial` marks this as the screen's start focus, `ring` draws a border
     *  when focused, `captures(dir)` swallows a direction while focused.
     *  Returns true when this id currently has focus. */
    fun focusable(
        id: String,
        x: Float, y: Float, w: Float, h: Float,
        layer: Int = 0,
        initial: Boolean = false,
        ring: Boolean = true,
        captures: (Dir) -> Boolean = { false },
        action: () -> Unit,
    ): Boolean {
        focusables.add(Focusable(id, x, y, w, h, layer, initial, ring, captures, action))
        // Compares against focusedId as it stands when this is called, not any focus picked from
        // this frame's rects.
        return id == focusedId
    }

    /**
     * Rects are appended in call order. Focusable and Dir are defined outside this class.
     */
    val focusables = mutableListOf<Focusable>()

    // ══════════════════════════════════════════════════════════════════
    //  SHARED HELPERS — Border, Burger, TopBar
    // ══════════════════════════════════════════════════════════════════

    // Borders snap to whole physical pixels (round-half-up via floor(v+0.5)) and are at least
    // 1 px thick — so every edge paints full coverage on ONE row/column, crisp, never blurred
    // across two rows. Geometry is derived once (L/T/R/B) and shared, so opposite edges always
    // match in width/height and stay flush. Rects too small for two edges are filled solid.
    fun border(x: Float, y: Float, w: Float, h: Float, t: Float, r: Float, g: Float, b: Float, a: Float = 1f) {
        val L = kotlin.math.floor(x + 0.5f)
        val T = kotlin.math.floor(y + 0.5f)
        val R = kotlin.math.floor(x + w + 0.5f)
        val B = kotlin.math.floor(y + h + 0.5f)
        // A thickness of 2.4 rounds to 2, and 0.3 rounds to 0 and is raised to 1.
        val th = kotlin.math.floor(t + 0.5f).coerceAtLeast(1f)
        val ww = R - L
        val hh = B - T
        // With x 10.4 and w 3, L is 10 and R is 13, so ww is 3. At th 2 that is less than 4, so
        // the rect is filled solid.
        if (ww < 2 * th || hh < 2 * th) { solid(L, T, ww, hh, r, g, b, a); return }
        solid(L, T, ww, th, r, g, b, a)                       // top
        solid(L, B - th, ww, th, r, g, b, a)                  // bottom
        // Left and right edges span only hh - 2*th between the top and bottom bars, so the corners
        // are painted once and translucent borders do not blend twice there.
        solid(L, T + th, th, hh - 2 * th, r, g, b, a)         // left
        solid(R - th, T + th, th, hh - 2 * th, r, g, b, a)    // right
    }

    /** Scale pixel size for font rendering. Use for SDF font sizes. */
    fun sp(v: Int): Int = (v * density).toInt()

    /** Scale pixel value for layout dimensions. */
    fun dp(v: Float): Float = v * density

    /**
     * Hamburger icon: three bars. `open` fills the button with a text-colored background.
     */
    fun burger(x: Float, y: Float, w: Float, h: Float, open: Boolean = false, focused: Boolean = false) {
        // Unfocused (non-E-INK): thin 1 px dim border. Focused or E-INK: text-color border,
        // 1 dp on E-INK, 3 dp otherwise.
        if (open) solid(x, y, w, h, textR, textG, textB, if (eink) 1f else 0.15f)
        if (focused || eink) border(x, y, w, h, dp(if (eink) 1f else 3f), textR, textG, textB)
        else border(x, y, w, h, 1f, dimR, dimG, dimB)
        // Bars are 24 dp narrower than the button, but never under 12 dp. At density 1, w 54 gives
        // 30, and w 30 gives 12.
        val lw = (w - dp(24f)).coerceAtLeast(dp(12f))
        val bt = dp(2f); val gap = dp(6f)
        // Bars start at sy, sy+gap and sy+2*gap, so the block's height is two gaps plus one bar,
        // and it is centered on that.
        val tot = 2 * gap + bt
        val sy = y + (h - tot) / 2f; val sx = x + (w - lw) / 2f
        // E-INK open: the fill is solid text color, so the bars switch to the panel color
        // to stay visible.
        val on = open && eink
        val pr = if (on) panelR else textR
        val pg = if (on) panelG else textG
        val pb = if (on) panelB else textB
        for (i in 0..2) solid(sx, sy + i * gap, lw, bt, pr, pg, pb)
    }

    data class TopBarResult(val backRect: FloatArray, val settingsRect: FloatArray, val barBottom: Float)

    /**
     * Draws back + settings buttons and a left-aligned, clipped title. Registers tap rects.
     *
     * @param settingsBurger draw a burger icon instead of the localized "settings" label
     * @return rects + bar bottom for content positioning
     */
    fun topBar(
        y: Float, title: String,
        backAction: () -> Unit, settingsAction: () -> Unit,
        backFocused: Boolean = false, settFocused: Boolean = false,
        panelAlpha: Float = 1f, settingsBurger: Boolean = true,
    ): TopBarResult {
        val pad = dp(24f); val btnH = dp(54f); val fs = sp(20)
        val textY = y + dp(36f)
        /**
         * Each channel is multiplied by panelAlpha, and the same value is passed as alpha, so
         * panelAlpha 0 gives all-zero color and alpha.
         */
        val panelRa = panelR * panelAlpha; val panelGa = panelG * panelAlpha; val panelBa = panelB * panelAlpha

        val backLabel = "←"
        /**
         * The button is the label width plus 24 dp padding. The label is then centered inside it.
         */
        val backW = sdfMeasure(backLabel, fs.toFloat()) + dp(24f)
        val backX = pad
        solid(backX, y, backW, btnH, panelRa, panelGa, panelBa, panelAlpha)
        sdfText(backLabel, backX + (backW - sdfMeasure(backLabel, fs.toFloat())) / 2f, textY, fs.toFloat(), textR, textG, textB)
        tappable(backX, y, backW, btnH, 0, backAction)
        // E-INK: always bordered, 1 dp. Otherwise only when focused, 3 dp.
        if (eink || backFocused) border(backX, y, backW, btnH, dp(if (eink) 1f else 3f), textR, textG, textB)

        val sLabel = Lang.s("settings")
        // Burger button is square: width == height == btnH.
        val sBtnW = if (settingsBurger) btnH else (sdfMeasure(sLabel, fs.toFloat()) + dp(24f))
        /**
         * Right-aligned: the button ends pad px before the screen's right edge.
         */
        val sBtnX = w - pad - sBtnW
        solid(sBtnX, y, sBtnW, btnH, panelRa, panelGa, panelBa, panelAlpha)
        if (settingsBurger) burger(sBtnX, y, sBtnW, btnH, focused = settFocused)
        else {
            sdfText(sLabel, sBtnX + (sBtnW - sdfMeasure(sLabel, fs.toFloat())) / 2f, textY, fs.toFloat(), textR, textG, textB)
            if (eink || settFocused) border(sBtnX, y, sBtnW, btnH, dp(if (eink) 1f else 3f), textR, textG, textB)
        }
        tappable(sBtnX, y, sBtnW, btnH, 0, settingsAction)

        val titleX = pad + backW + dp(12f)
        /**
         * The title gets the space between the two buttons, less a 12 dp gap on each side. On
         * narrow screens this can reach zero, and then no title is drawn.
         */
        sdfTextClipped(title, titleX, textY, fs.toFloat(), sBtnX - titleX - dp(12f), textR, textG, textB)

        /**
         * Each rect is laid out as [x, y, width, height].
         */
        return TopBarResult(floatArrayOf(backX, y, backW, btnH), floatArrayOf(sBtnX, y, sBtnW, btnH), y + btnH)
    }
}
