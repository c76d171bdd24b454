/*
 * Loads a movie's page on a background thread started by init, then hands off to the next screen
 * once update sees the result. Library items are read from Library and the IptvCovers cache. Other
 * items fetch the page header and season 1 from the api at the same time. The loader stores a
 * MoviePage in page and then sets ready. Each update call checks that flag and replaces this state
 * with playback or the movie page. init sets app.loading and cleanup clears it.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.OrosApi
import com.jalnonia.local.IptvCovers
import com.jalnonia.local.Library

import kotlin.concurrent.thread

import org.json.JSONObject

class MovieLoadingState(
    private val item: OrosApi.LibraryItem,
    private val autoplay: Boolean = false,
    private val fromStart: Boolean = false
) : GameState {

    /**
     * Written by the loader thread and read by update. page is assigned before ready is set, so
     * when update sees ready as true it also sees the finished page.
     */
    @Volatile private var page: MoviePage? = null
    @Volatile private var ready = false

    override fun init(app: App) {
        app.loading = true
        // If this throws, the failure is reported and ready never becomes true, so the screen
        // stays on loading until Back is pressed.
        thread {
            try { load(app) } catch (e: Exception) {
                Diag.report("movie:load", e, toast = "Couldn't load movie")
            }
        }
    }

    private fun loadLocal(app: App) {
        val d = app.density
        if (Library.isIptv(item.id)) {
            // A failure here is reported, and loading goes on with whatever Library already holds.
            try { Library.ensureIptvDetails(item.id) } catch (e: Exception) {
                Diag.report("movie:iptv-details", e, item.id)
            }
        }
        val film = try { Library.season(item.id, 1).episodes.firstOrNull() } catch (e: Exception) {
            Diag.report("movie:local-season", e, item.id)
            null
        }
        val lm = Library.movieMeta(item.id)
        // Prefer the wide banner as cover; the cover image then serves as poster.
        val banner: Bitmap? = if (lm != null) IptvCovers.cached("${item.id}-banner") else null
        val cover: Bitmap? = banner ?: if (lm != null) IptvCovers.cached(item.id) else null
        val poster: Bitmap? = if (banner != null) IptvCovers.cached(item.id) else null
        if (lm != null) IptvCovers.prefetch("${item.id}-banner", lm.backdrop)
        val synop = if (lm != null) {
            // For Japanese, an empty Japanese synopsis falls back to English. An empty or null
            // result falls back to item.synopsis().
            val text = if (Lang.current == "ja") lm.synopsisJa.ifEmpty { lm.synopsisEn } else lm.synopsisEn
            text?.takeIf { it.isNotEmpty() } ?: item.synopsis()
        } else item.synopsis()
        page = MoviePage(
            item = if (lm != null && lm.titleJa.isNotEmpty()) item.copy(titleJa = lm.titleJa) else item,
            title = item.title(), synopsis = synop,
            film = film, coverBmp = cover, posterBmp = poster,
            titleSize = 28f * d, bodySize = 14f * d, btnSize = 16f * d, density = d
        )
        ready = true
    }

    private fun load(app: App) {
        if (Library.isLocal(item.id)) { loadLocal(app); return }
        // With no api, this returns without setting ready.
        val api = app.api ?: return
        val d = app.density
        val lang = Lang.current

        // Fetch the page header and season 1 in parallel
        var header: OrosApi.PageHeader? = null
        var seasonData: OrosApi.SeasonData? = null

        val t1 = Thread { header = api.fetchPageHeader(item.id, 1) }
        t1.start()
        val t2 = Thread { seasonData = api.fetchSeason(item.id, 1) }
        t2.start()
        // Both joins must finish before header and seasonData are read, or they could still be
        // null.
        t1.join(); t2.join()

        val h = header ?: return
        val meta = JSONObject(h.metadataJson)

        val locales = meta.optJSONObject("locales")
        // Uses the current language's locale title. It falls back to titleEn when that entry is
        // missing or its title is empty.
        val title = if (locales != null) {
            val locEntry = locales.optJSONObject(lang)
            locEntry?.optString("title", "")?.ifEmpty { meta.optString("titleEn", "") }
                ?: meta.optString("titleEn", "")
        } else meta.optString("titleEn", "")

        var synopsis = ""
        // Any other language uses the English synopsis. A missing entry leaves the synopsis empty.
        val synopsisKey = when (lang) { "en" -> "en"; "fr" -> "fr"; "ja" -> "ja"; else -> "en" }
        locales?.optJSONObject(synopsisKey)?.optString("synopsis", "")?.let { synopsis = it }

        // Decode JPEG bytes → Bitmaps (banner as cover when present, else the cover image)
        val coverJpeg = h.bannerJpeg
        val posterJpeg = h.coverJpeg
        var coverBmp: Bitmap? = null; var posterBmp: Bitmap? = null
        // The banner counts only when bannerW > 0. Without it, the cover bytes become the cover
        // and posterBmp stays null.
        if (coverJpeg != null && h.bannerW > 0) coverBmp = BitmapFactory.decodeByteArray(coverJpeg, 0, coverJpeg.size)
        if (coverBmp == null && posterJpeg != null) coverBmp = BitmapFactory.decodeByteArray(posterJpeg, 0, posterJpeg.size)
        if (coverJpeg != null && h.bannerW > 0 && posterJpeg != null) posterBmp = BitmapFactory.decodeByteArray(posterJpeg, 0, posterJpeg.size)

        // The film is the first episode of season 1
        val film = seasonData?.episodes?.firstOrNull()

        page = MoviePage(item, title, synopsis, film, coverBmp, posterBmp,
            titleSize = 28f*d, bodySize = 14f*d, btnSize = 16f*d, density = d)
        ready = true
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        if (ready) {
            // Cleared first so the hand-off happens only once.
            ready = false
            val p = page
            if (p != null) {
                val film = p.film
                if (autoplay && film != null) {
                    // Autoplay goes straight to fullscreen playback, skipping the movie page.
                    app.replace(Screen.PLAYER, PlayerLoadingState(item, film, fromStart))
                } else {
                    app.replace(Screen.MOVIE, MovieDisplayState(p))
                }
            }
        }
        // Back is honoured on every frame, even while the load is still running.
        for (a in actions) if (a == Action.BACK) app.goBack()
    }

    override fun draw(app: App, rc: RC) { rc.bg() }

    override fun cleanup(app: App) { app.loading = false }
}
