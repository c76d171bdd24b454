package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.OrosApi

// Loads the news index into the app; null on failure.
internal class LoginNewsLoader(
    private val activity: MainActivity,
    private val api: OrosApi,
) : () -> Unit {
    override fun invoke() {
        // On failure newsIndex becomes null, and the revision is still bumped.
        activity.app.newsIndex = try {
            api.fetchNewsIndex()
        } catch (e: Exception) {
            Diag.report("news:index", e)
            null
        }
        activity.app.libraryRevision++
    }
}
