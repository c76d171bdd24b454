package com.jalnonia

import org.json.JSONObject

/**
 * What goes where in a note — per slot: nowhere or one of the note's fields.
 */
class AnkiPlacement(private val fields: List<String>) {

    /** One place in the note a learner field's content can land */
    data class Slot(val key: String, val question: String, val sample: String)

    /**
     * Every slot key exists from the start, set to NOWHERE, in SLOTS order.
     */
    private val placement = linkedMapOf<String, String>().apply { SLOTS.forEach { put(it.key, NOWHERE) } }

    fun fieldFor(slot: String): String = placement[slot] ?: NOWHERE
    fun slotIn(field: String): String? = placement.entries.firstOrNull { it.value == field }?.key
    fun unplaced(): List<String> = SLOT_KEYS.filter { placement[it] == NOWHERE }

    /** A field can hold one answer: placing it moves it out of whatever held it. */
    fun place(slot: String, field: String) {
        // Unknown slots, and fields not in this note, are ignored.
        if (slot !in placement) return
        if (field != NOWHERE && field !in fields) return
        // Suppose "Front" is placed in word and `place("reading", "Front")` is called. Then word
        // becomes NOWHERE and reading gets "Front".
        if (field != NOWHERE) slotIn(field)?.takeIf { it != slot }?.let { placement[it] = NOWHERE }
        placement[slot] = field
    }

    /** Field -> slot (the stored form): learner names -> slot keys, the rest -> (empty). */
    fun loadFieldMap(fieldToSlot: Map<String, String>) {
        // Each slot takes the first field whose stored value is its key. Fields stored as EMPTY or
        // with unknown keys end up holding nothing.
        SLOTS.forEach { slot ->
            placement[slot.key] = fields.firstOrNull { fieldToSlot[it] == slot.key } ?: NOWHERE
        }
    }

    /** Starting guesses for unplaced slots, from the names of the fields still free. */
    fun seed(guess: (field: String) -> String?) {
        SLOTS.forEach { slot ->
            if (placement[slot.key] != NOWHERE) return@forEach
            // Only fields holding no slot are offered. `guess` may be called for the same field
            // once per empty slot.
            fields.firstOrNull { slotIn(it) == null && guess(it) == slot.key }?.let { placement[slot.key] = it }
        }
    }

    /** Field -> slot — every field present, (empty) when it holds none. */
    fun toFieldMap(): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // Fields with no slot get EMPTY. Slots set to NOWHERE write nothing.
        fields.forEach { out[it] = EMPTY }
        for ((slot, field) in placement) if (field != NOWHERE) out[field] = slot
        return out
    }

    /** The field map as a JSON object string. */
    fun toJson(): String {
        val json = JSONObject()
        for ((field, slot) in toFieldMap()) json.put(field, slot)
        return json.toString()
    }

    companion object {
        /**
         * NOWHERE marks "no field" in memory. EMPTY is the marker written to the stored field map.
         */
        const val NOWHERE = ""
        const val EMPTY = "(empty)"

        val SLOTS = listOf(
            Slot("word", "The word, without furigana", "人気"),
            Slot("reading", "The word, with furigana", "人気[にんき]"),
            Slot("sentence", "The sentence", "彼女は人気がある"),
            Slot("sentence-furigana", "The sentence, with furigana",
                "彼女[かのじょ]は 人気[にんき]があ" + "る"),
            Slot("sentence-blank", "The sentence, word blanked out", "彼女は___があ" + "る"),
            Slot("sentence-translation", "The sentence translation (coming)", "She is popular"),
            Slot("definition", "The definition", "popularity; public favor"),
            Slot("jlpt", "The JLPT level of the word", "N3"),
            Slot("audio", "The audio clip", "[sound:…]"),
            Slot("screenshot", "The screenshot", "<img>"),
            Slot("source", "The source (series \u00b7 episode)", "Running Man E12"),
        )
        val SLOT_KEYS = SLOTS.map { it.key }

        /** The question shown for a slot key, or null for an unknown key. */
        fun question(slot: String): String? = SLOTS.firstOrNull { it.key == slot }?.question
    }
}
