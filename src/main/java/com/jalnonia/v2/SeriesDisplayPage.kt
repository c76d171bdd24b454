package com.jalnonia.v2

import android.graphics.Bitmap

import com.jalnonia.OrosApi

/** A loaded series page (one season), handed from SeriesLoadingState to SeriesDisplayState. */
data class SeriesDisplayPage(
    val item: OrosApi.LibraryItem,
    val title: String,
    val synopsis: String,
    val episodeCount: Int,
    val episodes: List<Episode>,                 // this season's episodes as the page lists them
    val fullEpisodes: List<OrosApi.Episode>,     // the same episodes, playable
    val seasonCount: Int,
    val currentSeason: Int,
    val seasons: List<OrosApi.HeroSeason>,
    val cover: Bitmap?,
    val banner: Bitmap?,
    val bannerW: Int, val bannerH: Int,
    val episodeBitmaps: List<Bitmap>,            // thumbnail atlas pages
    val thumbW: Int, val thumbH: Int,
    val atlasCols: Int, val rowsPerPage: Int,
    val h1: Float, val bodyH: Float, val labelH: Float, val metaH: Float, val smallH: Float,
    val dp: Float,
) {
    data class Episode(val episode: Int, val title: String, val durationSec: Int, val airDate: String)

    /** Thumbnail of the i-th listed episode: cell i of the pages, atlasCols × rowsPerPage cells a page. */
    fun thumb(i: Int): Bitmap? {
        val perPage = atlasCols * rowsPerPage
        if (perPage <= 0 || thumbW <= 0 || thumbH <= 0) return null
        val pageBmp = episodeBitmaps.getOrNull(i / perPage) ?: return null
        val cell = i % perPage
        val x = (cell % atlasCols) * thumbW; val y = (cell / atlasCols) * thumbH
        if (x + thumbW > pageBmp.width || y + thumbH > pageBmp.height) return null
        return Bitmap.createBitmap(pageBmp, x, y, thumbW, thumbH)
    }
}
