/*
 * Shows one series from the local library. `init` starts a background thread that loads every
 * season, and each frame `draw` renders a back button, the title and a summary line, followed by a
 * loading message, an error message or one focusable row per episode. The loader thread shares its
 * results through volatile fields: it writes `seasons` or `error` first and sets `loaded` last.
 * Layout sizes come from the render context and are recomputed whenever the usable width changes.
 * Picking an episode row opens the player, and BACK or the arrow button leaves the screen.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.OrosApi
import com.jalnonia.ReadingLayer
import com.jalnonia.local.Library
import kotlin.concurrent.thread
import kotlin.math.sin

class LocalSeriesState(private val item: OrosApi.LibraryItem) : GameState {
    private var layoutDone = false
    private var animTime = 0f
    private var pad = 0f; private var contentW = 0f
    private var titleSize = 0; private var labelSize = 0; private var valueSize = 0
    private var rowH = 0f; private var sectionGap = 0f
    private var focusSeeded = false

    /**
     * `loaded` is set last and also after a failure, so `draw` reads `seasons` or `error` only
     * once they are final, because the volatile write publishes the earlier writes.
     */
    @Volatile private var loaded = false
    @Volatile private var error: String? = null
    @Volatile private var seasons: List<OrosApi.SeasonData> = emptyList()

    override fun init(app: App) {
        app.scrollY = 0f
        thread(name = "local-series") {
            // Load season by season on a background thread.
            try {
                // For IPTV items, episodes are fetched or filled in before the season numbers are
                // listed.
                if (Library.isIptv(item.id)) Library.ensureIptvEpisodes(item.id)
                val out = ArrayList<OrosApi.SeasonData>()
                for (sn in Library.seasons(item.id)) out.add(Library.season(item.id, sn))
                seasons = out          // single assignment (@Volatile list)
            } catch (e: Exception) {
                Diag.report("library:series", e, item.id)
                error = e.message ?: "failed to load"
            }
            loaded = true
        }
    }

    private fun computeLayout(rc: RC) {
        pad = rc.dp(24f)
        titleSize = rc.sp(24); labelSize = rc.sp(16); valueSize = rc.sp(13)
        rowH = rc.dp(56f); sectionGap = rc.dp(24f)
        contentW = rc.w - pad * 2
        layoutDone = true
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        for (a in actions) {
            if (a == Action.BACK) { app.goBack(); break }
        }
    }

    override fun draw(app: App, rc: RC) {
        // Layout needs rc, so it runs on the first draw and is then cached until the width changes.
        if (!layoutDone || contentW != rc.w - pad * 2) computeLayout(rc)
        // The clock advances a fixed 0.016 per frame, whatever the real frame time, and only
        // drives the highlight pulse in `drawRow`.
        animTime += 0.016f
        rc.bg()

        var y = pad - app.scrollY

        val backLabel = "←"
        val backSp = rc.sp(20)
        val backW = rc.measureText(backLabel, backSp) + rc.dp(24f)
        if (rc.focusable("back", pad, y, backW, rc.dp(54f), ring = false) { app.goBack() }) {
            rc.border(pad, y, backW, rc.dp(54f), rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        rc.text(backLabel, pad + rc.dp(12f), y + rc.dp(36f), backSp, rc.textR, rc.textG, rc.textB)
        y += rc.dp(54f) + rc.dp(12f)

        rc.text(item.title(), pad, y + rc.dp(24f), titleSize, rc.textR, rc.textG, rc.textB)
        y += rc.dp(40f)
        val seriesDictTerms = ReadingLayer.seriesDictTerms(item.id)
        val meta = buildString {
            // Until loading finishes, the counts come from the item's own fields; after that they
            // are counted from the loaded seasons. For example, one loaded season with 8 episodes
            // reads "8 episodes · 1 season".
            val epCount = if (loaded) seasons.sumOf { it.episodes.size } else item.episodeCount
            val snCount = if (loaded) seasons.size else item.seasonCount
            append("$epCount episodes  ·  $snCount season${if (snCount == 1) "" else "s"}")
            append("  ·  ${if (Library.isIptv(item.id)) "IPTV" else "local"}")
            if (seriesDictTerms > 0) append("  ·  dictionary: $seriesDictTerms terms")
        }
        rc.text(meta, pad, y + rc.dp(12f), valueSize, rc.dimR, rc.dimG, rc.dimB)
        y += rc.dp(24f) + sectionGap

        if (!loaded) {
            rc.text("Loading…", pad, y + rc.dp(24f), labelSize, rc.dimR, rc.dimG, rc.dimB)
            // `y` was shifted by minus `scrollY`, so adding it back gives the absolute content
            // height, with room for one row of message.
            app.contentHeight = y + rowH + app.scrollY + pad
            return
        }
        error?.let {
            rc.text(it, pad, y + rc.dp(24f), labelSize, 0.9f, 0.3f, 0.3f)
            app.contentHeight = y + rowH + app.scrollY + pad
            return
        }
        // Focus is reset once, when episode rows first exist, so the row marked initial can take
        // focus.
        if (!focusSeeded && seasons.isNotEmpty()) { focusSeeded = true; app.focusManager.reset() }

        if (seasons.isEmpty()) rc.text("No episodes listed.", pad, y + rc.dp(24f), labelSize, rc.dimR, rc.dimG, rc.dimB)

        var first = true
        for (season in seasons) {
            // A header is skipped only for a lone season numbered 1. Season 0 is labelled
            // "Specials".
            if (seasons.size > 1 || season.season != 1) {
                val header = if (season.season == 0) "Specials" else "Season ${season.season}"
                rc.text(header, pad, y + rc.dp(20f), labelSize, rc.dimR, rc.dimG, rc.dimB)
                y += rc.dp(32f)
            }
            for (ep in season.episodes) {
                val code = "%02d".format(ep.episode)
                val title = ep.titleEn.ifEmpty { ep.filename }
                val label = "$code  $title"
                val langs = ep.subtitles.joinToString(" ") { it.language }
                val resume = if (ep.watchDurationMs > 0)
                    (100 * ep.watchProgressMs / ep.watchDurationMs).coerceIn(0, 100).toString() + "%" else ""
                val value = listOf(langs, resume).filter { it.isNotEmpty() }.joinToString("  ·  ")
                // Only the very first episode across all seasons is passed `initial = true`.
                y = drawRow(rc, y, "ep_${ep.hash}", label, value, initial = first) {
                    app.navigate(App.Nav.Player(item, ep))
                }
                first = false
            }
            y += sectionGap
        }
        app.contentHeight = y + app.scrollY + pad
    }

    private fun drawRow(rc: RC, y: Float, id: String, label: String, value: String,
                        initial: Boolean = false, action: (() -> Unit)? = null): Float {
        var cy = y
        // The focus box reaches 8dp past the content on each side, so it is 16dp wider than
        // `contentW`.
        val rx = pad - rc.dp(8f)
        val rw = contentW + rc.dp(16f)
        if (rc.focusable(id, rx, cy, rw, rowH, initial = initial, ring = false) { action?.invoke() }) {
            // On e-ink the tint stays at 0.15. Otherwise a sine makes it pulse between 0.10 and
            // 0.20.
            val alpha = if (rc.eink) 0.15f else (0.15f + sin(animTime * 4f) * 0.05f)
            rc.solid(rx, cy, rw, rowH, rc.accentR, rc.accentG, rc.accentB, alpha)
            rc.border(rx, cy, rw, rowH, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        // The label's width budget leaves room for the right-aligned value text plus a 24dp gap.
        val maxLabel = contentW - (if (value.isNotEmpty()) rc.measureText(value, valueSize) + rc.dp(24f) else 0f)
        var dl = label
        // Each pass drops two characters, trims and appends "…". After the first pass this removes
        // the old ellipsis plus one character. The loop stops at 4 characters, so a very narrow
        // row can still overflow.
        while (dl.length > 4 && rc.measureText(dl, labelSize) > maxLabel) dl = dl.dropLast(2).trimEnd() + "…"
        rc.text(dl, pad, cy + rc.dp(24f), labelSize, rc.textR, rc.textG, rc.textB)
        if (value.isNotEmpty()) {
            val vw = rc.measureText(value, valueSize)
            rc.text(value, rc.w - pad - vw, cy + rc.dp(24f), valueSize, rc.dimR, rc.dimG, rc.dimB)
        }
        cy += rowH
        // A 1dp divider at 20% opacity is drawn along the row's bottom edge.
        rc.solid(pad, cy - rc.dp(1f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.2f)
        return cy
    }

    /**
     * Scroll is reset on exit as well as in `init`.
     */
    override fun cleanup(app: App) { app.scrollY = 0f }
}
