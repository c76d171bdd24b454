/*
 * Adds mined vocabulary cards to AnkiDroid through its AddContentApi and sets up what those cards
 * need. addCard checks in a fixed order: AnkiDroid is installed, the database permission is
 * granted, and the word is not already in the target deck. It then finds or creates the deck, and
 * picks a note type. That is either the user's saved mapping (SharedPreferences "player_prefs",
 * keys anki_model and anki_map) or the built-in Oros model, which is created on first use with its
 * templates, CSS and font. Screenshot and audio files are shared through the FileProvider and
 * stored as AnkiDroid media. Finally the field values are filled per the mapping and the note is
 * added.
 */
package com.jalnonia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.ichi2.anki.api.AddContentApi
import java.io.File
import org.json.JSONObject

/**
 * One AddContentApi is built per instance from this context. The same context supplies prefs, the
 * content resolver, FileProvider URIs and assets.
 */
class AnkiHelper(val context: Context) {

    /**
     * addCard reports its outcome through one of these. Duplicate carries the id of the note
     * already in the deck; Success carries the new note's id.
     */
    sealed class Result {
        data class Success(val noteId: Long) : Result()
        data class Duplicate(val noteId: Long) : Result()
        object NotInstalled : Result()
        object NoPermission : Result()
        data class Error(val message: String) : Result()
    }

    /** Card data for the default Oros note type fields. */
    data class CardData(
        val expression: String,     // Front, Sentence No Word, Kanji
        val reading: String,        // Reading
        val meaning: String,        // Back
        val sentence: String,       // Sentence
        val source: String,         // tags
        val screenshotFile: File? = null,
        val audioFile: File? = null,
        val sentenceFurigana: String = "",
        val jlpt: String = "",
        val sentenceTranslation: String = ""
    )

    private val api = AddContentApi(context)

    // The slot names a field mapping can hold.
    val SLOTS = arrayOf(
        "(empty)", "word", "reading", "definition", "sentence", "sentence-furigana",
        "sentence-blank", "sentence-translation", "jlpt",
        "screenshot", "audio", "source"
    )

    /**
     * Returns the saved note type name paired with a field-name → slot map, or null when no note
     * type is saved. If anki_map fails to parse, the error is reported and the model is still
     * returned with whatever entries were read. For example, anki_map {"Front":"word"} gives
     * (model, {Front=word}).
     */
    fun loadMapping(): Pair<String, Map<String, String>>? {
        val prefs = context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
        val model = prefs.getString("anki_model", "") ?: ""
        /**
         * An empty model name means no mapping. Callers then fall back to the built-in MODEL_NAME
         * model.
         */
        if (model.isEmpty()) return null
        val map = HashMap<String, String>()
        try {
            val json = JSONObject(prefs.getString("anki_map", "{}") ?: "{}")
            json.keys().forEach { map[it] = json.getString(it) }
        } catch (e: Exception) { Diag.report("anki:map", e) }
        return model to map
    }

    /**
     * Suggests a slot from a field name by case-insensitive substring tests, and the first
     * matching branch wins, so order matters. "SentenceReading" becomes sentence-furigana before
     * the plain reading test. "SentenceMeaning" becomes sentence-translation before "meaning" can
     * map it to definition. "Back" gives definition, "Expression" gives word, and an unmatched
     * name gives "(empty)".
     */
    fun guessSlot(field: String): String {
        val f = field.lowercase()
        return when {
            "audio" in f || "sound" in f -> "audio"
            "image" in f || "picture" in f || "screenshot" in f -> "screenshot"
            ("sentence" in f || "example" in f) && ("furigana" in f || "reading" in f) -> "sentence-furigana"
            ("furigana" in f || "reading" in f) -> "reading"
            "sentencemeaning" in f -> "sentence-translation"
            "meaning" in f || "definition" in f || "gloss" in f || "back" in f -> "definition"
            "cloze" in f || "blank" in f -> "sentence-blank"
            "translation" in f || "english" in f -> "sentence-translation"
            "jlpt" in f || "level" in f -> "jlpt"
            "sentence" in f || "example" in f || "context" in f -> "sentence"
            "source" in f -> "source"
            "word" in f || "expression" in f || "vocab" in f || "front" in f || "target" in f -> "word"
            else -> "(empty)"
        }
    }

