// Stand-in for AnkiDroid's add-content API (com.ichi2.anki.api), written for this project from its
// callers: AnkiDroid is another app and its API is not served on Maven Central. Only the members the
// app calls are here. The collection itself (decks, note types, notes, cards, media) lives in
// [AnkiDroidStandIn], the stand-in for AnkiDroid's provider; without it registered, AnkiDroid counts
// as not installed.
package com.ichi2.anki.api

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri

/** One note as the duplicate lookup returns it: [key] is its first field. */
class NoteInfo(val id: Long, val key: String, val fields: Array<String>?, val tags: Set<String>?)

class AddContentApi(context: Context) {
    private val ctx: Context = context.applicationContext ?: context

    /** The running collection; refuses without the database permission, as AnkiDroid does. */
    private fun col(): AnkiDroidStandIn {
        val col = AnkiDroidStandIn.find(ctx) ?: throw IllegalStateException("AnkiDroid is not installed")
        if (ctx.checkCallingOrSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED)
            throw SecurityException("Permission denial: requires $PERMISSION")
        return col
    }

    /** Note types with at least [minNumFields] fields, id → name. */
    fun getModelList(minNumFields: Int): Map<Long, String>? = col().let { c ->
        synchronized(c) { c.models.filterValues { it.fields.size >= minNumFields }.mapValues { it.value.name } }
    }

    fun getDeckList(): Map<Long, String>? = col().let { c -> synchronized(c) { LinkedHashMap(c.decks) } }

    fun getFieldList(modelId: Long): Array<String>? = col().let { c -> synchronized(c) { c.models[modelId]?.fields?.copyOf() } }

    /** Notes of [modelId] whose first field equals [key]. */
    fun findDuplicateNotes(modelId: Long, key: String): List<NoteInfo>? = col().let { c ->
        synchronized(c) {
            if (modelId !in c.models) return null
            c.notes.filter { (_, n) -> n.mid == modelId && n.fields.firstOrNull() == key }
                .map { (id, n) -> NoteInfo(id, n.fields.first(), n.fields.copyOf(), n.tags.toSet()) }
        }
    }

    /** Copies the file at [uri] into the collection's media under a free name; returns the
     *  field text that shows it, or null for a type other than image or audio. */
    fun addMediaFromUri(uri: Uri, preferredName: String, mimeType: String): String? {
        val c = col()
        val kind = mimeType.substringBefore('/')
        if (kind != "image" && kind != "audio") return null
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val name = synchronized(c) { c.addMedia(preferredName, bytes) }
        return if (kind == "image") "<img src=\"$name\" />" else "[sound:$name]"
    }

    /** Adds a note with one card per template of its type, all in [deckId]; null when the type,
     *  the deck or the field count is wrong. */
    fun addNote(modelId: Long, deckId: Long, fields: Array<String>, tags: Set<String>?): Long? = col().let { c ->
        synchronized(c) {
            val m = c.models[modelId] ?: return null
            if (deckId !in c.decks || fields.size != m.fields.size) return null
            c.addNote(modelId, deckId, fields.copyOf(), tags ?: emptySet())
        }
    }

    fun addNewDeck(deckName: String): Long? = col().let { c -> synchronized(c) { c.addDeck(deckName) } }

    /** Adds a note type; [did] is its default deck, [sortf] its sort field (both optional). */
    fun addNewCustomModel(name: String, fields: Array<String>, cards: Array<String>, qfmt: Array<String>,
                          afmt: Array<String>, css: String?, did: Long?, sortf: Int?): Long? = col().let { c ->
        if (fields.isEmpty() || cards.isEmpty() || cards.size != qfmt.size || cards.size != afmt.size) return null
        synchronized(c) {
            c.addModel(AnkiDroidStandIn.Model(name, fields.copyOf(), cards.copyOf(), qfmt.copyOf(), afmt.copyOf(),
                css ?: "", did, sortf ?: 0))
        }
    }

    companion object {
        const val PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE"

        /** AnkiDroid's package when its provider answers on this device, else null. */
        @JvmStatic
        fun getAnkiDroidPackageName(context: Context): String? =
            if (AnkiDroidStandIn.find(context) != null) AnkiDroidStandIn.PACKAGE else null
    }
}
