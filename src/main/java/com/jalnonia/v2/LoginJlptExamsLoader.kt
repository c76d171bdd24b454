package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.OrosApi

// Loads the JLPT exam list into the app; an empty list on failure.
internal class LoginJlptExamsLoader(
    private val activity: MainActivity,
    private val api: OrosApi,
) : () -> Unit {
    override fun invoke() {
        // A null result and a failed fetch both end up as an empty list.
        activity.app.jlptExams = try {
            api.fetchJlptExams() ?: emptyList()
        } catch (e: Exception) {
            Diag.report("jlpt:exams", e)
            emptyList()
        }
        // Revision is bumped even on failure, so observers refresh either way.
        activity.app.libraryRevision++
    }
}
