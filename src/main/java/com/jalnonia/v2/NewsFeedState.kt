/*
 * Shows one news source's articles as a scrolling list of focusable cards. The list comes from
 * load, which fetches the news index on a background thread and publishes it through volatile
 * fields; draw reads those fields on every frame. Thumbnails follow a second path: requestImage
 * fetches and decodes on worker threads into imgPending, and uploadPending drains that queue
 * inside draw, shelf-packing each bitmap into the shared cover atlas and recording its UV slot.
 * draw also records each row's screen y, which update uses to scroll a newly focused row into
 * view, and cleanup resets the per-screen caches.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES30
import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.News
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

/**
 * A single news source's feed: a titled list of its articles, each row
 * carrying the article's own image and, when it has audio, a music hint.
 * The source's attribution is shown on the source line.
 */
class NewsFeedState(private val sourceId: String, private val feedName: String = "") : GameState {

    /**
     * UV rectangle of one uploaded thumbnail inside the atlas, as 0..1 fractions, plus its pixel
     * size after any downscaling.
     */
    private class Slot(val u0: Float, val v0: Float, val u1: Float, val v1: Float, val w: Int, val h: Int)

    /**
     * Written by the loader thread and read by draw on the render thread, so these are volatile to
     * make the writes visible.
     */
    @Volatile private var index: News.Index? = null
    @Volatile private var loading = true
    @Volatile private var error = ""

    private val slots = HashMap<String, Slot>()
    /**
     * Ids whose fetch has started; together with slots this stops a brief from being fetched more
     * than once until cleanup clears both.
     */
    private val imgRequested = HashSet<String>()
    /**
     * Worker threads add to this queue and the render thread polls it, so it must be a concurrent
     * queue.
     */
    internal val imgPending = ConcurrentLinkedQueue<Pair<String, Bitmap>>()
    // Shelf packing cursor into the cover atlas texture
    private var shelfX = 0
    private var shelfY = 0
    /**
     * shelfY is the top of the current shelf and shelfH is the tallest image placed on it so far,
     * which sets where the next shelf starts.
     */
    private var shelfH = 0

    /**
     * Set by draw and read by update; screenH stays 0 until the first draw, which
     * ensureFocusVisible treats as "layout unknown".
     */
    private var pad = 0f
    private var rowH = 0f
    private val rowYById = HashMap<String, Float>()

    /**
     * Scrolling only happens when the focused id changes, so a manual scroll is not pulled back on
     * every frame.
     */
    private var lastFocusId: String? = null
    private var screenH = 0f

    override fun init(app: App) {
        app.scrollY = 0f
        load(app)
    }

    private fun load(app: App) {
        loading = true
        error = ""
        val api = app.api
        // With no API client the error is set at once and no thread is started.
        if (api == null) {
            loading = false
            error = "Sign in to read the news"
            return
        }
        thread(name = "news-list") {
            try {
                val idx = api.fetchNewsIndex()
                // An index with no articles for this source is reported as an error and index
                // stays null, so draw shows the Retry button instead of an empty list.
                if (idx == null) error = "News unavailable — check the connection"
                else if (idx.articles.none { it.sourceId == sourceId }) error = "This feed has no articles yet"
                else index = idx
            } catch (e: Exception) {
                Diag.report("news:list", e, toast = "Couldn't load the news")
                error = "Couldn't load the news"
            } finally {
                // Runs on success, on error and on exception, so loading never stays true.
                loading = false
            }
        }
    }

    private fun requestImage(app: App, b: News.Brief) {
        // The containsKey check skips images that are already uploaded; add returns false for an
        // id that has already been requested.
        if (slots.containsKey(b.id) || !imgRequested.add(b.id)) return
        val api = app.api ?: return
        thread(name = "news-img") {
            // A missing or undecodable image queues nothing, and the id stays in imgRequested, so
            // it is not fetched again.
            val bytes = api.fetchNewsImage(b.sourceId, b.newsId) ?: return@thread
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@thread
            imgPending.add(b.id to bmp)
        }
    }

