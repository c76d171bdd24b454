/*
 * Runs a one-off check of the AnkiDroid content API on a background thread and shows its log on
 * screen. The thread checks availability and permission, lists models and decks, searches a few
 * fixed words for duplicate notes and queries the cards of each hit, appending every result
 * through log. draw reads the same list from the render thread. A failed check ends the run early,
 * and the lines written so far stay on screen.
 */
package com.jalnonia.v2

import android.net.Uri
import android.util.Log
import com.ichi2.anki.api.AddContentApi
import com.jalnonia.AnkiHelper
import java.util.Collections
import kotlin.concurrent.thread

class AnkiTestState : GameState {
    @Volatile
    private var lines: MutableList<String> = Collections.synchronizedList(ArrayList())
    private var done = false

    override fun init(app: App) {
        // init returns at once while the provider queries run on this thread, and lines fill in as
        // the run goes.
        thread { runTests(app) }
    }

    private fun log(msg: String) {
        Log.d("AnkiTest", msg)
        lines.add(msg)
    }

    private fun runTests(app: App) {
        log("=== AnkiDroid API Test ===")
        val helper = AnkiHelper(app.context)
        if (!helper.isAvailable()) { log("FAIL: AnkiDroid not installed"); done = true; return }
        if (!helper.hasPermission()) { log("FAIL: no permission"); done = true; return }
        log("OK: AnkiDroid available + permission granted")

        val api = AddContentApi(app.context)

        // 1. Models
        val models = api.getModelList(1)
        if (models == null) { log("FAIL: getModelList returned null"); done = true; return }
        log("Models (${models.size}):")
        models.forEach { (id, name) ->
            log("  $id → $name")
            // Each model is wrapped on its own, so an exception for one model's fields is logged
            // and the loop moves on to the next model.
            try {
                val fields = api.getFieldList(id)
                if (fields != null) log("    fields: ${fields.toList()}")
            } catch (e: Exception) { log("    fields: ERROR $e") }
        }

        // 2. Find Oros Sentences model
        val orosModelId = models.entries.firstOrNull { it.value == "Oros Sentences" }?.key
        if (orosModelId == null) { log("FAIL: model 'Oros Sentences' not found"); done = true; return }
        log("OK: model 'Oros Sentences' id=$orosModelId")

        // 3. Decks
        val decks = api.getDeckList()
        if (decks == null) { log("FAIL: getDeckList returned null"); done = true; return }
        log("Decks (${decks.size}):")
        decks.forEach { (id, name) -> log("  $id → $name") }

        val deckName = app.ankiDeckName
        val deckId = decks.entries.firstOrNull { it.value == deckName }?.key
        // A missing target deck is only logged. Unlike a missing model, it does not stop the run,
        // and nothing below uses deckId.
        log("Target deck: '$deckName' → id=${deckId ?: "NOT FOUND"}")

        // 4. Search for test words
        val searchWords = listOf("飲む", "見切れる", "暗やみ", "食べる", "NONEXISTENT_WORD_12345")
        val contentResolver = app.context.contentResolver

        for (word in searchWords) {
            log("--- Search: '$word' ---")
            val dupes = api.findDuplicateNotes(orosModelId, word)
            // Null and empty results are logged separately, and both skip to the next word.
            if (dupes == null) { log("  findDuplicateNotes returned null"); continue }
            if (dupes.isEmpty()) { log("  no dupes found"); continue }
            log("  ${dupes.size} dupe(s) found")
            for (d in dupes) {
                log("  note id=${d.id} key='${d.key}' tags=${d.tags}")
                log("  fields: ${d.fields?.toList()}")

                // Query cards for this note
                val cardsUri = Uri.parse("content://com.ichi2.anki.flashcards/notes/${d.id}/cards")
                try {
                    val cursor = contentResolver.query(cardsUri, null, null, null, null)
                    // This continue skips to the next duplicate note, not to the next word.
                    if (cursor == null) { log("  cards cursor: null"); continue }
                    log("  cards: ${cursor.count} rows, columns=${cursor.columnNames.toList()}")
                    while (cursor.moveToNext()) {
                        val row = mutableMapOf<String, String>()
                        for (i in 0 until cursor.columnCount) {
                            val col = cursor.getColumnName(i)
                            // A SQL NULL is shown as "null". A column that can't be read as a
                            // string is shown as "?" instead of aborting the row.
                            val value = try { cursor.getString(i) ?: "null" } catch (e: Exception) { "?" }
                            row[col] = value
                        }
                        log("  card: $row")
                    }
                    cursor.close()
                } catch (e: Exception) { log("  cards query error: ${e.message}") }
            }
        }

        log("=== Test Complete ===")
        done = true
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        for (a in actions) if (a == Action.BACK) app.goBack()
    }

    override fun draw(app: App, rc: RC) {
        rc.bg()
        val ts = rc.sp(12)
        var y = rc.dp(24f)
        // Only the newest 30 lines are shown, 16dp apart from 24dp, so the last one sits at 24 +
        // 29 × 16 = 488dp.
        // Copied under the list's lock, since the test thread appends while this draws.
        for (line in synchronized(lines) { lines.takeLast(30) }) {
            rc.text(line, rc.dp(16f), y, ts, 0.8f, 0.8f, 0.8f)
            y += rc.dp(16f)
        }
    }

    override fun cleanup(app: App) {}
}
