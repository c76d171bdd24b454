/*
 * Runs a movie detail screen. On init it copies the page's cover bitmap, and the poster when one
 * fits, into the cover atlas's own GL texture. It also reads the resume position from the local
 * film record, or fetches it on a background thread from the API. Each draw lays out the screen
 * again when the size changes, then paints a centre-cropped cover background (skipped on e-ink),
 * the poster beside a title, facts and synopsis column, and a play or resume button. The progress
 * fields are volatile because the fetch thread writes them while draw reads them, and
 * progressLoaded is set after the values it guards.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import android.opengl.GLES30
import com.jalnonia.CoverCache
import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.OrosApi
import com.jalnonia.ReadingLayer
import com.jalnonia.local.Library
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Movie detail: hero poster + metadata + PLAY button.
 */
class MovieDisplayState(var page: MoviePage) : GameState {

    /**
     * Layout fields are filled by computeLayout; draw calls it again whenever the screen size
     * differs from screenW/screenH.
     */
    private var layoutDone = false
    private var screenW = 0f
    private var screenH = 0f
    private var pad = 0f
    private var barH = 0f
    private var posterW = 0f
    private var posterH = 0f
    private var heroX = 0f // left edge of text beside poster
    private var synopsisY = 0f
    private var btnY = 0f
    private var btnH = 0f

    private var hasPoster = false
    private var hasCoverBg = false
    /**
     * Fractions of the texture the cover occupies, e.g. a 1024x512 cover in a 1024 texture gives 1
     * and 0.5.
     */
    private var coverU1 = 1f; private var coverV1 = 1f
    private var posterUV = floatArrayOf(0f, 0f, 0f, 0f) // u0, v0, u1, v1

    /**
     * uploadCover must run before the first draw, because computeLayout reads hasPoster to size
     * the poster column and only runs again on a resize.
     */
    override fun init(app: App) {
        app.scrollY = 0f
        uploadCover(app)
        loadProgress(app)
    }

    /** Resume point + watch progress, from the local library or from the server. */
    @Volatile var resumeMs = 0L
        private set
    @Volatile var resumeProgress = 0f
        private set
    @Volatile var progressLoaded = false
        private set

    /**
     * A position is kept only past 5 s and below 97 %, e.g. 600000 of 6000000 ms gives 0.1 and
     * resumes at 10:00; otherwise resumeMs stays 0 and the button shows plain play.
     */
    private fun loadProgress(app: App) {
        if (Library.isLocal(page.item.id)) {
            val film = page.film
            if (film != null && film.watchDurationMs > 0) {
                val pct = (film.watchProgressMs.toFloat() / film.watchDurationMs).coerceIn(0f, 1f)
                if (film.watchProgressMs > 5000L && pct < 0.97f) {
                    resumeMs = film.watchProgressMs
                    resumeProgress = pct
                }
            }
            progressLoaded = true
            return
        }
        // Without an API object this returns before progressLoaded is set, so the label stays "…".
        val api = app.api ?: return
        thread {
            try {
                // Only the first entry of the returned episodes is used.
                val ep = api.fetchProgress(page.item.id).episodes.firstOrNull()
                if (ep != null && ep.durationMs > 0) {
                    val pct = (ep.positionMs.toFloat() / ep.durationMs).coerceIn(0f, 1f)
                    if (ep.positionMs > 5000L && pct < 0.97f) {
                        resumeMs = ep.positionMs
                        resumeProgress = pct
                    }
                }
            } catch (e: Exception) {
                Diag.report("movie:progress", e)
            } finally {
                // Set in finally so a failed fetch still replaces the "…" label with plain play.
                progressLoaded = true
            }
        }
    }