    /**
     * Maps one slot name to the card text for it. A null slot (a field missing from the mapping)
     * and "(empty)" both give an empty string. The media slots return the refs addCard got back
     * from AnkiDroid.
     */
    private fun slotValue(slot: String?, card: CardData, screenshotRef: String, audioRef: String): String {
        // Replaces every occurrence of the word with ___. For example, sentence "猫が好き" with
        // expression "猫" gives "___が好き".
        fun clozed() = card.sentence.replace(card.expression, "___")
        return when (slot) {
            "word" -> card.expression
            "reading" -> card.reading
            "definition" -> card.meaning
            "sentence" -> card.sentence
            "sentence-furigana" -> card.sentenceFurigana.ifEmpty { card.sentence }
            "sentence-blank" -> clozed()
            "sentence-translation" -> card.sentenceTranslation
            "jlpt" -> card.jlpt
            "source" -> card.source
            "screenshot" -> screenshotRef
            "audio" -> audioRef
            else -> ""
        }
    }

    companion object {
        /**
         * Passed to requestPermissions; the activity's permission result callback receives this
         * code.
         */
        const val PERMISSION_REQUEST_CODE = 9001
        /**
         * Name searched for and created by getOrCreateModel, and returned by activeModelName when
         * no mapping is saved.
         */
        const val MODEL_NAME = "Oros Sentences"

        // Sentence No Word = sentence with the mined word blanked.
        val FIELDS = arrayOf("Front","Back", "Add Reverse", "Sentence", "Sentence No Word", "Reading", "Kanji", "Screenshot", "Audio","tags","chatgpt","qwen-translate","qwen-nuance")

        const val DEFAULT_DECK = "Oros Mining"
        private const val FONT_FILE = "_KleeOne-Regular.ttf"

        /**
         * One card template; QFMT and AFMT each hold exactly one entry to match it.
         */
        private val CARD_NAMES = arrayOf("Card 1")

        // ── Card 1: reading and sentence on the front; the back reveals picture, translation and nuance ──
        private val QFMT = arrayOf(
            """<div class="image-wrapper">{{Screenshot}}</div>

<div class="reading">{{furigana:Reading}}</div>
<div class="nuance">{{qwen-nuance}}</div>

<hr>

<div id="sentence" class="sentence">test</div>
<div class="translation">{{qwen-translate}}</div>

<div id="source_sentence">{{Sentence}}</div>

<script>
  var raw = document.getElementById("source_sentence").innerHTML;
  var clean = raw.replace(/<br\s*\/?>/gi, '');
document.getElementById("sentence").innerHTML = clean;
</script>"""
        )
        /**
         * The back shows the front plus Audio. Its style block makes visible the picture,
         * translation and nuance that the CSS hides on the front.
         */
        private val AFMT = arrayOf(
            """{{FrontSide}}

{{Audio}}

<style>
rt, .image-wrapper, .translation, .nuance {
  visibility: visible;
}
</style>"""
        )

        private val CSS = """@font-face { font-family: "KleeOne"; src: url("$FONT_FILE"); }

.card {
  font-size: 20px;
  text-align: center;
}

#source_sentence { display: none; }

.audio {
  display: none;
}

.card, div, html {
margin: 0;
  padding: 0;
  font-family: "KleeOne", serif !important;
}

.image-wrapper {
  visibility:hidden;
  margin: 0;
  padding: 0;
}

.image-wrapper img {
  	max-height: 29vh;
}

hr {
  display: block !important;
  border: none !important;
  border-top: 1px solid #888 !important;
  margin: 5px auto !important;
  width: 95% !important;
  opacity: 1 !important;
}

.reading {
  font-size: 70px;
 }

.sentence {
  font-size: 32px;
  text-align: left;
}

.reading {
  min-height: 80px;
  display: block;
}

.translation, .nuance {
  visibility: hidden;
  min-height: 60px;
  display: block;
}

.nuance {
  font-size: 24px;
}

.translation {
  font-size: 22px;
  text-align: left;
  margin-top: 5px;
}

rt {
  visibility: visible;
}"""
    }

    // ── Permission handling ──

    fun isAvailable(): Boolean {
        // A non-null AnkiDroid package name is taken to mean it is installed.
        return AddContentApi.getAnkiDroidPackageName(context) != null
    }

    /** Quick check — use before operations that need the permission. */
    fun hasPermission(): Boolean = ContextCompat.checkSelfPermission(
        context, "com.ichi2.anki.permission.READ_WRITE_DATABASE"
    ) == PackageManager.PERMISSION_GRANTED

