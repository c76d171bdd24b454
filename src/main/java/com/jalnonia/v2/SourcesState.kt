package com.jalnonia.v2

import com.jalnonia.Config
import com.jalnonia.Lang
import com.jalnonia.local.DeviceBooks
import com.jalnonia.local.Iptv
import com.jalnonia.local.Library
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.LibraryScanner
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.math.sin

/**
 * Library → Sources.
 *
 * The library's sources as a list, one source's detail as the next level in,
 * then scan again, re-kind (or IPTV categories) and remove from there.
 *
 * Adding is not here: "+ add" opens the add-content flow. This screen only
 * looks at, rechecks and removes what already exists.
 */
class SourcesState : GameState {

    /**
     * Screen levels:
     *  - LIST    — "+ add", the server if there is one, every source
     *  - SOURCE  — one source: contents, scan again, re-kind, remove
     *  - CONFIRM_REMOVE — asks once more before removing
     *  - SERVER  — the signed-in server, with sign out
     */
    enum class Mode { LIST, SOURCE, CONFIRM_REMOVE, SERVER }

    @Volatile private var mode = Mode.LIST

    // Written by worker threads and read by the render thread: the list is
    // swapped in whole, never mutated in place.
    @Volatile private var rows = listOf<Row>()
    @Volatile private var selected: LibraryDb.Source? = null
    @Volatile private var summary = ""
    @Volatile var status = ""
    @Volatile var statusIsError = false
    @Volatile var busy = false
    @Volatile private var rev = 0

    // Focus id → (top in content coordinates, height), captured with the
    // scroll offset of the frame that drew it.
    private val rects = ConcurrentHashMap<String, Pair<Float, Float>>()
    private var drawnScroll = 0f
    private var screenH = 0f
    private var lastFocus: String? = null
    private var animTime = 0f
    private var pad = 0f
    private var contentW = 0f
    // The mode and rev the focus state was last reset for; a change in
    // either resets focus and rects before this frame's first id is drawn.
    private var seededMode: Mode? = null
    private var seededRev = -1

    /**
     * Title and detail are built once on the worker thread, so drawing does no database lookups
     * per frame.
     */
    private class Row(val source: LibraryDb.Source, val title: String, val detail: String)

    override fun init(app: App) {
        app.scrollY = 0f
        reload()
    }

    /**
     * Rebuilds the list of non-IPTV sources off the render thread, then
     * bumps [rev] so the focus state is rebuilt.
     */
    private fun reload() {
        thread(name = "sources-list") {
            // IPTV sources are left out of this list.
            val list = Library.sources().filterNot { Iptv.isIptvSource(it) }
            rows = list.map { s -> Row(s, title(s), kindName(s.kind) + "  ·  " + where(s)) }
            // Back on top after an edit: the open source as it is now, with its contents counted again.
            selected = selected?.let { s -> list.firstOrNull { it.id == s.id } }?.also { summary = contents(it) }
            // Bumped after rows is swapped in, so a frame that sees the new rev also sees the new
            // list and reseeds focus for it.
            rev++
        }
    }

    /**
     * Counts what a source holds on a worker thread; the detail view shows
     * "…" until it arrives.
     */
    private fun count(src: LibraryDb.Source) {
        // Cleared first so the detail view shows "…" rather than a previous source's count.
        summary = ""
        // A count that ends after another source was opened is not shown.
        thread(name = "sources-count") { contents(src).let { if (selected?.id == src.id) summary = it } }
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // back always steps out one level
        if (actions.any { it == Action.BACK }) {
            back(app)
            return
        }
        // Scroll follows the focused element.
        keepFocusInView(app)
        // While the selected source is being scanned, show the scanner's
        // progress detail.
        val src = selected
        // Only overwrites the status while the scanner reports this very source, so progress from
        // another scan never shows here.
        if (busy && src != null) {
            (LibraryScanner.state as? LibraryScanner.State.Scanning)
                ?.takeIf { it.sourceId == src.id }
                ?.let { status = Lang.s("scanning") + ": " + it.detail }
        }
    }

