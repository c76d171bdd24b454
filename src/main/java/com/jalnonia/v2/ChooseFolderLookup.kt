/*
 * Inspects a chosen folder to guess which library kind it holds. It scans the same walked file
 * list for series, movies and books, then records their counts and the guessed kind in
 * owner.found. Any exception sets lookFailed instead.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.local.BookScanner
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.MovieScanner
import com.jalnonia.local.NameParser
import com.jalnonia.local.SeriesScanner

internal class ChooseFolderLookup(
    private val chosen: AddContentState.Chosen,
    private val owner: AddContentState,
) : () -> Unit {
    override operator fun invoke() {
        with(owner) {
            try {
                val files = chosen.fs().walk(3)
                // Shows with no parsed episodes are dropped, so they add nothing to the SERIES
                // test or the episode total.
                val tvShows = SeriesScanner.scan(files).filter { it.episodes.isNotEmpty() }
                val movies = MovieScanner.scan(files)
                val books = BookScanner.scan(files)
                val videos = files.filter { !it.isDirectory && NameParser.VIDEO_EXT.contains(NameParser.extension(it.path)) }
                val episodic = videos.count { NameParser.parseEpisode(it.path.substringAfterLast('/')) != null }
                // The checks run in order. BOOKS applies only when there are no video files.
                // SERIES needs at least half the videos to parse as episodes, e.g. 5 of 10 gives
                // 10 >= 10. Otherwise MOVIES applies if any were found, and SERIES is the
                // fallback.
                val kind = when {
                    books.isNotEmpty() && videos.isEmpty() -> LibraryDb.Kind.BOOKS
                    tvShows.isNotEmpty() && episodic * 2 >= videos.size -> LibraryDb.Kind.SERIES
                    movies.isNotEmpty() -> LibraryDb.Kind.MOVIES
                    else -> LibraryDb.Kind.SERIES
                }
                found = AddContentState.Found(
                    tvShows.size, tvShows.sumOf { it.episodes.size }, movies.size, books.size, kind
                )
            } catch (e: Exception) {
                Diag.report("add:look", e, chosen.label)
                lookFailed = true
            }
            // rev is bumped after success and failure alike.
            rev++
        }
    }
}
