// Stand-in for the AnkiDroid app's side of its API: an in-memory collection (decks, note types,
// notes with their cards, media files) behind a provider on AnkiDroid's authority, written for this
// project. Register it on "com.ichi2.anki.flashcards" (Robolectric.setupContentProvider) to have
// AnkiDroid "installed"; AddContentApi then reads and writes this collection, and the provider
// answers content://com.ichi2.anki.flashcards/notes/<id>/cards with each card's deck.
package com.ichi2.anki.api

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class AnkiDroidStandIn : ContentProvider() {

    class Model(val name: String, val fields: Array<String>, val cards: Array<String>, val qfmt: Array<String>,
                val afmt: Array<String>, val css: String, val did: Long?, val sortf: Int)
    class Note(val mid: Long, val fields: Array<String>, val tags: Set<String>)
    class Card(val noteId: Long, val ord: Int, val did: Long)

    private var nextId = 1_000L
    val decks = LinkedHashMap<Long, String>().apply { put(1L, "Default") }
    val models = LinkedHashMap<Long, Model>().apply {
        put(2L, Model("Basic", arrayOf("Front", "Back"), arrayOf("Card 1"), arrayOf("{{Front}}"),
            arrayOf("{{FrontSide}}<hr id=answer>{{Back}}"), "", null, 0))
    }
    val notes = LinkedHashMap<Long, Note>()
    val cards = ArrayList<Card>()
    /** Media by stored file name. */
    val media = LinkedHashMap<String, ByteArray>()

    @Synchronized fun addDeck(name: String): Long? {
        if (name.isBlank()) return null
        decks.entries.firstOrNull { it.value == name }?.let { return it.key }
        return (nextId++).also { decks[it] = name }
    }

    @Synchronized fun addModel(m: Model): Long = (nextId++).also { models[it] = m }

    @Synchronized fun addNote(mid: Long, did: Long, fields: Array<String>, tags: Set<String>): Long {
        val id = nextId++
        notes[id] = Note(mid, fields, tags)
        models.getValue(mid).cards.indices.forEach { cards.add(Card(id, it, did)) }
        return id
    }

    /** Stores [bytes] under [preferred], or under a numbered name when that one holds other data. */
    @Synchronized fun addMedia(preferred: String, bytes: ByteArray): String {
        val clean = preferred.replace(Regex("""[\\/:*?"<>|]"""), "_").ifEmpty { "media" }
        var name = clean; var n = 1
        while (media[name]?.contentEquals(bytes) == false) {
            name = clean.substringBeforeLast('.') + "-" + n++ + (if ('.' in clean) "." + clean.substringAfterLast('.') else "")
        }
        media[name] = bytes
        return name
    }

    override fun onCreate(): Boolean = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? {
        val seg = uri.pathSegments
        if (seg.size == 3 && seg[0] == "notes" && seg[2] == "cards") {
            val id = seg[1].toLongOrNull() ?: return null
            val out = MatrixCursor(arrayOf("note_id", "ord", "card_name", "deck_id"))
            synchronized(this) {
                val note = notes[id] ?: return out
                val names = models[note.mid]?.cards
                for (c in cards) if (c.noteId == id) out.addRow(arrayOf<Any?>(c.noteId, c.ord, names?.getOrNull(c.ord), c.did))
            }
            return out
        }
        return null
    }

    /**
     * getType, insert, update and delete do nothing in this stub: they give null or 0 whatever the
     * URI or values. AnkiDroid's provider gives MIME types and adds and changes notes through
     * these calls.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        const val PACKAGE = "com.ichi2.anki"
        const val AUTHORITY = "com.ichi2.anki.flashcards"

        /** The collection behind AnkiDroid's provider, when one is registered. */
        fun find(context: Context): AnkiDroidStandIn? =
            context.contentResolver.acquireContentProviderClient(AUTHORITY)?.let { client ->
                try { client.localContentProvider as? AnkiDroidStandIn } finally { client.close() }
            }
    }
}
