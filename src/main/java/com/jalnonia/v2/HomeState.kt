package com.jalnonia.v2

import com.jalnonia.Config
import com.jalnonia.Diag
import com.jalnonia.Jlpt
import com.jalnonia.JlptSync
import com.jalnonia.Lang
import com.jalnonia.News
import com.jalnonia.OrosApi
import com.jalnonia.ScrollPhysics
import com.jalnonia.local.BookCovers
import com.jalnonia.local.Books
import com.jalnonia.local.IptvCovers
import com.jalnonia.local.Library
import com.jalnonia.local.LibraryDb
import java.util.HashSet
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class HomeState : GameState {
    private class Feed(
        val id: String,
        val origin: String,
        val kind: String,                 // localized row title (Series / Movies / Books ...)
        val items: List<OrosApi.LibraryItem>
    ) {
        val scroll = ScrollPhysics()
        var cardsY = 0f                  // screen Y of the card strip, set each draw
        var bottom = 0f                  // bottom of the cards (raw content Y)
        var top = 0f                     // row label top (raw content Y)
    }

    private var cachedPad = 0f
    private var cachedCardW = 0f
    private var cachedCardH = 0f
    private var cachedSpacing = 0f
    private var cachedScreenW = 0f
    private var cachedScreenH = 0f

    private val CONTINUE_ROW_ID = "cw"

    private val feeds = mutableListOf<Feed>()
    // Continue Watching row. Own state and its own scroll; it is not a feed, so it
    // does not share the feeds' f<row>-<i> focus ids.
    private val cwScroll = ScrollPhysics()
    private var cwCardW = 0f
    private var cwCardH = 0f
    private var cwCardsY = 0f
    private var loading = true
    private var density = 1f
    /**
     * The pull distance that triggers a refresh is 72 dp.
     */
    private fun pullThreshold() = density * 72f

    // Row scroll position at touch-down. The scroller follows the finger's total
    // offset rather than accumulating per-move deltas.
    private var hScrollAtDown = 0f
    /**
     * Written from the gesture callbacks and read on the next callback, so writes must be visible
     * across threads.
     */
    @Volatile private var activeScroll: ScrollPhysics? = null
    // Library counts at the last rebuild; update() rebuilds when they change.
    private var serverCount = -1
    private var localCount = -1
    private var seenRevision = -1
    private var cwEntries: List<OrosApi.ContinueEntry> = emptyList()
    // Last score text drawn per JLPT cover key.
    private val jlptCoverText = HashMap<String, String>()
    // News covers already queued, keyed "<sourceId>:<articleId>".
    private val newsCoverDone = java.util.Collections.synchronizedSet(HashSet<String>())

    // Saved scroll position, applied once the first feeds exist.
    private var pendingScroll: HomeScroll? = null

    override fun init(app: App) {
        density = app.density
        seenRevision = app.libraryRevision
        pendingScroll = HomeScroll.load(app.context)
        // Pull-to-refresh: a release past the threshold re-fetches the library.
        app.onPullRelease = { dist ->
            if (dist >= pullThreshold()) app.refreshLibrary()
        }
        rebuild(app)
        // Cached continue list right away, fresh a moment later.
        cwEntries = app.continueEntries
        app.api?.let { api ->
            thread(name = "continue-refresh") { app.refreshContinue(api) }
        }
        app.onHorizontalScroll = { totalDx ->
            val s = activeRowScroll(app)
            if (s != null) s.snapTo(hScrollAtDown + totalDx)
        }
        app.onHorizontalFling = { vx ->
            activeRowScroll(app)?.fling(vx)
            activeScroll = null
        }
    }

    // The row physics under the touch-down point, or null (vertical scroll).
    private fun activeRowScroll(app: App): ScrollPhysics? {
        // The row picked on the first move of a gesture stays in use until a fling clears it.
        // Later moves keep driving the same row even if the finger drifts into another row.
        activeScroll?.let { return it }
        val touchDownY = app.touchDownY
        // No draw has run yet, so no row positions are known.
        if (cachedCardH <= 0f) return null
        // The hit box covers only the 16:9 cards, not the labels below them. Positions come from
        // the last drawn frame.
        if (cwEntries.isNotEmpty() && touchDownY <= cwCardsY + cwCardH && cwCardsY <= touchDownY) {
            hScrollAtDown = cwScroll.offset; activeScroll = cwScroll; return cwScroll
        }
        val f = feeds.firstOrNull { touchDownY <= it.cardsY + cachedCardH && it.cardsY <= touchDownY }
            ?: return null
        hScrollAtDown = f.scroll.offset
        activeScroll = f.scroll
        return f.scroll
    }

    // Whether first focus has been planted (done in draw() once feeds exist).
    private var seeded = false

    private fun rebuild(app: App) {
        // Snapshot the old feeds by id before the list is replaced below.
        val old = feeds.associateBy { it.id }
        val built = mutableListOf<Feed>()
        // Server library, split into series, movies and podcasts.
        val library = app.library
        if (library.isNotEmpty()) {
            val origin = "Oros · ${Config.serverHost}"
            val movies = library.filter { it.isMovie() }
            val podcasts = library.filter { it.isPodcast() }
            val series = library.filter { !it.isMovie() && !it.isPodcast() }
            if (series.isNotEmpty()) built.add(Feed("srv-series", origin, Lang.s("series"), series))
            if (movies.isNotEmpty()) built.add(Feed("srv-movies", origin, Lang.s("movies"), movies))
            if (podcasts.isNotEmpty()) built.add(Feed("srv-podcasts", origin, Lang.s("podcasts"), podcasts))
        }
        // JLPT exams from the server.
        val exams = app.jlptExams
        if (app.api != null && exams.isNotEmpty()) {
            val origin = "Oros · ${Config.serverHost}"
            val items = exams.mapIndexed { _, m ->
                OrosApi.LibraryItem("jlpt:${m.id}", app.TYPE_JLPT, m.label, m.label, "", 0, 0, 0)
            }
            built.add(Feed("srv-jlpt", origin, Lang.s("tests"), items))
            jlptCovers(app, exams)
        }
        // News: one card per source, ordered by its newest article.
        val news = app.newsIndex
        if (news != null) {
            val byId = news.sources.associateBy { it.id }
            val newest = news.articles.groupBy { it.sourceId }.mapNotNull { (sid, group) ->
                val a = group.maxByOrNull { it.published } ?: return@mapNotNull null
                // Short label when present, else the full name, else the source id.
                val label = byId[sid]?.short?.takeIf { it.isNotEmpty() } ?: byId[sid]?.name ?: sid
                a to OrosApi.LibraryItem("news:$sid", app.TYPE_NEWS, label, label, "", group.size, 0, 0)
            }.sortedByDescending { it.first.published }
            if (newest.isNotEmpty()) {
                val origin = "Oros · ${Config.serverHost}"
                built.add(Feed("srv-news", origin, Lang.s("news"), newest.map { it.second }))
                newsCovers(app, newest.map { it.first })
            }
        }
        // The server's own book library.
        if (app.serverBooks.isNotEmpty()) {
            val origin = "Oros · ${Config.serverHost}"
            built.add(Feed("srv-books", origin, Lang.s("books"), app.serverBooks.map { Books.item(it) }))
        }
        // The device's local library feeds.
        for (f in Library.feeds()) {
            if (f.items.isEmpty()) continue
            val type = when (f.kind) {
                LibraryDb.Kind.MOVIES -> Lang.s("movies")
                LibraryDb.Kind.BOOKS -> Lang.s("books")
                else -> Lang.s("series")
            }
            built.add(Feed(f.id, f.origin, type, f.items))
        }
        // Covers for every book across all feeds, loaded in one call.
        val allNew = built.flatMap { it.items }
        BookCovers.load(app, allNew.filter { Library.isBook(it) })
        for (f in built) {
            // A feed with a new id starts at offset 0.
            val existing = old[f.id] ?: continue
            // Same feed id: keep its horizontal scroll across a rebuild.
            f.scroll.snapTo(existing.scroll.offset)
        }
        feeds.clear(); feeds.addAll(built)
        // Counts must match update()'s probe, or every frame triggers a rebuild.
        serverCount = library.size + app.serverBooks.size
        localCount = Library.items().size
        // The shelf counts as loading whenever no feed was built, including the offline, empty
        // case.
        loading = feeds.isEmpty()
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Rebuild when the library revision or the library counts change.
        when {
            // A revision change wins. The count probe below catches changes made without a
            // revision bump.
            app.libraryRevision != seenRevision -> {
                seenRevision = app.libraryRevision; rebuild(app)
            }
            app.library.size + app.serverBooks.size != serverCount ||
            Library.items().size != localCount -> {
                rebuild(app)
            }
        }
        // Fixed 16 ms step per update, independent of the real frame time.
        for (f in feeds) f.scroll.update(0.016f)
        cwScroll.update(0.016f)
        // Identity check: reassigned only when App has published a new list object.
        if (app.continueEntries !== cwEntries) cwEntries = app.continueEntries
        // Keep the focused tile on screen as focus moves.
        val fid = app.focusManager.focusedId
        if (fid != lastFocusId) {
            lastFocusId = fid
            ensureFocusVisible(app, fid)
        }
    }

    private var lastFocusId: String? = null

    private fun ensureFocusVisible(app: App, fid: String?) {
        if (fid == null) return
        // Header tiles sit above the feeds.
        if (fid == "settings" || fid == "jlpt" || fid == "news") {
            app.smoothScrollTo(0f)
            return
        }
        // Continue Watching: own row scroll, keyed cw-<i>.
        if (fid.startsWith("cw-")) {
            val i = fid.removePrefix("cw-").toIntOrNull() ?: return
            if (cwCardW > 0f) scrollRowIntoView(cwScroll, i, cwCardW)
            // The row sits above the feeds, so the page returns to the top.
            app.smoothScrollTo(0f)
            return
        }
        val (row, col) = parseFocus(fid) ?: return
        val feed = feeds.getOrNull(row) ?: return

        // Horizontal: keep the focused card fully on-screen.
        scrollRowIntoView(feed.scroll, col)

        // Vertical: first row scrolls to the top, others stay inside the viewport.
        if (row == 0) {
            app.smoothScrollTo(0f)
            return
        }
        if (feed.bottom > app.scrollY + cachedScreenH) {
            // The row bottom lines up one pad above the viewport bottom.
            app.smoothScrollTo(feed.bottom - cachedScreenH + cachedPad)
        } else if (feed.top < app.scrollY) {
            app.smoothScrollTo((feed.top - cachedPad).coerceAtLeast(0f))
        }
    }

    private fun parseFocus(fid: String): Pair<Int, Int>? {
        if (!fid.startsWith("f")) return null
        val body = fid.substring(1)
        val row = body.substringBefore('-').toIntOrNull() ?: return null
        val col = fid.substringAfter('-').toIntOrNull() ?: return null
        // Returns null for anything not shaped f<row>-<col>, such as add_content.
        return row to col
    }

    // Scroll one row horizontally so the card at focus index `idx` is fully visible.
    private fun scrollRowIntoView(scroll: ScrollPhysics, idx: Int, cardW: Float = cachedCardW) {
        if (cardW <= 0f) return
        val cardLeft = cachedPad + idx * (cardW + cachedSpacing)
        val cardRight = cardLeft + cardW
        val viewL = scroll.offset + cachedPad
        val viewR = scroll.offset + cachedScreenW - cachedPad
        when {
            // Right edge overflows: shift so the card ends one pad inside the viewport edge.
            // Example with pad 24, cardW 100, spacing 10, screen 400, idx 5: cardLeft 574,
            // cardRight 674, new offset 674 - 400 + 48 = 322.
            cardRight > viewR -> scroll.snapTo(cardRight - cachedScreenW + cachedPad * 2)
            cardLeft < viewL -> scroll.snapTo((cardLeft - cachedPad).coerceAtLeast(0f))
        }
    }

    override fun draw(app: App, rc: RC) {
        density = rc.density
        val pad = rc.dp(24f)
        val cardW = rc.dp(100f); val cardH = rc.dp(140f)
        val sp = rc.dp(10f)
        cachedPad = pad; cachedCardW = cardW; cachedCardH = cardH
        cachedSpacing = sp; cachedScreenW = rc.w; cachedScreenH = rc.h

        // Reset focus once, on the first frame that has feeds.
        if (!seeded && feeds.isNotEmpty()) {
            seeded = true
            app.focusManager.reset()
        }

        // Pull-to-refresh: the pulled distance opens space above the page, where the
        // spinner or hint is drawn.
        val threshold = pullThreshold()
        // While not refreshing, the gap follows the pull up to 1.5 × threshold. With density 2
        // that is 144 px to trigger and at most 216 px of gap.
        val held = when {
            app.refreshing -> threshold                       // hold open while it runs
            else -> app.pullY.coerceAtMost(threshold * 1.5f)  // resists past the threshold
        }
        // Content moves down by the held pull distance. held is 0 when no pull is active and
        // refresh is not running.
        val top = -app.scrollY + held
        rc.bg()
        if (held > 0f) {
            // Spinner and hint are centred in the opened gap.
            val cy = (held / 2f)
            if (app.refreshing) {
                // 8-dot rotating spinner.
                app.spinnerTime += 0.016f
                for (d in 0 until 8) {
                    val t = d / 8f
                    // Eight dots 45° apart, rotating 6 rad per second of spinnerTime. Radius runs
                    // from 1.5 dp to about 2.9 dp and alpha from 0.3 to about 0.91 along the ring.
                    val a = t * 2f * PI.toFloat() + app.spinnerTime * 6f
                    val r = rc.dp(3f) * (t * 0.5f + 0.5f)
                    val ox = rc.w / 2f + cos(a) * rc.dp(12f) - r
                    val oy = cy + sin(a) * rc.dp(12f) - r
                    rc.solid(ox, oy, r * 2, r * 2, rc.accentR, rc.accentG, rc.accentB, 0.3f + t * 0.7f)
                }
            } else if (held > threshold * 0.3f) {
                val hint = Lang.s(if (app.pullY >= threshold) "release_to_refresh" else "pull_to_refresh")
                val hw = rc.measureText(hint, rc.sp(13)); rc.text(hint, (rc.w - hw) / 2, cy + rc.textAscent(rc.sp(13)) / 2f, rc.sp(13), rc.dimR, rc.dimG, rc.dimB)
            }
        }
        val headerY = top + pad
        rc.text("Oros", pad, headerY + rc.dp(28f), rc.sp(28), rc.accentR, rc.accentG, rc.accentB)
        // Settings burger in the top right.
        val burgerSize = rc.dp(54f)
        val burgerX = rc.w - pad - burgerSize
        val settFid = "settings"
        val settFoc = rc.focusable(settFid, burgerX, headerY, burgerSize, burgerSize) {
            app.navigate(App.Nav.Settings)
        }
        rc.solid(burgerX, headerY, burgerSize, burgerSize, rc.panelR, rc.panelG, rc.panelB)
        rc.burger(burgerX, headerY, burgerSize, burgerSize, false, settFoc)
        // Signed in: header tiles left of it for the JLPT exam list and the news feeds.
        if (app.api != null) {
            var tileX = burgerX
            val tiles = listOfNotNull(("jlpt" to "JLPT").takeIf { com.jalnonia.Features.JLPT }, "news" to Lang.s("news"))
            for ((fid, label) in tiles) {
                val tw = rc.measureText(label, rc.sp(15)) + rc.dp(28f)
                tileX -= tw + rc.dp(10f)
                val foc = rc.focusable(fid, tileX, headerY, tw, burgerSize) {
                    app.navigate(if (fid == "jlpt") App.Nav.Jlpt else App.Nav.News)
                }
                rc.solid(tileX, headerY, tw, burgerSize, rc.panelR, rc.panelG, rc.panelB)
                if (foc || rc.eink) rc.border(tileX, headerY, tw, burgerSize, rc.dp(if (rc.eink) 1f else 3f), rc.textR, rc.textG, rc.textB)
                else rc.border(tileX, headerY, tw, burgerSize, 1f, rc.dimR, rc.dimG, rc.dimB)
                rc.text(label, tileX + rc.dp(14f), rc.textMidY(headerY, burgerSize, rc.sp(15)), rc.sp(15), rc.textR, rc.textG, rc.textB)
            }
        }

        var y = headerY + rc.dp(56f)

        val focusedId = app.focusManager.focusedId

        // Books do not count as videos here.
        val noVideos = noVideos(app)
        if (noVideos) y = drawAddContentButton(app, rc, y, pad)

        if (cwEntries.isNotEmpty()) y = drawContinueRow(app, rc, y, pad, focusedId)

        feeds.forEachIndexed { fi, feed ->
            feed.scroll.max = (feed.items.size * (cardW + sp) + pad - sp + pad - rc.w).coerceAtLeast(0f)
            val isF = focusedId?.startsWith("f$fi-") == true

            val kt = feed.kind
            val kw = rc.measureText(kt, rc.sp(15))
            if (isF) rc.text(kt, pad, y + rc.dp(16f), rc.sp(15), rc.accentR, rc.accentG, rc.accentB)
            else rc.text(kt, pad, y + rc.dp(16f), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            // Origin label, not run through Lang.s.
            rc.textClipped("·  ${feed.origin}", pad + kw + rc.dp(10f), y + rc.dp(16f), rc.sp(12),
                rc.w - pad * 2 - kw - rc.dp(10f), rc.dimR, rc.dimG, rc.dimB, 0.8f)
            y += rc.dp(28f)

            feed.cardsY = y
            // Stored in content coordinates (screen Y plus scrollY), so ensureFocusVisible can
            // compare them with any later scrollY without a redraw.
            feed.top = y - rc.dp(28f) + app.scrollY
            feed.bottom = y + cardH + app.scrollY
            // The focused card is drawn in a second pass, over its neighbours.
            var focR: OrosApi.LibraryItem? = null
            var focX = 0f
            feed.items.forEachIndexed { ci, item ->
                val cx = pad + ci * (cardW + sp) - feed.scroll.offset
                val fid = "f$fi-$ci"
                // Preferred only for the very first card when nothing sits above it.
                val fc = fi == 0 && ci == 0 && cwEntries.isEmpty() && !noVideos
                val foc = rc.focusable(fid, cx, y, cardW, cardH, initial = fc) { app.openItem(item) }
                // Registered before the off-screen cull, so cards scrolled out of view stay
                // focusable and D-pad moves can reach them; only drawing is skipped.
                if (cx + cardW < 0 || cx > rc.w) return@forEachIndexed
                // The focused card is skipped here and drawn after the loop, so its enlarged frame
                // lies over its neighbours.
                if (foc) { focR = item; focX = cx; return@forEachIndexed }
                // Plain panel while the cover is not available.
                if (!rc.cover("cover_${item.id}", cx, y, cardW, cardH)) {
                rc.solid(cx, y, cardW, cardH, rc.panelR, rc.panelG, rc.panelB)
               wantPoster(app, item)
                }
            }
            focR?.let { item ->
               // The focused card is enlarged by a margin on each side, except on e-ink.
               val b = if (rc.eink) 0f else rc.dp(6f)
                val cx = focX - b; val cy = y - b
                if (!rc.cover("cover_${item.id}", cx, cy, cardW + 2 * b, cardH + 2 * b)) {
                    rc.solid(cx, cy, cardW + 2 * b, cardH + 2 * b, rc.panelR, rc.panelG, rc.panelB)
                   wantPoster(app, item)
                }
                rc.border(cx, cy, cardW + 2 * b, cardH + 2 * b, rc.dp(if (rc.eink) 1f else 2f),
                    rc.accentR, rc.accentG, rc.accentB)
                rc.textClipped(item.title(), focX, y + cardH + rc.dp(20f), rc.sp(12), cardW + rc.dp(40f),
                    rc.textR, rc.textG, rc.textB)
            }
            y += cardH + rc.dp(38f)
        }

        app.contentHeight = y + app.scrollY
        // Restore the saved position once real layout exists.
        applyPendingScroll(app)

        // Status line while the shelf is empty.
       if (loading) {
           // Nothing to wait for: not connected or already loaded, and no local titles.
           val offline = (app.api == null || app.libraryLoaded) && Library.items().isEmpty()
           // The add-content button already covers the offline, no-video case.
           if (!offline || !noVideos(app)) {
               val key = if (offline) "no_sources" else "loading_library"
               val s = Lang.s(key)
               val sw = rc.measureText(s, rc.sp(18))
               rc.text(s, (rc.w - sw) / 2, rc.h / 2, rc.sp(18), rc.dimR, rc.dimG, rc.dimB)
           }
       }
    }

   /** Source photos for the news cards, fetched on a background thread. Articles
    * without an image, or whose image fails to load, get a generated cover. */
   private fun newsCovers(app: App, newest: List<News.Brief>) {
       val api = app.api ?: return
       // Keyed per article, so a newer article of the same source is queued again.
       val todo = newest.filter { newsCoverDone.add("${it.sourceId}:${it.id}") }
       if (todo.isEmpty()) return
       thread(name = "news-covers") {
           for (a in todo) try {
               val key = "cover_news:${a.sourceId}"
               // An article without an image, or whose fetch or decode yields null, falls back to
               // a generated cover.
               val bmp = if (a.image != null)
                   api.fetchNewsImage(a.sourceId, a.newsId)?.let {
                       android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size)
                   }
               else null
               app.coverCache.uploadFromBitmap(key,
                   bmp ?: BookCovers.generate(a.title, News.publishedLabel(a.published)))
           } catch (t: Exception) {
               // Report it and let a later rebuild retry this article.
               Diag.report("news:cover", t, a.id)
               // Drop the key so the next rebuild queues this article again.
               newsCoverDone.remove("${a.sourceId}:${a.id}")
           }
       }
   }

    /** Score text on JLPT cards, drawn into a generated cover and redrawn when it
     * changes. */
    private fun jlptCovers(app: App, exams: List<Jlpt.ExamMeta>) {
        for (m in exams) {
            val sc = Jlpt.score(m.key, JlptSync.answersFor(m.id))
            // Before any answer only the question count shows. After that it shows answered/total
            // and the correct count.
            val text = if (sc.answered == 0) "${sc.total}問"
                else "${sc.answered}/${sc.total}  ·  ${sc.correct}正解"
            val key = "cover_jlpt:${m.id}"
           // Skipped only when the text is unchanged and the texture is still resident. An evicted
           // texture is generated again.
           if (jlptCoverText[key] == text && app.coverCache.resident(key)) continue
           jlptCoverText[key] = text
            // Forced: the texture may exist already with older text.
            app.coverCache.uploadFromBitmap(key, BookCovers.generate("JLPT  ${m.label}", text), force = true)
        }
    }

    /**
     * No video anywhere and the server library is settled (not connected, or
     * loaded and empty) - the case the add-content button is for.
     */
    private fun noVideos(app: App): Boolean =
        (app.library.isEmpty() && (app.api == null || app.libraryLoaded)) &&
            Library.feeds().none { it.kind != LibraryDb.Kind.BOOKS && it.items.isNotEmpty() }

    /**
     * "Add content" button, shown when there are no videos. Returns the Y below it.
     */
    private fun drawAddContentButton(app: App, rc: RC, top: Float, pad: Float): Float {
        val w = min(rc.w - 2 * pad, rc.dp(480f))
        val h = rc.dp(68f)
        val fid = "add_content"
        val foc = rc.focusable(fid, pad, top, w, h, initial = true) { app.navigate(App.Nav.AddContent) }
        rc.solid(pad, top, w, h, rc.panelR, rc.panelG, rc.panelB)
        if (foc) {
            rc.solid(pad, top, w, h, rc.accentR, rc.accentG, rc.accentB, 0.20f)
            rc.border(pad, top, w, h, rc.dp(if (rc.eink) 1f else 3f), rc.accentR, rc.accentG, rc.accentB)
        } else {
            rc.border(pad, top, w, h, rc.dp(1f), rc.accentR, rc.accentG, rc.accentB, if (rc.eink) 1f else 0.6f)
        }
        rc.textClipped("+  ${Lang.s("add_content")}", pad + rc.dp(18f), top + rc.dp(30f), rc.sp(17),
            w - rc.dp(36f), rc.textR, rc.textG, rc.textB)
        rc.textClipped(Lang.s("no_videos"), pad + rc.dp(18f), top + rc.dp(54f), rc.sp(12),
            w - rc.dp(36f), rc.dimR, rc.dimG, rc.dimB)
        return top + h + rc.dp(20f)
    }

    /** Queue a local movie or series for poster fetching. */
   private fun wantPoster(app: App, item: OrosApi.LibraryItem) {
       // Only local movies and series get posters fetched. Server items and books are never
       // queued.
       if ((item.type == "MOVIE" || item.type == "series") && Library.isLocal(item.id))
           IptvCovers.want(app, item)
   }

    /**
     * The Continue Watching row, above the feeds. Cards are 16:9 with a title and
     * caption beneath; focus ids are `cw-<index>`. Returns the Y below the row.
     */
    private fun drawContinueRow(app: App, rc: RC, y0: Float, pad: Float, focusedId: String?): Float {
        var y = y0
        // 190 dp wide makes the card about 106.9 dp high.
        val cardW = rc.dp(190f); val cardH = cardW * 9f / 16f  // 16:9
        val labelH = rc.dp(34f)
        val sp = rc.dp(10f)
        cwCardW = cardW; cwCardH = cardH

        val fCont = focusedId?.startsWith("cw-") == true
        val ct = Lang.s("continue_watching")
        rc.text(ct, pad, y + rc.dp(16f), rc.sp(15),
            if (fCont) rc.accentR else rc.dimR,
            if (fCont) rc.accentG else rc.dimG,
            if (fCont) rc.accentB else rc.dimB)
        y += rc.dp(28f)

        cwCardsY = y
        cwScroll.max = (pad + cwEntries.size * (cardW + sp) - sp + pad - rc.w).coerceAtLeast(0f)

        cwEntries.forEachIndexed { ci, entry ->
            val cx = pad + ci * (cardW + sp) - cwScroll.offset
            val item = app.library.firstOrNull { it.id == entry.itemId }
            val fid = "cw-$ci"
            // The focus area covers the card and its labels.
            val foc = rc.focusable(fid, cx, y, cardW, cardH + labelH, initial = ci == 0) {
                // An entry whose item is no longer in the library draws with its raw id and does
                // nothing on select.
                item?.let { app.continueFrom(it, entry) }
            }
            if (cx + cardW < 0 || cx > rc.w) return@forEachIndexed

            if (!rc.frame(app.continueKey(entry), cx, y, cardW, cardH))
                rc.solid(cx, y, cardW, cardH, rc.panelR, rc.panelG, rc.panelB)
            // Progress along the bottom edge.
            rc.solid(cx, y + cardH - rc.dp(3f), cardW, rc.dp(3f), 0f, 0f, 0f, 0.55f)
            val f = entry.fraction()
            if (f > 0f) rc.solid(cx, y + cardH - rc.dp(3f), cardW * f, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)

            val title = item?.title() ?: entry.itemId
            rc.textClipped(title, cx, y + cardH + rc.dp(15f), rc.sp(12), cardW, rc.textR, rc.textG, rc.textB)
            // Season 1 shows only the episode ("E05"), while season 2, episode 5 shows "S02E05".
            // Movies show whole minutes played.
            var cap = if (item?.isMovie() == true) minutesIn(entry)
                      else if (entry.season > 1) "S%02dE%02d".format(entry.season, entry.episode)
                      else "E%02d".format(entry.episode)
            if (!entry.resumed) cap += "  ·  ${Lang.s("play")}"
            rc.textClipped(cap, cx, y + cardH + rc.dp(30f), rc.sp(11), cardW,
                rc.dimR, rc.dimG, rc.dimB)

            if (foc) rc.border(cx, y, cardW, cardH, rc.dp(if (rc.eink) 1f else 3f),
                rc.accentR, rc.accentG, rc.accentB)
        }
        y += cardH + labelH + rc.dp(18f)
        return y
    }

    private fun minutesIn(e: OrosApi.ContinueEntry): String {
        // Integer division floors the minutes. For example 119 000 ms shows "1 min in", and under
        // a minute shows the play label.
        val m = (e.positionMs / 60_000).toInt()
        return if (m > 0) Lang.s("min_in", m) else Lang.s("play")
    }

    /**
     * Put the saved position back in place and focus a card in the first visible
     * row. Runs once, after the feeds exist.
     */
    private fun applyPendingScroll(app: App) {
        val ps = pendingScroll ?: return
        if (loading && feeds.isEmpty()) return     // rebuild hasn't produced feeds yet
        pendingScroll = null

        // Clamped, because the saved page may be taller than the current one.
        app.scrollY = ps.y.coerceIn(0f, app.maxScrollY())
        for (f in feeds) {
            // Rows whose ids are absent from the saved map keep their current offset.
            ps.rows[f.id]?.let { f.scroll.offset = it.coerceIn(0f, f.scroll.max) }
        }
        ps.rows[CONTINUE_ROW_ID]?.let { cwScroll.offset = it.coerceIn(0f, cwScroll.max) }

        // First row whose bottom is below the restored scroll position, else row 0.
        val onScreen = feeds.indexOfFirst { it.bottom > app.scrollY }
        val ri = onScreen.coerceAtLeast(0)
        val row = feeds.getOrNull(ri)
        // add_content takes focus only when the page sits at the top, where the button is drawn.
        if (noVideos(app) && app.scrollY <= 0f) {
            app.focusManager.focusOn("add_content")
        } else if (row != null && cachedCardW > 0f && row.items.isNotEmpty()) {
            // Card nearest to the row's restored horizontal offset.
            val step = cachedCardW + cachedSpacing
            // Rounds to the nearest card. Example: offset 250 with step 110 gives 2.27 + 0.5, so
            // column 2.
            val col = if (step > 0f) ((row.scroll.offset / step) + 0.5f).toInt() else 0
            val ci = col.coerceIn(0, row.items.lastIndex)
            app.focusManager.focusOn("f$ri-$ci")
        }
        // Recorded as already handled so update() does not call ensureFocusVisible and scroll away
        // from the restored position.
        lastFocusId = app.focusManager.focusedId
        Diag.crumb("home",
            "restored scroll y=${app.scrollY.toInt()} rows=${ps.rows.size} focus=$lastFocusId")
    }

    private fun saveScroll(app: App) {
        // Nothing to record, so an exit before any row exists leaves the saved position untouched.
        if (feeds.isEmpty() && cwEntries.isEmpty()) return
        val rows = HashMap<String, Float>(feeds.size + 1)
        for (f in feeds) rows[f.id] = f.scroll.offset
        if (cwEntries.isNotEmpty()) rows[CONTINUE_ROW_ID] = cwScroll.offset
        HomeScroll.save(app.context, HomeScroll(app.scrollY, rows))
    }

    override fun cleanup(app: App) {
        saveScroll(app)
        // scrollY is shared with other states, so it is reset on leaving the home screen.
        app.scrollY = 0f
        app.onHorizontalScroll = null
        app.onHorizontalFling = null
        app.onPullRelease = null
    }
}
