/*
 * Runs on the reader-mine thread and adds the prepared card to the configured Anki deck. It writes
 * the reader's mineState and mineMsg, which the card's mine button reads.
 */
package com.jalnonia.v2

import com.jalnonia.AnkiHelper
import com.jalnonia.Diag

internal class ReaderStateMine(private val app: App, private val data: AnkiHelper.CardData, private val state: ReaderState, private val card: DictCard.Entry) : () -> Unit {
    override fun invoke() {
        try {
            // Success and Duplicate both end in state 2 with "A". Any other result or an exception
            // ends in state 3 with "!" and a reported toast.
            when (val result = app.anki.addCard(data, app.ankiDeckName)) {
                is AnkiHelper.Result.Success -> { state.mineState = 2; state.mineMsg = "A"; Diag.toast("Card added: ${card.term}") }
                is AnkiHelper.Result.Duplicate -> { state.mineState = 2; state.mineMsg = "A"; Diag.toast("Already in Anki: ${card.term}") }
                else -> { state.mineState = 3; state.mineMsg = "!"; Diag.report("anki:mine", null, "reader result=$result", toast = "Anki card failed: $result") }
            }
        } catch (e: Exception) { state.mineState = 3; state.mineMsg = "!"; Diag.report("anki:mine", e, toast = "Anki card failed: ${e.javaClass.simpleName}") }
    }
}
