package com.jalnonia.v2

import android.content.Context
import com.jalnonia.Diag
import com.jalnonia.ReadingLayer
import kotlin.concurrent.thread
import kotlin.math.sin
import org.json.JSONObject

/** A server series page: cover, title, synopsis, the season choice and this season's episodes. */
class SeriesDisplayState(private val page: SeriesDisplayPage) : GameState {
    private val item = page.item
    private var animTime = 0f

    private fun coverKey() = "series_${item.id}"
    private fun thumbKey(i: Int) = "thumb_${item.id}_${page.currentSeason}_$i"
    // This season's playable episodes, fetched again whenever the page is on top, for their progress.
    @Volatile private var fullEpisodes = page.fullEpisodes

    override fun init(app: App) {
        app.scrollY = 0f
        app.api?.let { api -> thread(name = "series-progress") { api.fetchSeason(item.id, page.currentSeason)?.let { fullEpisodes = it.episodes } } }
        // Covers and thumbnails go through the cover cache, which uploads them on the GL thread. It
        // keeps a bounded number, so each init hands over those it has dropped since.
        val cache = app.coverCache
        if (!cache.resident(coverKey())) (page.cover ?: page.banner)?.let { cache.uploadFromBitmap(coverKey(), it) }
        for (i in page.episodes.indices) {
            if (!cache.resident(thumbKey(i))) page.thumb(i)?.let { cache.uploadFromBitmap(thumbKey(i), it) }
        }
    }

    /** Remembers the season for this series (read by SeriesLoadingState) and loads it. */
    private fun chooseSeason(app: App, season: Int) {
        if (season == page.currentSeason) return
        try {
            val p = app.context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
            val sel = JSONObject(p.getString("season_sel", "{}") ?: "{}")
            sel.put(item.id, season)
            p.edit().putString("season_sel", sel.toString()).apply()
        } catch (e: Exception) { Diag.report("prefs:season", e) }
        app.replace(Screen.SERIES, SeriesLoadingState(item))
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        for (a in actions) if (a == Action.BACK) { app.goBack(); break }
    }