    /**
     * Makes GLES calls, so it must run on the GL thread; draw calls it first so that newly arrived
     * slots can be drawn in the same frame.
     */
    private fun uploadPending(app: App) {
        val atlas = app.coverAtlas
        // If the atlas has no texture yet, the queue is left alone for a later frame.
        if (atlas.ownTextureId == 0) return
        val atlasPx = app.texArray.size
        while (true) {
            val (id, rawBmp) = imgPending.poll() ?: break
            var bmp = rawBmp
            // Caps the longest side at a sixth of the atlas size: with a 1536 px atlas the cap is
            // 256, so a 1024x512 image gets scale 0.25 and becomes 256x128.
            val scale = minOf(1f, (atlasPx / 6).toFloat() / maxOf(bmp.width, bmp.height))
            if (scale < 1f) {
                val scaled = Bitmap.createScaledBitmap(
                    bmp, (bmp.width * scale).toInt().coerceAtLeast(1),
                    (bmp.height * scale).toInt().coerceAtLeast(1), true)
                bmp.recycle()
                bmp = scaled
            }
            // The upload assumes 4 bytes per pixel in RGBA order, which matches the ARGB_8888
            // pixel layout.
            if (bmp.config != Bitmap.Config.ARGB_8888) {
                val clean = bmp.copy(Bitmap.Config.ARGB_8888, false)
                bmp.recycle()
                bmp = clean
            }
            val w = bmp.width
            val h = bmp.height
            // If the image does not fit to the right of the current shelf, a new shelf starts
            // directly below the tallest image on it.
            if (shelfX + w > atlasPx) { shelfX = 0; shelfY += shelfH; shelfH = 0 }
            // When the atlas is full the image is dropped, and its card keeps showing the
            // placeholder.
            if (shelfY + h > atlasPx) { bmp.recycle(); continue }
            val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
            bmp.copyPixelsToBuffer(buf)
            // Rewinds the buffer after copyPixelsToBuffer so that GL reads from the first pixel.
            buf.position(0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, atlas.ownTextureId)
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, shelfX, shelfY, w, h,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
            // Both axes are divided by atlasPx, which treats the atlas as a square of atlasPx
            // pixels per side.
            slots[id] = Slot(shelfX / atlasPx.toFloat(), shelfY / atlasPx.toFloat(),
                (shelfX + w) / atlasPx.toFloat(), (shelfY + h) / atlasPx.toFloat(), w, h)
            shelfX += w
            shelfH = maxOf(shelfH, h)
            bmp.recycle()
        }
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        for (a in actions) if (a == Action.BACK) { app.goBack(); return }
        val fid = app.focusManager.focusedId
        if (fid != lastFocusId) { lastFocusId = fid; ensureFocusVisible(app, fid) }
    }

    /**
     * rowYById stores screen y, so adding scrollY gives the content y. Example with pad 24:
     * scrollY 100, screenH 800, rowTop 750, rowH 104 gives bottom 954, which is past 900, so it
     * scrolls to 954-800+24 = 178.
     */
    private fun ensureFocusVisible(app: App, fid: String?) {
        if (fid == null || screenH <= 0f) return
        val rowTop = rowYById[fid] ?: return
        val absTop = rowTop + app.scrollY
        val rowBot = absTop + rowH
        if (rowBot > app.scrollY + screenH) app.smoothScrollTo(rowBot - screenH + pad)
        if (absTop < app.scrollY + pad) app.smoothScrollTo((absTop - pad).coerceAtLeast(0f))
    }

