/*
 * Holds one looked-up entry: the whole record in forms, readings and senses, plus flat fields for
 * the one reading and headword it currently points at. withReading re-points it by copying, and
 * leadSense matches that pointer against the senses' restrictions.
 */
package com.jalnonia.jp

/**
 * One dictionary entry as a lookup returns it: [DictFile] fills it from an ODC2 record (through
 * the reading and form its posting points at), [SeriesDict] from a series dictionary row.
 * The readers see it as [reading], [meanings], [freq] and [headword].
 */
data class DictEntry(
    val kana: String,
    val glosses: List<String>,
    val jlpt: String = "",            // "N1".."N5" or ""
    val freqRank: Int = 0,
    val info: String = "",
    val common: Boolean = false,
    val isConjugating: Boolean = false,
    val isSuru: Boolean = false,
    val isNoun: Boolean = false,
    val isAdjNa: Boolean = false,
    val isAdverb: Boolean = false,
    val freqJpdb: Int = 0,
    val freqAnime: Int = 0,
    val freqNovel: Int = 0,
    val freqCorpus: Int = 0,
    val pitch: List<Int> = emptyList(),
    val seq: Int = 0,                 // JMdict id
    val form: String = "",            // display headword
    val forms: List<Form> = emptyList(),
    val readings: List<Reading> = emptyList(),
    val senses: List<Sense> = emptyList(),
    val pos: Set<String> = emptySet(),
    val usuallyKana: Boolean = false,
    val isKana: Boolean = false,
    val searchOnly: Boolean = false,
    val rare: Boolean = false,
    val examples: List<Example> = emptyList(),
    val fromProper: Boolean = false,
    val entryIndex: Int = 0,
    val term: String = "",            // set by SeriesDict only
) {
    val reading: String get() = kana
    val meanings: List<String> get() = glosses
    val freq: Int get() = freqRank
    val headword: String get() = form

    /** An entry of a series dictionary, which overrides the general one. */
    val override: Boolean get() = term.isNotEmpty()

    /** The first sense that applies to this entry's reading and headword (0 when none is restricted to them). */
    val leadSense: Int get() {
        // These are indices of the current kana and headword; -1 when absent, so on that side only
        // senses with no restriction match. Kana forms are skipped when looking up the headword.
        val r = readings.indexOfFirst { it.kana == kana }
        val f = forms.indexOfFirst { it.text == form && !it.kana }
        // Example: sense 0 restricted to readings [1] and sense 1 unrestricted, with r = 0, gives
        // 1; no match at all gives -1, which becomes 0.
        return senses.indexOfFirst {
            (it.applyReadings.isEmpty() || r in it.applyReadings) && (it.applyForms.isEmpty() || f in it.applyForms)
        }.coerceAtLeast(0)
    }

    /** This entry re-pointed at its [idx]-th reading: kana, frequencies and pitch of that reading. */
    fun withReading(idx: Int): DictEntry {
        // An out-of-range idx leaves the entry as it is.
        val r = readings.getOrNull(idx) ?: return this
        // freqRank takes the largest per-source value of the reading, e.g. corpus 1200, jpdb 900,
        // novel 0, anime 3000 gives 3000.
        return copy(kana = r.kana, freqRank = maxOf(r.freqCorpus, r.freqJpdb, r.freqNovel, r.freqAnime),
            freqJpdb = r.freqJpdb, freqAnime = r.freqAnime, freqNovel = r.freqNovel, freqCorpus = r.freqCorpus,
            pitch = r.pitch)
    }
}