    override fun draw(app: App, rc: RC) {
        animTime += 0.016f
        rc.bg()
        val pad = rc.dp(24f)
        val contentW = rc.w - pad * 2
        var y = pad - app.scrollY

        val backLabel = "←"
        val backSp = rc.sp(20)
        val backW = rc.measureText(backLabel, backSp) + rc.dp(24f)
        if (rc.focusable("back", pad, y, backW, rc.dp(54f), ring = false) { app.goBack() }) {
            rc.border(pad, y, backW, rc.dp(54f), rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        rc.text(backLabel, pad + rc.dp(12f), y + rc.dp(36f), backSp, rc.textR, rc.textG, rc.textB)
        y += rc.dp(66f)

        // Cover (or banner) on the left, title and facts beside it.
        val coverH = rc.dp(180f)
        val coverW = coverH * 2f / 3f
        val hasCover = rc.cover(coverKey(), pad, y, coverW, coverH)
        val tx = if (hasCover) pad + coverW + rc.dp(16f) else pad
        rc.text(page.title, tx, y + page.h1, page.h1.toInt(), rc.textR, rc.textG, rc.textB)
        val terms = ReadingLayer.seriesDictTerms(item.id)
        val facts = buildString {
            append("${page.episodeCount} episodes")
            if (page.seasonCount > 1) append("  ·  ${page.seasonCount} seasons")
            if (terms > 0) append("  ·  dictionary: $terms terms")
        }
        rc.text(facts, tx, y + page.h1 + rc.dp(28f), page.metaH.toInt().coerceAtLeast(1), rc.dimR, rc.dimG, rc.dimB)
        var sy = y + page.h1 + rc.dp(56f)
        for (line in wrap(rc, page.synopsis, rc.w - pad - tx, page.bodyH.toInt().coerceAtLeast(1)).take(6)) {
            rc.text(line, tx, sy, page.bodyH.toInt().coerceAtLeast(1), rc.textR, rc.textG, rc.textB)
            sy += page.bodyH * 1.5f
        }
        y = maxOf(y + coverH, sy) + rc.dp(16f)

        // Season choice: one chip a season, the current one filled.
        if (page.seasons.size > 1) {
            var x = pad
            val chipH = rc.dp(44f); val chipSp = page.labelH.toInt().coerceAtLeast(1)
            for (s in page.seasons) {
                val label = s.label.ifEmpty { if (s.season == 0) "Specials" else "Season ${s.season}" }
                val w = rc.measureText(label, chipSp) + rc.dp(24f)
                if (x + w > rc.w - pad && x > pad) { x = pad; y += chipH + rc.dp(8f) }
                val current = s.season == page.currentSeason
                val f = rc.focusable("season_${s.season}", x, y, w, chipH, ring = false) { chooseSeason(app, s.season) }
                rc.solid(x, y, w, chipH, if (current) rc.accentR else rc.panelR, if (current) rc.accentG else rc.panelG,
                    if (current) rc.accentB else rc.panelB, if (current) 0.35f else 1f)
                if (f) rc.border(x, y, w, chipH, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
                rc.text(label, x + rc.dp(12f), y + chipH * 0.65f, chipSp, rc.textR, rc.textG, rc.textB)
                x += w + rc.dp(8f)
            }
            y += chipH + rc.dp(16f)
        }

        // Episodes of this season, each opening the player.
        val rowH = rc.dp(72f)
        val thumbH = rowH - rc.dp(12f)
        val thumbW = if (page.thumbH > 0) thumbH * page.thumbW / page.thumbH else thumbH * 16f / 9f
        val labelSp = page.labelH.toInt().coerceAtLeast(1); val smallSp = page.smallH.toInt().coerceAtLeast(1)
        page.episodes.forEachIndexed { i, ep ->
            val playable = fullEpisodes.firstOrNull { it.episode == ep.episode }
            val rx = pad - rc.dp(8f); val rw = contentW + rc.dp(16f)
            val f = rc.focusable("ep_${ep.episode}", rx, y, rw, rowH, initial = i == 0, ring = false) {
                if (playable != null) app.navigate(App.Nav.Player(item, playable))
            }
            if (f) {
                val alpha = if (rc.eink) 0.15f else (0.15f + sin(animTime * 4f) * 0.05f)
                rc.solid(rx, y, rw, rowH, rc.accentR, rc.accentG, rc.accentB, alpha)
                rc.border(rx, y, rw, rowH, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
            }
            val hasThumb = rc.cover(thumbKey(i), pad, y + rc.dp(6f), thumbW, thumbH)
            val lx = if (hasThumb) pad + thumbW + rc.dp(12f) else pad
            rc.textClipped("%02d  %s".format(ep.episode, ep.title), lx, y + rc.dp(28f), labelSp, rc.w - pad - lx,
                rc.textR, rc.textG, rc.textB)
            val mins = ep.durationSec / 60
            val progress = playable?.let { if (it.watchDurationMs > 0) "${(100 * it.watchProgressMs / it.watchDurationMs).coerceIn(0, 100)}%" else "" } ?: ""
            val sub = listOf(if (mins > 0) "$mins min" else "", ep.airDate, progress).filter { it.isNotEmpty() }.joinToString("  ·  ")
            rc.text(sub, lx, y + rc.dp(54f), smallSp, rc.dimR, rc.dimG, rc.dimB)
            y += rowH
        }
        app.contentHeight = y + app.scrollY + pad
    }

    /** Lines within [maxW], broken as the book page breaks them. */
    private fun wrap(rc: RC, text: String, maxW: Float, size: Int): List<String> =
        RichText.layout(rc, RichText.Parsed(text, emptyList()), size, maxW).map { text.substring(it.start, it.end) }

    override fun cleanup(app: App) { app.scrollY = 0f }
}