    /** Switches level; entering LIST clears the selection and reloads. */
    fun enter(m: Mode, app: App) {
        // rev is bumped even when the mode stays the same, so focus is always reseeded on entry.
        mode = m
        app.scrollY = 0f
        rev++
        if (m == Mode.LIST) { selected = null; reload() }
    }

    private fun back(app: App) = when (mode) {
        Mode.LIST -> app.goBack()
        Mode.CONFIRM_REMOVE -> enter(Mode.SOURCE, app)
        Mode.SOURCE, Mode.SERVER -> enter(Mode.LIST, app)
    }

    /**
     * Falls back to an empty name when no user was saved.
     */
    private fun savedUser(app: App): String =
        app.context.getSharedPreferences("player_prefs", android.content.Context.MODE_PRIVATE)
            .getString("login_user", "") ?: ""

    private fun kindName(k: LibraryDb.Kind) = Lang.s(when (k) {
        LibraryDb.Kind.SERIES -> "series"
        LibraryDb.Kind.MOVIES -> "movies"
        LibraryDb.Kind.BOOKS -> "books"
    })

    /** IPTV sources show as "IPTV · <kind>" instead of their stored label. */
    private fun title(src: LibraryDb.Source): String =
        if (Iptv.isIptvSource(src)) "IPTV  ·  " + kindName(src.kind) else src.label

    /** Where a source comes from, in one line: the IPTV service, the
     * built-in books, this device, or the network share with its path. */
    private fun where(src: LibraryDb.Source): String = when {
        Iptv.isIptvSource(src) -> {
            val cats = Library.db().iptvCategories(src.id).size
            "$cats ${Lang.s("categories").lowercase()}  ·  ${src.user}  ·  ${hostOf(src.host)}"
        }
        src.id == "device|builtin" -> Lang.s("comes_with_app")
        DeviceBooks.isDevice(src) || src.type == "folder" ->
            Lang.s("on_this_device")
        else -> "" + src.host + "/" + src.share + (if (src.path.isEmpty()) "" else "/" + src.path)
    }

    /** What a source holds, as a localized count line. */
    private fun contents(src: LibraryDb.Source): String {
        val db = Library.db()
        return when {
            src.kind == LibraryDb.Kind.BOOKS ->
                String.format(Lang.s("found_books"), db.books(src.id).size)
            Iptv.isIptvSource(src) ->
                kindName(src.kind) + ": " + db.iptvTitles(src.id).size
            src.kind == LibraryDb.Kind.MOVIES ->
                String.format(Lang.s("found_films"), db.series(src.id).size)
            else -> {
                val series = db.series(src.id)
                // Episodes are summed across every series of the source, at one query per series.
                val episodes = series.sumOf { db.episodes(it.id).size }
                String.format(Lang.s("found_series"), series.size, episodes)
            }
        }
    }

    /**
     * Strips the scheme and any trailing slashes, leaving only the host part for display.
     */
    private fun hostOf(url: String) = url.removePrefix("http://").removePrefix("https://").trimEnd('/')

    /** Rescans one source; on success the contents are recounted, on
     * failure the reason is shown as an error. */
    private fun scanAgain(src: LibraryDb.Source) {
        // Only one scan at a time; a second press while busy is ignored.
        if (busy) return
        busy = true; statusIsError = false; status = Lang.s("scanning") + "…"
        Library.scanInOrder(listOf(src)) { results ->
            busy = false
            // Only one source was passed in, so only the first result is checked.
            val failure = results.firstOrNull() as? LibraryScanner.State.Failed
            if (failure != null) {
                status = failure.reason; statusIsError = true
            } else {
                status = ""; statusIsError = false
                // Recounted only while this source is still the open one.
                if (selected?.id == src.id) summary = contents(src)
            }
        }
    }

    /** Removes the source on a worker thread, then returns to the list
     * with a note. */
    private fun remove(app: App, src: LibraryDb.Source) {
        // Captured before the removal starts, for the note shown afterwards.
        val name = title(src)
        busy = true
        thread(name = "sources-remove") {
            Library.removeSource(src.id)
            // busy is cleared before entering LIST, so the reloaded list accepts input straight
            // away.
            busy = false
            status = Lang.s("removed", name); statusIsError = false
            // Called from the worker thread, which is why mode and rev are volatile.
            enter(Mode.LIST, app)
        }
    }

