/*
 * Parses tab-separated kanji rows into a map keyed by each row's first character and answers
 * single-character lookups from it, returning null for any character not in the map.
 */
package com.jalnonia.jp

/** Single-character lookup parsed from a KANJIDIC-derived TSV. */
class Kanjidic(private val byChar: Map<Char, Entry>) {

    data class Entry(
        val literal: Char,
        val on: List<String>,
        val kun: List<String>,
        val meanings: List<String>,
        val strokes: Int,
        val grade: Int,
        val jlpt: Int,
        val freq: Int,
    )

    fun lookup(c: Char): Entry? = byChar[c]

    val size: Int get() = byChar.size

    companion object {
        fun parse(tsv: String): Kanjidic {
            val map = HashMap<Char, Entry>(16_384)
            val lines = tsv.lineSequence()
            for (line in lines) {
                if (line.isEmpty()) continue
                // Columns: literal, on, kun, meanings, strokes, grade, jlpt, freq (tab-separated).
                val f = line.split('\t')
                // Rows with fewer than eight tab-separated fields are skipped, and fields after
                // the eighth are ignored.
                if (f.size < 8) continue
                val cp = f[0]
                if (cp.isEmpty()) continue
                val ch = cp[0]
                // A later row with the same first character replaces the earlier one, and a count
                // that is not an integer, such as "x", becomes 0, so 0 also means absent.
                map[ch] = Entry(
                    literal = ch,
                    on = splitOrEmpty(f[1], ','),
                    kun = splitOrEmpty(f[2], ','),
                    meanings = splitOrEmpty(f[3], ';'),
                    strokes = f[4].toIntOrNull() ?: 0,
                    grade = f[5].toIntOrNull() ?: 0,
                    jlpt = f[6].toIntOrNull() ?: 0,
                    freq = f[7].toIntOrNull() ?: 0,
                )
            }
            return Kanjidic(map)
        }

        /**
         * An empty column gives an empty list rather than the one empty string that split would
         * return.
         */
        private fun splitOrEmpty(s: String, sep: Char): List<String> =
            if (s.isEmpty()) emptyList() else s.split(sep)
    }
}
