package com.jalnonia.v2

import com.jalnonia.AnkiHelper
import com.jalnonia.Diag

/** Background check whether the term is already in the Anki deck:
 * 3 when found (with its note id), 2 when missing, unavailable or failed. */
internal class DictPopupCheck(
  private val anki: AnkiHelper,
  private val state: PlayerState,
  private val term: String,
  private val deckName: String,
) : () -> Unit {
  override fun invoke() {
    try {
      // Anki being unavailable is reported as 2, the same as a miss.
      if (!anki.isAvailable()) { state.ankiCheckResult = 2; return }
      val note = anki.findInDeck(term, deckName)
      if (note != null) {
        state.ankiFoundNoteId = note.noteId
        state.ankiCheckResult = 3
      } else {
        state.ankiCheckResult = 2
      }
    } catch (e: Exception) {
      // Failures are logged and treated as not found instead of rethrown.
      Diag.report("anki:check", e)
      state.ankiCheckResult = 2
    }
  }
}