    override fun draw(app: App, rc: RC) {
        pad = rc.dp(24f)
        contentW = rc.w - pad * 2
        // Advances about one 60 fps frame per draw. It drives the pulse and the spinner.
        animTime += 0.016f
        rc.bg()

        // A new level or a reloaded list gets a fresh focus state and rect
        // map, so nothing can still press what was drawn there before.
        val mode = this.mode
        // Keyed on both mode and rev, so a reload that keeps the same level still drops the old
        // focus ids and rects.
        if (seededMode != mode || seededRev != rev) {
            seededMode = mode; seededRev = rev
            app.focusManager.reset()
            lastFocus = null
            rects.clear()
        }
        // Must be set before the header's placed() call below, because placed() adds it to convert
        // each screen top into content coordinates.
        drawnScroll = app.scrollY
        screenH = rc.h

        val top = pad - app.scrollY
        val src = selected
        val title = when (mode) {
            Mode.LIST -> Lang.s("library_sources")
            // The selection can be null for a frame around a level change, so the title falls back
            // to empty.
            Mode.CONFIRM_REMOVE, Mode.SOURCE -> src?.let { title(it) } ?: ""
            Mode.SERVER -> Lang.s("onb_server")
        }
        var y = drawHeader(app, rc, top, title)

        if (status.isNotEmpty()) {
            // 40dp is left free on the right for the spinner drawn below.
            rc.textClipped(status, pad, y + rc.dp(14f), rc.sp(13), contentW - rc.dp(40f),
                if (statusIsError) 0.9f else rc.dimR,
                if (statusIsError) 0.3f else rc.dimG,
                if (statusIsError) 0.3f else rc.dimB)
            if (busy) rc.spinner(rc.w - pad - rc.dp(16f), y + rc.dp(10f), animTime)
            y += rc.dp(30f)
        }

        when (mode) {
            Mode.LIST -> y = drawList(app, rc, y)
            Mode.SOURCE -> if (src != null) y = drawSource(app, rc, y, src)
            Mode.CONFIRM_REMOVE -> if (src != null) y = drawConfirm(app, rc, y, src)
            Mode.SERVER -> y = drawServer(app, rc, y)
        }

        // y is in screen coordinates because top started at pad - scrollY. Adding scrollY back and
        // a bottom pad gives the full content height.
        app.contentHeight = y + app.scrollY + pad
    }