    override fun draw(app: App, rc: RC) {
        uploadPending(app)
        pad = rc.dp(24f)
        rowH = rc.dp(104f)
        screenH = rc.h
        // Rebuilt on every frame, so it only holds the rows laid out in the latest draw.
        rowYById.clear()
        rc.bg()
        var y = -app.scrollY + pad
        y = rc.topBar(y, feedName.ifEmpty { "ニュース" }, { app.goBack() },
            { app.navigate(App.Nav.Settings) }).barBottom + rc.dp(16f)

        val idx = index
        val arts = idx?.articles?.filter { it.sourceId == sourceId }.orEmpty()
        val meta = rc.sp(13)
        if (idx != null) {
            val src = idx.sources.firstOrNull { it.id == sourceId }
            // listOfNotNull drops a missing source name or attribution, leaving only the parts
            // that exist.
            val line = listOfNotNull(src?.name, "${arts.size} articles", src?.attribution)
                .joinToString("  ·  ")
            rc.text(line, pad, y + rc.textAscent(meta), meta, rc.dimR, rc.dimG, rc.dimB)
            y += rc.textHeight(meta) + rc.dp(12f)
        }

        // The error is shown only while no index has loaded; load clears it when a retry starts.
        if (error.isNotEmpty() && idx == null) {
            rc.text(error, pad, y + rc.textAscent(rc.sp(15)), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            val btnY = y + rc.dp(40f)
            val btnW = rc.measureText("Retry", rc.sp(15)) + rc.dp(32f)
            val btnH = rc.dp(44f)
            val focused = rc.focusable("retry", pad, btnY, btnW, btnH, initial = true) { load(app) }
            rc.solid(pad, btnY, btnW, btnH, rc.panelR, rc.panelG, rc.panelB)
            if (focused || rc.eink) rc.border(pad, btnY, btnW, btnH, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            rc.text("Retry", pad + rc.dp(16f), rc.textMidY(btnY, btnH, rc.sp(15)), rc.sp(15), rc.textR, rc.textG, rc.textB)
            // Adding scrollY turns the screen-space bottom back into content height.
            app.contentHeight = btnY + btnH + app.scrollY + pad
            return
        }
        if (idx == null) {
            rc.text(Lang.s("loading"), pad, y + rc.textAscent(rc.sp(15)), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            app.contentHeight = y + rc.dp(40f) + app.scrollY
            return
        }

        val rowW = rc.w - pad * 2
        val cardH = rowH - rc.dp(10f)
        val thumbW = rc.dp(128f)
        val titleSize = rc.sp(16)
        val infoSize = rc.sp(12)
        for ((i, b) in arts.withIndex()) {
            val fid = "news_${b.id}"
            // Recorded even for off-screen rows, so focus scrolling can reach any row.
            rowYById[fid] = y
            val focused = rc.focusable(fid, pad, y, rowW, cardH, initial = i == 0) {
                app.navigate(App.Nav.NewsArticle(b.sourceId, b.newsId, b.title))
            }
            // Rows outside the screen are not painted, and because requestImage is only called
            // here, images load only for visible rows.
            if (y + cardH >= 0f && y <= rc.h) {
                rc.solid(pad, y, rowW, cardH, rc.panelR, rc.panelG, rc.panelB)
                if (focused || rc.eink) rc.border(pad, y, rowW, cardH, rc.dp(if (rc.eink) 1f else 2f),
                    if (focused) rc.accentR else rc.textR, if (focused) rc.accentG else rc.textG,
                    if (focused) rc.accentB else rc.textB)
                var tx = pad + rc.dp(14f)
                if (b.image != null) {
                    requestImage(app, b)
                    val s = slots[b.id]
                    if (s != null) {
                        // Center-crop the atlas slot to the thumbnail's aspect ratio
                        val scale = maxOf(thumbW / s.w, cardH / s.h)
                        val sw = thumbW / (s.w * scale)
                        val sh = cardH / (s.h * scale)
                        val spanU = (s.u1 - s.u0) * sw
                        val spanV = (s.v1 - s.v0) * sh
                        val fu = s.u0 + (s.u1 - s.u0 - spanU) / 2f
                        val fv = s.v0 + (s.v1 - s.v0 - spanV) / 2f
                        rc.batch.addQuad(pad, y, thumbW, cardH, fu, fv, fu + spanU, fv + spanV,
                            1f, 1f, 1f, 1f, -2f)
                    } else rc.solid(pad, y, thumbW, cardH, rc.bgR, rc.bgG, rc.bgB, 0.6f)
                    tx = pad + thumbW + rc.dp(14f)
                }
                val maxW = pad + rowW - tx - rc.dp(12f)
                var lineY = y + rc.dp(12f)
                // At most two title lines are drawn; a longer title ends with an ellipsis.
                for (line in wrap(rc, b.title, titleSize, maxW, 2)) {
                    rc.text(line, tx, lineY + rc.textAscent(titleSize), titleSize, rc.textR, rc.textG, rc.textB)
                    lineY += rc.textHeight(titleSize) * 1.15f
                }
                rc.text(buildString {
                    append(News.publishedLabel(b.published))
                    if (b.hasAudio) append("  ·  ♪")
                }, tx, y + cardH - rc.dp(12f), infoSize, rc.dimR, rc.dimG, rc.dimB)
            }
            y += rowH
        }
        app.contentHeight = y + app.scrollY + pad
    }

    /**
     * Greedy wrap that measures each growing prefix one char at a time. A char wider than maxW
     * still goes onto an empty line. If the text needs more than maxLines lines, the last kept
     * line loses its final char to "…". An empty string returns an empty list.
     */
    private fun wrap(rc: RC, s: String, sizePx: Int, maxW: Float, maxLines: Int): List<String> {
        val out = ArrayList<String>()
        var line = StringBuilder()
        for (ch in s) {
            if (rc.measureText(line.toString() + ch, sizePx) > maxW && line.isNotEmpty()) {
                out.add(line.toString())
                if (out.size == maxLines) return out.dropLast(1) + (out.last().dropLast(1) + "…")
                line = StringBuilder()
            }
            line.append(ch)
        }
        if (line.isNotEmpty()) out.add(line.toString())
        return out
    }

    /**
     * Resets the scroll and drops the slot mappings, the request records and any bitmaps not yet
     * uploaded.
     */
    override fun cleanup(app: App) {
        app.scrollY = 0f
        slots.clear()
        imgRequested.clear()
        imgPending.clear()
    }
}
