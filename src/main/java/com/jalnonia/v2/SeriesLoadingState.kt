package com.jalnonia.v2

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.OrosApi
import com.jalnonia.OrosLog
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Fetches a series page on a background thread, then hands off to
 * SeriesDisplayState (or straight to the player when an episode was requested).
 */
class SeriesLoadingState(
    private val item: OrosApi.LibraryItem,
    private val playEpisode: Int = 0,
    private val fromStart: Boolean = false,
) : GameState {
    /**
     * Written before ready is set; as both are volatile, seeing ready true in update means this
     * page is visible.
     */
    @Volatile private var page: SeriesDisplayPage? = null
    @Volatile private var ready = false
    @Volatile var lines: MutableList<String> = mutableListOf("loading...")

    override fun init(app: App) {
        app.loading = true
        // Loading runs off the UI thread. A failure only appends to lines, so ready stays false
        // and the screen stays here until BACK.
        thread { try { loadPage(app) } catch (e: Exception) {
            android.util.Log.e("SeriesLoading", "Load failed: ${e.message}")
            lines.add("FAILED: ${e.message}")
        } }
    }

    private fun loadPage(app: App) {
        // With no api, nothing is loaded and ready is never set.
        val api = app.api ?: return
        val dp = app.density
        val lng = Lang.current

        val t0 = System.currentTimeMillis()
        fun ms() = System.currentTimeMillis() - t0

        // Header, season episodes, thumb atlas and hero blob are fetched in parallel.
        var h: OrosApi.PageHeader? = null
        var season: OrosApi.SeasonData? = null
        var thumbs: ByteArray? = null
        var hero: OrosApi.HeroBlob? = null

        lines.add("header...")
        val tH = Thread { h = api.fetchPageHeader(item.id, 1) }; tH.start()
        val tE = Thread { season = api.fetchSeason(item.id, 1) }; tE.start()
        val tP = Thread { thumbs = api.fetchPageAtlas(item.id, 1) }; tP.start()
        val tHero = Thread { hero = api.fetchHeroBlob(item.id) }; tHero.start()
        // Each join makes that thread's write to h, season, thumbs or hero visible here.
        tH.join(); lines.add("header ${ms()}ms")
        tE.join(); lines.add("season ${ms()}ms")
        tP.join()
        tHero.join()
        lines.add("net done ${ms()}ms")

        // If the saved season selection isn't season 1, re-fetch header,
        // episodes and thumbs for that season.
        // Empty when the hero fetch returned null.
        val availSeasons = hero?.seasons?.map { it.season } ?: emptyList()
        var curSeason = 0
        try {
            val p = app.context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
            curSeason = org.json.JSONObject(p.getString("season_sel", "{}") ?: "{}").optInt(item.id, 0)
        } catch (e: Exception) { Diag.report("prefs:season", e) }
        // The saved season is kept only if positive and offered by hero. Otherwise the lowest
        // available season is used, or 1 when none are listed. Saved 3 with [2, 4] gives 2.
        if (curSeason <= 0 || curSeason !in availSeasons) {
            curSeason = availSeasons.minOrNull() ?: 1
        }
        // Season 1 is already loaded above. Any other season overwrites h, season and thumbs, but
        // hero is reused.
        if (curSeason != 1) {
            val t = curSeason
            val t1 = Thread { h = api.fetchPageHeader(item.id, t) }; t1.start()
            val t2 = Thread { season = api.fetchSeason(item.id, t) }; t2.start()
            val t3 = Thread { thumbs = api.fetchPageAtlas(item.id, t) }; t3.start()
            t1.join(); t2.join(); t3.join()
            lines.add("season $curSeason ${ms()}ms")
        }
        // Without a header no page is built and ready stays false.
        val header = h ?: return

        val meta = org.json.JSONObject(header.metadataJson)
        val locales = meta.optJSONObject("locales")
        // getJSONArray throws when "episodes" is absent; init catches it and adds a FAILED line.
        val eps = meta.getJSONArray("episodes")

        // Locale-aware title and synopsis, falling back to English.
        val title = (locales?.optJSONObject(lng)?.optString("title", ""))
            ?.ifEmpty { meta.optString("titleEn", "") }
            ?: meta.optString("titleEn", "")
        // Synopses exist only for ja, fr and en, so other languages get the English synopsis even
        // when the title is localized.
        val synLang = when (lng) { "ja" -> "ja"; "fr" -> "fr"; else -> "en" }
        val syn = locales?.optJSONObject(synLang)?.optString("synopsis", "") ?: ""

        val epList = mutableListOf<SeriesDisplayPage.Episode>()
        for (i in 0 until eps.length()) {
            val ep = eps.getJSONObject(i)
            val epLocales = ep.optJSONObject("locales")
            val epTitle = epLocales?.optJSONObject(lng)?.optString("title", "")
                ?.ifEmpty { ep.optString("titleEn", "") }
                ?: ep.optString("titleEn", "")
            epList.add(SeriesDisplayPage.Episode(
                ep.getInt("episode"), epTitle,
                ep.optInt("durationSec", 0), ep.optString("airDate", ""),
            ))
        }

        // With no episodeCount in the metadata, the number of parsed episodes is used.
        val episodeCount = meta.optInt("episodeCount", epList.size)

        // Full episode list; warn when it's missing although the page lists episodes.
        val fullEpisodes = season?.episodes ?: emptyList()
        if (fullEpisodes.isEmpty() && epList.isNotEmpty()) {
            Diag.toast("Episode list unavailable — check the connection")
        }

        // Prefer the cover; fall back to the banner when the cover is missing.
        val coverBmp = header.coverJpeg?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The banner is decoded only when bannerW is positive.
        val bannerBmp = if (header.bannerW > 0) header.bannerJpeg?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) } else null
        val cover = coverBmp ?: bannerBmp
        lines.add("decode ${ms()}ms")

        // Parse the episode-thumb atlas: u32 count + count × (u32 len + JPEG).
        val episodeBitmaps = parseAtlasPages(thumbs)
        lines.add("parse ${ms()}ms")

        page = SeriesDisplayPage(
            item, title, syn, episodeCount, epList, fullEpisodes,
            item.seasonCount, curSeason, hero?.seasons ?: emptyList(), cover,
            bannerBmp, header.bannerW, header.bannerH,
            episodeBitmaps, header.thumbW, header.thumbH, header.atlasCols, header.rowsPerPage,
            h1 = 28f * dp, bodyH = 13f * dp, labelH = 16f * dp, metaH = 10f * dp, smallH = 12f * dp,
            dp = dp,
        )
        // Set last so page is assigned first.
        ready = true
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        if (ready) {
            val p = page ?: return
            // Cleared before replacing the state so the handoff runs once.
            ready = false
            OrosLog.i("--- series load ---")
            for (l in lines) OrosLog.i(l)
            // When an episode was requested and is in this season's list,
            // continue straight into the player; otherwise show the series page.
            val ep = if (playEpisode > 0) p.fullEpisodes.firstOrNull { it.episode == playEpisode } else null
            if (ep != null) {
                app.replace(Screen.PLAYER, PlayerLoadingState(item, ep, fromStart))
            } else {
                app.replace(Screen.SERIES, SeriesDisplayState(p))
            }
        }
        // BACK is handled both while loading and on the handoff frame.
        for (a in actions) if (a == Action.BACK) app.goBack()
    }

    override fun draw(app: App, rc: RC) { rc.bg() }
    // Leaving this state always ends the loading indicator.
    override fun cleanup(app: App) { app.loading = false }
}
