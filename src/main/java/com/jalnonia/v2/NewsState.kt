/*
 * Shows the news sources as a scrollable list of cards, one per source, ordered by each source's
 * newest article. `load` fetches the news index on a background thread, groups the articles by
 * source and publishes the result through the volatile `feeds`, `loading` and `error` fields,
 * which `draw` reads. While a card is on screen, `draw` calls `requestImage`, which fetches and
 * decodes that article's image on another thread and pushes it onto `imgPending`. On the next
 * frame, `uploadPending` runs on the drawing thread, packs the bitmap into the cover atlas texture
 * and records its UV rectangle in `slots`. The card then draws that rectangle cropped to fill the
 * card, under a scrim.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES30
import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.News
import com.jalnonia.OrosApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

/**
 * News root → feed list.  One tile per source, newest-first; each tile
 * fetches its newest article's image and shows it as a cover-fill
 * behind a scrim.  Tap → NewsFeed(sourceId, name).
 */
class NewsState : GameState {

    /**
     * `count` is the number of articles in the source's group, and `newest` is the article with
     * the greatest `published` value.
     */
    class Feed(val source: News.Source, val count: Int, val newest: News.Brief?)

    /**
     * The loader thread replaces this list whole and the draw thread reads it, so it is volatile
     * and never changed in place.
     */
    @Volatile private var feeds: List<Feed> = emptyList()
    @Volatile private var loading = true
    @Volatile private var error = ""

    private var lastFocusId: String? = null

    // Header thumbnails, shelf-packed into the cover atlas's own texture
    // (scaled to at most a third of the array side).
    private class Slot(val u0: Float, val v0: Float, val u1: Float, val v1: Float, val w: Int, val h: Int)
    private val slots = HashMap<String, Slot>()
    /**
     * Marks a source once its fetch has started, so drawing the same card again doesn't start
     * another thread. A fetch that fails is not retried until `cleanup` clears this set.
     */
    private val imgRequested = HashSet<String>()
    /**
     * Fetch threads add to this queue and `uploadPending` drains it on the drawing thread, which
     * is the only thread that calls GL.
     */
    val imgPending = ConcurrentLinkedQueue<Pair<String, Bitmap>>()
    /**
     * Shelf-packing cursor: the top-left corner of the next free spot on the current shelf, and
     * the tallest image on that shelf so far.
     */
    private var shelfX = 0; private var shelfY = 0; private var shelfH = 0

    override fun init(app: App) {
        app.scrollY = 0f
        load(app)
    }

    private fun load(app: App) {
        loading = true; error = ""
        // With no API there is nothing to fetch, so the error is set at once and no thread is
        // started.
        val api = app.api ?: run {
            loading = false; error = "Sign in to read the news"; return
        }
        thread(name = "news-feeds") {
            try {
                val index = api.fetchNewsIndex()
                // Returning from the thread still runs the `finally` block, so `loading` is
                // cleared on every path.
                if (index == null) { error = "News unavailable \u2014 check the connection"; return@thread }
                val sourcesById = index.sources.associateBy { it.id }
                // Newest published first.
                feeds = index.articles.groupBy { it.sourceId }.map { (id, articles) ->
                    Feed(sourcesById[id] ?: News.Source(id, id, id, "", ""),
                         articles.size, articles.maxByOrNull { it.published })
                }.sortedByDescending { it.newest?.published ?: "" }
                if (feeds.isEmpty()) error = "No feeds on this server yet"
            } catch (e: Exception) {
                Diag.report("news:feeds", e, toast = "Couldn't load the news")
                error = "Couldn't load the news"
            } finally { loading = false }
        }
    }

