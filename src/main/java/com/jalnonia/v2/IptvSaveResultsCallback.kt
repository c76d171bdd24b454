/*
 * Handles the ordered scan results after an IPTV save.
 */
package com.jalnonia.v2

import com.jalnonia.Lang
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.LibraryScanner

internal class IptvSaveResultsCallback(
    private val owner: AddContentState,
    private val db: LibraryDb,
) : (List<LibraryScanner.State>) -> Unit {
    override operator fun invoke(results: List<LibraryScanner.State>) {
        with(owner) {
            // The first Failed result stops here through failBack. Later results are not examined.
            results.firstNotNullOfOrNull { it as? LibraryScanner.State.Failed }?.let { failBack(it.reason); return }
            doneTitle = "IPTV"
            // The done line shows the stored movie and series title counts read back from the
            // database.
            doneLine = "${Lang.s("movies")}: ${db.iptvTitles("iptv|movies").size}" +
                "  ·  ${Lang.s("series")}: ${db.iptvTitles("iptv|series").size}"
            doneIsError = false
            replaceTop(AddContentState.Step.DONE)
        }
    }
}