    /**
     * Returns early without a cover or atlas texture, leaving hasCoverBg and hasPoster false, so
     * draw uses the plain background and no poster column.
     */
    private fun uploadCover(app: App) {
        val cover = page.coverBmp ?: return
        val atlas = app.coverAtlas
        if (atlas.ownTextureId == 0) return

        // page.coverBmp itself stays intact: init runs again (GL re-init, back on top) and
        // uploads it again. Only the intermediate copies are recycled.
        val bmp = if (cover.config != Bitmap.Config.ARGB_8888) {
            cover.copy(Bitmap.Config.ARGB_8888, false)
        } else cover

        val cs = app.texArray.size
        // One scale for both sides keeps the cover's aspect when it is larger than the texture.
        val fit = minOf(1f, cs.toFloat() / bmp.width, cs.toFloat() / bmp.height)
        // With a 1024 texture, a 2048x1024 cover gives fit 0.5 and 1024x512; smaller covers keep
        // their size in the top-left corner.
        val w = (bmp.width * fit).toInt().coerceIn(1, cs)
        val h = (bmp.height * fit).toInt().coerceIn(1, cs)
        val scaled = if (bmp.width > w || bmp.height > h) {
            Bitmap.createScaledBitmap(bmp, w, h, true).also { if (bmp !== cover) bmp.recycle() }
        } else bmp

        // Four bytes per RGBA pixel; the position is reset so GL reads from the start of the
        // buffer.
        val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        scaled.copyPixelsToBuffer(buf); buf.position(0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, atlas.ownTextureId)
        GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, w, h,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
        if (scaled !== cover) scaled.recycle()

        // Cover UV runs from the texture origin to w/cs, h/cs, e.g. (0, 0, 1, 0.5) for 1024x512.
        val uv = CoverCache.SlotUV(0f, 0f, w.toFloat() / cs, h.toFloat() / cs)
        coverU1 = uv.u1; coverV1 = uv.v1
        hasCoverBg = true

        // Poster goes beside the cover in the same texture (x offset = cover width)
        val posterBmp = page.posterBmp
        if (posterBmp != null) {
            // The poster only gets the width right of the cover; a full-width cover leaves 0,
            // fails the 16 px check and shows no poster.
            val pw = posterBmp.width.coerceAtMost(cs - w)
            val ph = posterBmp.height.coerceAtMost(cs)
            if (pw > 16 && ph > 16) {
                val pb = if (posterBmp.config != Bitmap.Config.ARGB_8888)
                    posterBmp.copy(Bitmap.Config.ARGB_8888, false) else posterBmp
                // Width and height are clamped separately, so scaling here can change the poster's
                // aspect.
                val ps = if (pb.width != pw || pb.height != ph)
                    Bitmap.createScaledBitmap(pb, pw, ph, true) else pb
                val pbuf = ByteBuffer.allocateDirect(pw * ph * 4).order(ByteOrder.nativeOrder())
                ps.copyPixelsToBuffer(pbuf); pbuf.position(0)
                // Relies on the texture still bound from the cover upload above.
                GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, w, 0, pw, ph,
                    GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pbuf)
                if (ps !== pb) ps.recycle(); if (pb !== posterBmp) pb.recycle()
                // E.g. cover width 512 and a 300x450 poster in 1024 gives (0.5, 0, 0.79, 0.44).
                posterUV = floatArrayOf(w.toFloat() / cs, 0f, (w + pw).toFloat() / cs, ph.toFloat() / cs)
                hasPoster = true
            }
        }
    }

    private fun play(app: App) {
        val film = page.film
        if (film == null) {
            Diag.toast("No video file for this movie")
            return
        }
        app.navigate(App.Nav.Player(page.item, film))
    }

    /**
     * Only BACK is handled here; break stops a second BACK in the same batch from popping twice.
     * Button taps arrive through callbacks registered in draw.
     */
    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        for (a in actions) {
            if (a == Action.BACK) { app.goBack(); break }
        }
    }

    private fun computeLayout(rc: RC) {
        screenW = rc.w; screenH = rc.h
        pad = rc.dp(24f)
        // Bar height is 24 + 54 + 8 = 86 dp.
        barH = pad + rc.dp(54f) + rc.dp(8f)
        posterW = if (hasPoster) rc.dp(104f) else 0f
        // Posters are drawn at 2:3, 104 x 156 dp.
        posterH = posterW * 1.5f
        heroX = pad + if (posterW > 0) posterW + rc.dp(18f) else 0f
        synopsisY = barH + rc.dp(4f)
        layoutDone = true
    }

    private fun fmtTime(ms: Long): String {
        // 3725000 ms gives "1:02:05"; 125000 ms gives "2:05".
        val s = (ms / 1000).toInt(); val m = s / 60; val h = m / 60
        return if (h > 0) "%d:%02d:%02d".format(h, m % 60, s % 60) else "%d:%02d".format(m, s % 60)
    }

    override fun draw(app: App, rc: RC) {
        // A density change rebuilds the page at the new scale before any measuring.
        if (abs(page.density - rc.density) > 0.001f) page = page.rescaled(rc.density)
        if (!layoutDone || screenW != rc.w || screenH != rc.h) computeLayout(rc)
        // Every y below is shifted by the negative scroll offset.
        val sy = -app.scrollY

        // Background: fill with cover, aspect-filled (centered crop)
        if (hasCoverBg && !rc.eink) {
            // Both UV fractions share the same divisor, so their ratio equals the cover's pixel
            // aspect.
            val texAspect = coverU1 / coverV1
            val screenAspect = rc.w / rc.h
            val cropU0: Float; val cropU1: Float; val cropV0: Float; val cropV1: Float
            if (texAspect < screenAspect) {
                // Texture narrower than screen -> crop top/bottom
                val texFill = texAspect / screenAspect
                val margin = (1f - texFill) * coverV1 / 2f
                cropU0 = 0f; cropU1 = coverU1; cropV0 = margin; cropV1 = coverV1 - margin
            } else {
                // Texture wider than screen -> crop sides
                val texFill = screenAspect / texAspect
                val margin = (1f - texFill) * coverU1 / 2f
                cropU0 = margin; cropU1 = coverU1 - margin; cropV0 = 0f; cropV1 = coverV1
            }
            // The cover is tinted with the panel colour and drawn on layer -2.
            rc.batch.addQuad(0f, 0f, rc.w, rc.h, cropU0, cropV0, cropU1, cropV1,
                rc.panelR, rc.panelG, rc.panelB, 1f, -2f)
        } else {
            rc.bg()
        }
        rc.topBar(pad + sy, page.title, { app.goBack() }, { app.navigate(App.Nav.Settings) })

        // Poster art
        if (hasPoster) {
            rc.batch.addQuad(pad, sy + barH, posterW, posterH,
                posterUV[0], posterUV[1], posterUV[2], posterUV[3],
                layer = -2f)
            if (rc.eink) rc.border(pad, barH + sy, posterW, posterH, rc.dp(1f), rc.textR, rc.textG, rc.textB)
        }

        // ── Synopsis column (beside poster) ──
        var ty = sy + synopsisY
        val lineH = rc.sdfLineHeight(page.bodySize) * 1.3f
        val colW = rc.w - heroX - pad

        // Japanese original title
        val ja = page.item.titleJa
        // Shown only when it differs from the displayed title.
        if (ja.isNotEmpty() && ja != page.title) {
            rc.sdfText(ja, heroX, ty + rc.sdfLineHeight(page.bodySize),
                page.bodySize, rc.textR, rc.textG, rc.textB)
            ty += lineH
        }

        // Stats line: runtime + subtitle languages + dictionary terms
        val stats = factsLine()
        if (stats.isNotEmpty()) {
            rc.sdfText(stats, heroX, ty + rc.sdfLineHeight(page.bodySize),
                page.bodySize, rc.dimR, rc.dimG, rc.dimB)
            ty += lineH + rc.dp(4f)
        }

        // Synopsis (wrapped, at most 5 lines)
        val synopsisLines = wrap(rc, page.synopsis, page.bodySize, colW)
        // The whole synopsis is wrapped, but only the first five lines are drawn.
        for (line in synopsisLines.take(5)) {
            rc.sdfText(line, heroX, ty + rc.sdfLineHeight(page.bodySize),
                page.bodySize, rc.textR, rc.textG, rc.textB)
            ty += lineH
        }

        // ── PLAY button ──
        ty = maxOf(ty, sy + barH + posterH - rc.dp(52f)) + rc.dp(12f)
        btnY = ty - sy; btnH = rc.dp(44f)
        val hasResume = progressLoaded && resumeMs > 0
        val label = when {
            !progressLoaded -> "…"
            // Strips the arrow prefix from the translated string so the label does not show two
            // arrows.
            hasResume -> "▶  ${Lang.s("resume").removePrefix("▶  ").trim()}  ·  ${fmtTime(resumeMs)}"
            else -> Lang.s("play")
        }
        val pw = rc.sdfMeasure(label, page.btnSize) + rc.dp(40f)
        // The button takes initial focus, and activating it calls play.
        val focused = rc.focusable("play", heroX, ty, pw, btnH, initial = true, ring = false) { play(app) }
        if (rc.eink) {
            rc.solid(heroX, ty, pw, btnH, rc.panelR, rc.panelG, rc.panelB)
            rc.border(heroX, ty, pw, btnH, rc.dp(1f), rc.textR, rc.textG, rc.textB)
        } else {
            rc.solid(heroX, ty, pw, btnH, rc.accentR, rc.accentG, rc.accentB)
        }
        rc.sdfText(label, heroX + rc.dp(20f), ty + btnH / 2f + rc.sdfLineHeight(page.btnSize) * 0.35f,
            page.btnSize, rc.textR, rc.textG, rc.textB)
        if (hasResume) {
            // Shadows the layout field barH with a 3 dp strip height.
            val barH = rc.dp(3f)
            rc.solid(heroX, ty + btnH - barH, pw, barH, rc.dimR, rc.dimG, rc.dimB, 0.5f)
            // Filled width is proportional to resumeProgress, e.g. 0.25 of the button.
            rc.solid(heroX, ty + btnH - barH, pw * resumeProgress, barH, rc.textR, rc.textG, rc.textB)
        }
        if (focused) rc.border(heroX, ty, pw, btnH, rc.dp(3f), rc.textR, rc.textG, rc.textB)

        // Adds scrollY back so contentHeight is measured in unscrolled coordinates.
        app.contentHeight = ty + btnH + app.scrollY + pad
    }

    /**
     * Joins the runtime, subtitle languages and dictionary term count with dots; it is empty when
     * none apply.
     */
    private fun factsLine(): String = buildList {
        val film = page.film
        val dur = film?.durationSec?.toInt() ?: 0
        // Whole minutes, e.g. 5430 s gives 90.
        if (dur > 0) add(Lang.s("min", dur / 60))
        val langs = film?.subtitles?.map {
            when (it.language) { "en" -> "English"; "fr" -> "Français"; "ja" -> "日本語"; else -> it.language }
        }?.toSet() ?: emptySet()
        if (langs.isNotEmpty()) add(langs.joinToString(" + "))
        val terms = ReadingLayer.seriesDictTerms(page.item.id)
        if (terms > 0) add("辞書 $terms")
    }.joinToString("  ·  ")

    /**
     * Measures the line after each character. When it overflows, the character is dropped, the
     * line breaks at the last space if it is within 20 characters of the end, otherwise hard, and
     * the character starts the next line.
     */
    private fun wrap(rc: RC, text: String, size: Float, maxW: Float): List<String> {
        if (text.isEmpty()) return emptyList()
        val out = mutableListOf<String>(); var line = StringBuilder()
        for (ch in text) {
            // A newline forces a break; consecutive newlines add empty lines.
            if (ch == '\n') { out.add(line.toString()); line = StringBuilder(); continue }
            line.append(ch)
            if (rc.sdfMeasure(line.toString(), size) > maxW) {
                line.setLength(line.length - 1)
                val s = line.toString(); val lastSp = s.lastIndexOf(' ')
                // lastSp > 0 avoids emitting an empty line when the only space is at the start.
                if (lastSp > s.length - 20 && lastSp > 0) {
                    out.add(s.substring(0, lastSp)); line = StringBuilder(s.substring(lastSp + 1))
                } else {
                    out.add(s); line = StringBuilder()
                }
                line.append(ch)
            }
        }
        if (line.isNotEmpty()) out.add(line.toString())
        return out
    }

    /**
     * Resets scroll so the next screen starts at the top.
     */
    override fun cleanup(app: App) { app.scrollY = 0f }
}
