/*
 * Applies a finished library scan to the add-content state. A Done result fills the done title,
 * line and error flag and moves the top step to DONE, while any other result goes to failBack.
 */
package com.jalnonia.v2

import com.jalnonia.Lang
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.LibraryScanner

internal class AddChosenDoneCallback(
    private val owner: AddContentState,
    private val chosen: AddContentState.Chosen,
    private val kind: LibraryDb.Kind,
) : (LibraryScanner.State) -> Unit {
    override operator fun invoke(st: LibraryScanner.State) {
        with(owner) {
            // scanningId is cleared before the result is inspected, so the tracked scan ends for
            // every outcome, failure included.
            scanningId = null
            when (st) {
                is LibraryScanner.State.Done -> {
                    // When replacing, the title is the chosen label and the line has no label
                    // prefix. A new addition is titled "added" and its line starts with "label: ".
                    doneTitle = if (replacing != null) chosen.label else Lang.s("added")
                    doneLine =
                        (if (replacing == null) "${chosen.label}: " else "") + when (kind) {
                            LibraryDb.Kind.BOOKS -> String.format(Lang.s("found_books"), st.books)
                            LibraryDb.Kind.MOVIES -> String.format(Lang.s("found_films"), st.series)
                            LibraryDb.Kind.SERIES -> String.format(Lang.s("found_series"), st.series, st.episodes)
                        }
                    doneIsError = false
                    replaceTop(AddContentState.Step.DONE)
                }
                is LibraryScanner.State.Failed -> failBack(st.reason)
                else -> failBack("")
            }
        }
    }
}