    private fun requestImage(app: App, feed: Feed) {
        val art = feed.newest ?: return
        if (art.image == null || slots.containsKey(feed.source.id) ||
            imgRequested.contains(feed.source.id)) return
        imgRequested.add(feed.source.id)
        val api = app.api ?: return
        thread(name = "news-feed-img") {
            // A failed download or an undecodable image is dropped without a message, and the card
            // stays without a thumbnail.
            val bytes = api.fetchNewsImage(art.sourceId, art.newsId) ?: return@thread
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: return@thread
            imgPending.add(feed.source.id to bmp)
        }
    }

    private fun uploadPending(app: App) {
        val tex = app.coverAtlas.ownTextureId
        // A zero texture id means the atlas has no texture yet. Queued images stay queued until a
        // later frame.
        if (tex == 0) return
        val sz = app.texArray.size
        while (true) {
            val (sourceId, raw) = imgPending.poll() ?: break
            var img = raw
            // Caps the longer side at a third of the atlas side. For example, with `sz` = 2048 the
            // cap is 682, so a 1200×800 image scales by 0.568 to 682×454.
            val scale = minOf(1f, (sz / 3).toFloat() / maxOf(img.width, img.height))
            if (scale < 1f) {
                val s = Bitmap.createScaledBitmap(img, (img.width * scale).toInt().coerceAtLeast(1),
                    (img.height * scale).toInt().coerceAtLeast(1), true)
                img.recycle(); img = s
            }
            // The upload assumes 4 bytes per pixel in RGBA, so any other config is converted
            // first.
            if (img.config != Bitmap.Config.ARGB_8888) {
                val c = img.copy(Bitmap.Config.ARGB_8888, false); img.recycle(); img = c
            }
            val w = img.width; val h = img.height
            // When the image doesn't fit across, a new shelf starts below the tallest image on the
            // current one.
            if (shelfX + w > sz) { shelfX = 0; shelfY += shelfH; shelfH = 0 }
            // Once the atlas is full, further images are discarded and those sources get no
            // thumbnail.
            if (shelfY + h > sz) { img.recycle(); continue }
            val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
            img.copyPixelsToBuffer(buf); buf.position(0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex)
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, shelfX, shelfY, w, h,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
            // The UVs are pixel positions divided by `sz`. An image at x 682 with width 682 in a
            // 2048 atlas spans u from 0.333 to 0.666.
            slots[sourceId] = Slot(shelfX.toFloat() / sz, shelfY.toFloat() / sz,
                (shelfX + w).toFloat() / sz, (shelfY + h).toFloat() / sz, w, h)
            shelfX += w; shelfH = maxOf(shelfH, h); img.recycle()
        }
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        for (a in actions) if (a == Action.BACK) { app.goBack(); return }
        lastFocusId = app.focusManager.focusedId
    }