    /** Ask for the AnkiDroid database permission. */
    fun requestPermission(activity: Activity) {
        // The request is asynchronous; hasPermission stays false until the user grants it.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf("com.ichi2.anki.permission.READ_WRITE_DATABASE"),
            PERMISSION_REQUEST_CODE
        )
    }

    /** id → name listing, straight from AnkiDroid. */
    fun listModels(): Map<Long, String> = api.getModelList(1) ?: emptyMap()
    /**
     * A null list from the API becomes an empty map, so lookups just find nothing.
     */
    fun listDecks(): Map<Long, String> = api.getDeckList() ?: emptyMap()

    /** The field names a note type has. */
    fun getModelFields(modelId: Long): List<String> = api.getFieldList(modelId)?.toList() ?: emptyList()

    /**
     * Look up a model ID by name. The API keys models by ID, so this is the
     * one step you always need: name → ID → everything else.
     */
    fun findModelByName(name: String): Long? =
        listModels().entries.firstOrNull { it.value == name }?.key

    /**
     * With several decks of the same name, whichever the map iterates first is returned.
     */
    fun findDeckByName(name: String): Long? =
        listDecks().entries.firstOrNull { it.value == name }?.key

    /**
     * A note AnkiDroid considers a duplicate, with its key field, field values and tags.
     */
    data class FoundNote(val noteId: Long, val key: String, val fields: List<String>, val tags: Set<String>)

    /**
     * Find notes that would be duplicates for `term`, under `modelName`.
     * Uses AnkiDroid's own duplicate lookup on the key field.
     */
    fun findDuplicates(term: String, modelName: String = activeModelName()): List<FoundNote> {
        /**
         * If the note type is not found, there are no duplicates, so findInDeck returns null and
         * addCard goes ahead.
         */
        val modelId = findModelByName(modelName) ?: return emptyList()
        val dupes = api.findDuplicateNotes(modelId, term) ?: return emptyList()
        /**
         * Null fields or tags from the API become empty collections.
         */
        return dupes.map { FoundNote(it.id, it.key, it.fields?.toList() ?: emptyList(), it.tags ?: emptySet()) }
    }

    /**
     * The mapped note type if one is saved, else MODEL_NAME. Duplicate checks follow this same
     * choice as addCard.
     */
    fun activeModelName(): String {
        val (model, _) = loadMapping() ?: return MODEL_NAME
        return model
    }

    /**
     * Is this word already in the chosen deck? This finds any note with the
     * term whose cards sit in the named deck.
     */
    fun findInDeck(term: String, deckName: String): FoundNote? {
        // Duplicates are looked up by key field across the active note type. This step does not
        // yet consider decks.
        val dupes = findDuplicates(term)
        if (dupes.isEmpty()) return null
        // A deck that does not exist yet cannot hold the word, so the answer is null.
        val deckId = findDeckByName(deckName) ?: return null
        val resolver = context.contentResolver
        for (dup in dupes) {
            // Lists the cards of each duplicate note through AnkiDroid's provider. The deck id
            // column is matched case-insensitively against three spellings.
            val uri = Uri.parse("content://com.ichi2.anki.flashcards/notes/${dup.noteId}/cards")
            try {
                resolver.query(uri, null, null, null, null)?.use { cursor ->
                    val did = cursor.columnNames.indexOfFirst { it.equals("did", true) || it.equals("deckId", true) || it.equals("deck_id", true) }
                    // If no deck column is found, that note is skipped rather than counted as in
                    // the deck.
                    if (did >= 0) {
                        while (cursor.moveToNext()) {
                            // Returns the first duplicate note that has any card in the target
                            // deck.
                            if (cursor.getLong(did) == deckId) return dup
                        }
                    }
                }
            } catch (e: Exception) { Diag.report("anki:dupes", e) }
        }
        return null
    }

    // ── Add a card ──

    fun addCard(card: CardData, deckName: String = DEFAULT_DECK): Result {
        // Install and permission checks come first, because every later step calls into AnkiDroid.
        if (!isAvailable()) return Result.NotInstalled
        if (!hasPermission()) return Result.NoPermission

        // Dupe-check the TARGET deck before anything else.
        findInDeck(card.expression, deckName)?.let { return Result.Duplicate(it.noteId) }

        // Creates the deck if it is missing. In that case the duplicate check above has already
        // returned null.
        val deckId = getOrCreateDeck(deckName)
            ?: return Result.Error("Failed to create deck")

        // Mapped model/fields, or the built-in fallback.
        val mapping = loadMapping()
        val modelId: Long
        val fieldNames: List<String>?
        if (mapping != null) {
            val (modelName, _) = mapping
            // A mapped note type must already exist in AnkiDroid; only the built-in model is ever
            // created here.
            modelId = findModelByName(modelName) ?: return Result.Error("note type '$modelName' not found in AnkiDroid")
            fieldNames = getModelFields(modelId)
            if (fieldNames.isEmpty()) return Result.Error("note type '$modelName' has no fields")
        } else {
            // Without a mapping, the built-in model is found or created. fieldNames stays null to
            // select the fixed field array below.
            modelId = getOrCreateModel() ?: return Result.Error("Failed to create model")
            fieldNames = null
        }

        // Stage media → hand AnkiDroid a content:// uri.
        var screenshotRef = ""
        // A media failure is only reported. Its ref stays empty and the note is still added with
        // that field blank.
        card.screenshotFile?.let { file ->
            try {
                // The authority must match the app's FileProvider. Read access is granted to the
                // AnkiDroid package so it can copy the file.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                context.grantUriPermission("com.ichi2.anki", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val name = "oros_${System.currentTimeMillis()}.jpg"
                // The returned string is the field text that shows the file, and it is put into
                // the field as is.
                screenshotRef = api.addMediaFromUri(uri, name, "image") ?: ""
                if (screenshotRef.isEmpty()) Diag.report("anki:media", null, "AnkiDroid stored no screenshot")
            } catch (e: Exception) { Diag.report("anki:media", e, "screenshot ${file.name}") }
        }
        var audioRef = ""
        card.audioFile?.let { file ->
            try {
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                context.grantUriPermission("com.ichi2.anki", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Files with no extension are named .mp3 for AnkiDroid.
                val ext = file.extension.ifEmpty { "mp3" }
                audioRef = api.addMediaFromUri(uri, "oros_${System.currentTimeMillis()}.$ext", "audio") ?: ""
                if (audioRef.isEmpty()) Diag.report("anki:media", null, "AnkiDroid stored no audio for ${file.name}")
            } catch (e: Exception) { Diag.report("anki:media", e, "audio ${file.name}") }
        }

        // Fill the field array per the mapping.
        val fieldValues = if (mapping != null && fieldNames != null) {
            val (_, map) = mapping
            // Values follow the note type's own field order. Each field name is looked up in the
            // map, and unmapped fields get "".
            fieldNames.map { f -> slotValue(map[f], card, screenshotRef, audioRef) }.toTypedArray()
        } else {
            // The fallback array follows FIELDS position by position across all 13 fields. Kanji
            // repeats the word, tags gets the source, and Add Reverse plus the last three fields
            // are empty.
            val clozed = card.sentence.replace(card.expression, "___")
            arrayOf(card.expression, card.meaning, "", card.sentence, clozed,
                    card.reading, card.expression, screenshotRef, audioRef, card.source, "", "", "")
        }

        // Every note added here gets the single tag "oros".
        val noteId = api.addNote(modelId, deckId, fieldValues, mutableSetOf("oros")) // tagged "oros"
            ?: return Result.Error("addNote returned null")
        // A non-positive id is treated as failure too.
        return if (noteId > 0) Result.Success(noteId) else Result.Error("addNote returned null")
    }

    // ── Setup ──

    private fun getOrCreateDeck(name: String): Long? {
        // A null deck list makes addCard return "Failed to create deck".
        val decks = api.getDeckList() ?: return null
        // Look up by name.
        for ((id, deckName) in decks.entries) {
            if (deckName == name) return id
        }
        return api.addNewDeck(name)
    }

    private fun getOrCreateModel(): Long? {
        // Matches the exact name MODEL_NAME; a renamed model would be created again.
        val models = api.getModelList(1) ?: return null
        for ((id, name) in models.entries) {
            if (name == MODEL_NAME) return id
        }
        return api.addNewCustomModel(
            MODEL_NAME, FIELDS, CARD_NAMES, QFMT, AFMT,
            cssWithFont(), null, null  // null did → AnkiDroid defaults
        )
    }

    private fun cssWithFont(): String {
        // Copy the font file to cache, then addMediaFromUri gives AnkiDroid a content:// uri it can read.
        return try {
            val fontFile = File(context.cacheDir, FONT_FILE)
            // Overwrites the cached copy on each call.
            context.assets.open("fonts/KleeOne-Regular.ttf").use { inp ->
                fontFile.outputStream().use { out -> inp.copyTo(out) }
            }
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", fontFile)
            context.grantUriPermission("com.ichi2.anki", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The API takes image or audio only and answers with the field text that shows the
            // file; the stored name is its src.
            val ref = api.addMediaFromUri(uri, FONT_FILE, "image")?.substringAfter("src=\"")?.substringBefore('"')
            // No stored name means the font rule is dropped instead of pointing at a missing file.
            if (ref.isNullOrEmpty()) CSS.replace("""@font-face { font-family: "KleeOne"; src: url("$FONT_FILE"); }""", "")
            else CSS.replace("""@font-face { font-family: "KleeOne"; src: url("$FONT_FILE"); }""",
                """@font-face { font-family: "KleeOne"; src: url("$FONT_FILE"); }""".replace(FONT_FILE, ref))
        } catch (e: Exception) {
            Diag.report("anki:font", e)
            CSS.replace("""@font-face { font-family: "KleeOne"; src: url("$FONT_FILE"); }""", "")
        }
    }
}
