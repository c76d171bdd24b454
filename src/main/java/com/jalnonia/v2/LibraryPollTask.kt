/*
 * Fetches the library on each call, flushes pending offline progress, and only for a non-empty
 * list replaces the app library and refreshes covers and continue data.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Offline
import com.jalnonia.OrosApi

internal class LibraryPollTask(
    private val api: OrosApi,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        try {
            val items = api.fetchLibrary()
            // The server answers again: progress kept while it couldn't be reached goes out.
            Offline.flushPending(api)
            if (items.isNotEmpty()) {
                activity.app.library = items
                activity.app.refreshCovers(api)
                activity.app.refreshContinue(api)
            }
        } catch (e: Exception) {
            // A failure anywhere, including the flush, is reported and leaves the library
            // untouched.
            Diag.report("library:poll", e)
        }
    }
}