    override fun draw(app: App, rc: RC) {
        // Uploading before drawing means images that arrived since the last frame show up in this
        // frame.
        uploadPending(app)
        val pad = rc.dp(24f)
        val rowH = rc.dp(132f)
        rc.bg()
        var y = rc.topBar(pad - app.scrollY, "\u30cb\u30e5\u30fc\u30b9",
            { app.goBack() }, { app.navigate(App.Nav.Settings) }).barBottom + rc.dp(16f)

        // An empty list with no error means loading is still in progress. A finished load with no
        // feeds sets `error`, so a Retry button appears.
        if (feeds.isEmpty()) {
            rc.text(error.ifEmpty { Lang.s("loading") }, pad,
                y + rc.textAscent(rc.sp(15)), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            if (error.isNotEmpty()) {
                y += rc.dp(40f)
                // Retry button for the failure path.
                val bw = rc.measureText("Retry", rc.sp(15)) + rc.dp(32f)
                val bh = rc.dp(44f)
                val foc = rc.focusable("retry", pad, y, bw, bh, initial = true) { load(app) }
                rc.solid(pad, y, bw, bh, rc.panelR, rc.panelG, rc.panelB)
                if (foc || rc.eink) rc.border(pad, y, bw, bh, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
                rc.text("Retry", pad + rc.dp(16f), rc.textMidY(y, bh, rc.sp(15)),
                    rc.sp(15), rc.textR, rc.textG, rc.textB)
                y += bh
            }
            // `y` is in screen coordinates shifted by scroll, so `scrollY` is added back to get
            // the content height.
            app.contentHeight = y + rc.dp(40f) + app.scrollY + pad
            return
        }

        val cardW = rc.w - pad * 2
        val cardH = rowH - rc.dp(12f)
        val titleSize = rc.sp(19)
        val subSize = rc.sp(13)
        for ((i, feed) in feeds.withIndex()) {
            val cardY = y
            val focId = "feed_${feed.source.id}"
            val isFirst = i == 0
            val foc = rc.focusable(focId, pad, cardY, cardW, cardH,
                initial = isFirst) {
                val name = feed.source.short.ifEmpty { feed.source.name }
                app.navigate(App.Nav.NewsFeed(feed.source.id, name))
            }
            // Only cards that overlap the screen are drawn, and only those request their image.
            if (cardY + cardH >= 0 && cardY <= rc.h) {
                rc.solid(pad, cardY, cardW, cardH, rc.panelR, rc.panelG, rc.panelB)
                // Header thumbnail — cover-fill + scrim.
                requestImage(app, feed)
                slots[feed.source.id]?.let { s ->
                    val k = maxOf(cardW / s.w, cardH / s.h)
                    val uw = (cardW / (s.w * k)) * (s.u1 - s.u0)
                    val vh = (cardH / (s.h * k)) * (s.v1 - s.v0)
                    val u0 = s.u0 + (s.u1 - s.u0 - uw) / 2f
                    val v0 = s.v0 + (s.v1 - s.v0 - vh) / 2f
                    rc.batch.addQuad(pad, cardY, cardW, cardH,
                        u0, v0, u0 + uw, v0 + vh, 1f, 1f, 1f,
                        if (rc.eink) 0.25f else 0.5f, -2f)
                    // The scrim is translucent background colour laid over the thumbnail so the
                    // text stays readable. It is lighter on e-ink.
                    rc.solid(pad, cardY, cardW, cardH, rc.bgR, rc.bgG, rc.bgB,
                        if (rc.eink) 0.1f else 0.45f)
                }
                if (foc || rc.eink) {
                    rc.border(pad, cardY, cardW, cardH, rc.dp(if (rc.eink) 1f else 2f),
                        if (foc) rc.accentR else rc.textR, if (foc) rc.accentG else rc.textG,
                        if (foc) rc.accentB else rc.textB)
                }
                val tx = pad + rc.dp(18f)
                rc.textClipped(feed.source.name.ifEmpty { feed.source.id },
                    tx, cardY + rc.dp(26f) + rc.textAscent(titleSize), titleSize,
                    cardW - rc.dp(36f), rc.textR, rc.textG, rc.textB)
                val age = feed.newest?.let { News.publishedLabel(it.published) } ?: ""
                // Empty parts are dropped before joining, so a feed with no age label shows only
                // "N articles".
                rc.text(listOf("${feed.count} articles", age).filter { it.isNotEmpty() }.joinToString("  ·  "),
                    tx, cardY + rc.dp(58f) + rc.textAscent(subSize), subSize,
                    rc.dimR, rc.dimG, rc.dimB)
                feed.newest?.let {
                    rc.textClipped(it.title, tx, cardY + cardH - rc.dp(18f),
                        subSize, cardW - rc.dp(36f), rc.dimR, rc.dimG, rc.dimB)
                }
            }
            y += rowH
        }
        app.contentHeight = y + app.scrollY + pad
    }

    override fun cleanup(app: App) {
        app.scrollY = 0f
        // Clearing these maps means thumbnails are fetched again the next time this state is
        // entered.
        slots.clear(); imgRequested.clear(); imgPending.clear()
    }
}