    private fun drawList(app: App, rc: RC, top: Float): Float {
        // "+ add" leads the list, even with no source, and takes the
        // initial focus.
        val y2 = drawButton(rc, top, "add", "+  " + Lang.s("add_content"), primary = true, initial = true) {
            app.navigate(App.Nav.AddContent)
        }
        var y = drawSection(rc, y2 + rc.dp(8f), Lang.s("your_sources"))

        val rows = this.rows
        // The empty note only shows without a server. With a server connection, the server row
        // stands in for it.
        if (rows.isEmpty() && app.api == null) {
            rc.text(Lang.s("no_sources_yet"), pad, y + rc.dp(30f), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            return y + rc.dp(56f)
        }
        // The server row only when there is a server connection.
        if (app.api != null) {
            y = drawRow(rc, y, "server", Lang.s("onb_server"), Config.serverHost) {
                selected = null; status = ""
                enter(Mode.SERVER, app)
            }
        }
        for (row in rows) {
            y = drawRow(rc, y, "src_" + row.source.id, row.title, row.detail) {
                selected = row.source; status = ""; statusIsError = false
                count(row.source)
                enter(Mode.SOURCE, app)
            }
        }
        return y
    }

    private fun drawSource(app: App, rc: RC, top: Float, src: LibraryDb.Source): Float {
        // Kind and location, then the counted contents (hidden while a
        // status line is shown).
        var y = drawLine(rc, top, kindName(src.kind) + "  ·  " + where(src), rc.sp(15), dim = false)
        if (status.isEmpty()) y = drawLine(rc, y, summary.ifEmpty { "…" }, rc.sp(14), dim = true)
        y += rc.dp(16f)

        // The built-in source offers no actions.
        if (src.id == "device|builtin") return y

        val iptv = Iptv.isIptvSource(src)
        // The first button drawn takes the initial focus.
        var first = true
        // Device sources get only the remove button, which then takes the initial focus.
        if (!DeviceBooks.isDevice(src)) {
            y = drawButton(rc, y, "scan", Lang.s("scan_again"), initial = first) {
                scanAgain(src)
            }
            first = false
            y = drawButton(rc, y, "edit", Lang.s(if (iptv) "categories" else "change_kind")) {
                // Editing, removing and confirming are blocked while a scan or removal is running.
                if (!busy) app.navigate(App.Nav.EditSource(src.id))
            }
        }
        // Remove asks for confirmation first.
        return drawButton(rc, y, "remove", Lang.s("remove"), danger = true, initial = first) {
            if (!busy) enter(Mode.CONFIRM_REMOVE, app)
        }
    }

    private fun drawConfirm(app: App, rc: RC, top: Float, src: LibraryDb.Source): Float {
        var y = drawLine(rc, top, Lang.s("remove_confirm", title(src)), rc.sp(17), dim = false)
        y = drawLine(rc, y, Lang.s("remove_note"), rc.sp(14), dim = true) + rc.dp(16f)
        y = drawButton(rc, y, "cancel", Lang.s("cancel"), initial = true) {
            enter(Mode.SOURCE, app)
        }
        return drawButton(rc, y, "confirm", Lang.s("remove"), danger = true) {
            if (!busy) remove(app, src)
        }
    }

    private fun drawServer(app: App, rc: RC, top: Float): Float {
        var y = drawLine(rc, top, Config.serverHost, rc.sp(15), dim = false)
        y = drawLine(rc, y, Lang.s("signed_in_as", savedUser(app)), rc.sp(14), dim = true) + rc.dp(16f)
        return drawButton(rc, y, "signout", Lang.s("sign_out"), danger = true, initial = true) {
            app.logout()
            enter(Mode.LIST, app)
        }
    }

    // ── building blocks ──

    /** The top bar: a focusable back arrow and the level's title. */
    private fun drawHeader(app: App, rc: RC, top: Float, title: String): Float {
        val arrow = "←"
        val h = rc.dp(54f)
        val bw = rc.dp(24f) + rc.measureText(arrow, rc.sp(20))
        placed("back", top, h)
        if (rc.focusable("back", pad, top, bw, h, initial = false, action = { back(app) })) {
            rc.border(pad, top, bw, h, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        rc.text(arrow, pad + rc.dp(12f), top + rc.dp(36f), rc.sp(20), rc.textR, rc.textG, rc.textB)
        rc.textClipped(title, pad + bw + rc.dp(12f), top + rc.dp(38f), rc.sp(22),
            contentW - bw - rc.dp(12f), rc.textR, rc.textG, rc.textB)
        return top + h + rc.dp(14f)
    }

    // A section head that announces a list.
    private fun drawSection(rc: RC, top: Float, title: String): Float {
        rc.text(title, pad, top + rc.dp(18f), rc.sp(12),
            rc.accentR, rc.accentG, rc.accentB)
        rc.solid(pad, top + rc.dp(26f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.3f)
        return top + rc.dp(32f)
    }

    /** A static line of text. */
    private fun drawLine(rc: RC, top: Float, text: String, size: Int, dim: Boolean): Float {
        // Line spacing is 1.4 times the text height.
        val h = rc.textHeight(size) * 1.4f
        val a = rc.textAscent(size)
        if (dim) rc.textClipped(text, pad, top + a, size, contentW, rc.dimR, rc.dimG, rc.dimB)
        else rc.textClipped(text, pad, top + a, size, contentW, rc.textR, rc.textG, rc.textB)
        return top + h
    }

    private fun focusFill(rc: RC, x: Float, y: Float, w: Float, h: Float) {
        // On e-ink the fill alpha stays constant instead of pulsing.
        val pulse = if (rc.eink) 0.15f else 0.15f + 0.05f * sin(animTime * 4f)
        rc.solid(x, y, w, h, rc.accentR, rc.accentG, rc.accentB, pulse)
        rc.border(x, y, w, h, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
    }

    /** A focusable two-line row with a divider below it. */
    private fun drawRow(rc: RC, top: Float, id: String, title: String, detail: String,
        onClick: () -> Unit): Float {
        val h = rc.dp(68f)
        val x = pad - rc.dp(8f)
        val w = contentW + rc.dp(16f)
        placed(id, top, h)
        if (rc.focusable(id, x, top, w, h, initial = false, action = onClick)) {
            focusFill(rc, x, top, w, h)
        }
        rc.textClipped(title, pad, top + rc.dp(28f), rc.sp(16), contentW - rc.dp(24f),
            rc.textR, rc.textG, rc.textB)
        rc.textClipped(detail, pad, top + rc.dp(52f), rc.sp(13), contentW - rc.dp(24f),
            rc.dimR, rc.dimG, rc.dimB)
        rc.solid(pad, top + h - rc.dp(1f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.2f)
        return top + h
    }

    /** A full-width button, 52dp. */
    private fun drawButton(rc: RC, top: Float, id: String, label: String,
        primary: Boolean = false, danger: Boolean = false, initial: Boolean = false,
        onClick: () -> Unit): Float {
        val h = rc.dp(52f)
        placed(id, top, h)
        // On e-ink the primary fill is fully transparent, and the border drawn below marks it
        // instead.
        if (primary) rc.solid(pad, top, contentW, h, rc.accentR, rc.accentG, rc.accentB, if (rc.eink) 0f else 0.25f)
        else rc.solid(pad, top, contentW, h, rc.panelR, rc.panelG, rc.panelB)
        if (primary || rc.eink) rc.border(pad, top, contentW, h, rc.dp(1f), rc.accentR, rc.accentG, rc.accentB)
        if (rc.focusable(id, pad, top, contentW, h, initial = initial, action = onClick)) {
            focusFill(rc, pad, top, contentW, h)
        }
        val ts = rc.sp(16)
        if (danger) rc.text(label, pad + rc.dp(18f), rc.textMidY(top, h, ts), ts, 0.95f, 0.4f, 0.4f)
        else rc.text(label, pad + rc.dp(18f), rc.textMidY(top, h, ts), ts, rc.textR, rc.textG, rc.textB)
        return top + h + rc.dp(10f)
    }

    private fun placed(id: String, top: Float, h: Float) {
        // Stored in content coordinates so it stays valid after scrolling. For example, a row
        // drawn at screen top 300 with a scroll of 120 is stored at 420.
        rects[id] = Pair(top + drawnScroll, h)
    }

    // Keeps the focused element in view, using only the rects this screen built itself.
    private fun keepFocusInView(app: App) {
        val fid = app.focusManager.focusedId
        // Acts only when focus moves. A screenH of 0 means no frame has been drawn yet, so there
        // are no rects to measure against.
        if (fid == lastFocus || fid == null || screenH <= 0f) return
        lastFocus = fid
        val r = rects[fid] ?: return
        val range = pad * 2
        // Back, and anything that fits on the first screen, scrolls back to the top.
        if (fid != "back") {
            val bottom = r.first + r.second
            // An element whose bottom fits above the first screen's lower margin falls through to
            // the scroll-to-top check instead. With screenH 800 and range 48, a bottom of 700
            // falls through.
            if (bottom >= screenH - range) {
                when {
                    // Scrolls so the bottom sits one range above the screen edge. With a bottom of
                    // 1200, screenH 800 and range 48, the target is 448.
                    bottom > app.scrollY + screenH - range ->
                        app.smoothScrollTo(bottom - screenH + range)
                    r.first < app.scrollY + range ->
                        app.smoothScrollTo((r.first - range).coerceAtLeast(0f))
                }
                return
            }
        }
        // Moving focus to back, or to anything on the first screen, returns to the top when that
        // element sits within range of the current scroll.
        if (app.scrollY > 0f && r.first < app.scrollY + range) app.smoothScrollTo(0f)
    }

    override fun cleanup(app: App) {
        // Leaves the scroll at the top for whatever screen comes next.
        app.scrollY = 0f
    }
}
