/*
 * Performs one library refresh. It replaces the library only when the fetch returns items and
 * keeps the old server books if their fetch fails. It then rebuilds the cover store from the
 * server, pushes each stored cover into coverCache and hands off to refreshContinue. The finally
 * block clears refreshing on every exit, including an exception or an interrupted back-off.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.OrosApi
import com.jalnonia.local.Library

// Background refresh: optional IPTV sync, re-fetch library and books,
// reset the stored covers and re-upload them, then continue the refresh.
internal class RefreshLibrary(
        private val iptv: Boolean,
        private val app: App,
        private val api: OrosApi?
) : () -> Unit {
    override fun invoke() {
        try {
            if (iptv) {
                Library.refreshIptv()?.let { Diag.toast(it) }
            }
            // Bumped before the fetch, so the revision changes even when the fetch fails or
            // returns nothing.
            app.libraryRevision++
            api?.let {
                val fresh = try {
                    it.fetchLibrary(true)
                } catch (e: Exception) {
                    Diag.report("refresh:library", e)
                    emptyList()
                }
                // An empty result, whether from an error or from the server, leaves the current
                // library in place.
                if (fresh.isNotEmpty()) {
                    app.library = fresh
                    app.libraryRevision++
                }
                val freshBooks = try {
                    it.fetchBooks()
                } catch (e: Exception) {
                    Diag.report("refresh:books", e)
                    app.serverBooks
                }
                app.serverBooks = freshBooks
                val ids = app.library.map { lib -> lib.id }
                // Wipe stored covers and the miss list before refetching.
                app.coverStore.clear()
                app.coverMisses.clear()
                // Fetch covers, retrying up to three times while the result is empty.
                var served = 0
                var attempt = 1
                // Attempts 1 to 3 run. An empty first result sleeps 1 s and an empty second result
                // sleeps 2 s. An empty third result ends the loop with nothing saved, after 3 s of
                // waiting in total.
                while (attempt < 4) {
                    val fetched = try {
                        it.fetchLibraryCovers()
                    } catch (e: Exception) {
                        Diag.report("covers", e)
                        emptyMap()
                    }
                    if (fetched.isEmpty()) {
                        // Back off before the next attempt.
                        if (attempt < 3) try {
                            Thread.sleep(1000L * attempt)
                        } catch (e: InterruptedException) {
                            // An interrupt abandons the refresh without calling refreshContinue,
                            // and finally still clears refreshing.
                            return
                        }
                        attempt++
                        continue
                    }
                    fetched.forEach { (id, n) ->
                        if (ids.contains(id)) {
                            app.coverStore.save(id, n)
                            served++
                        }
                    }
                    break
                }
                var pushed = 0
                ids.forEach { id ->
                    app.coverStore.load(id, 320, 480)?.let { bmp ->
                        app.coverCache.uploadFromBitmap("cover_$id", bmp, true)
                        pushed++
                    }
                }
                Diag.crumb(
                        "covers",
                        "refresh: ${app.library.size} items, fetched $served, replaced $pushed"
                )
                app.refreshContinue(it)
            }
        } finally {
            app.refreshing = false
        }
    }
}
