/*
 * Computes ruby placement for a word. It cuts the word into kanji runs and single other
 * characters, then tries every division of the hiragana reading among them, with non-kanji
 * characters matched literally. Each full division is scored by how many kanji get a reading from
 * the per-kanji table, counting voiced and small-っ variants. A multi-kanji run becomes one ruby
 * per kanji when the table covers its part exactly, and the best-scoring division is returned.
 */
package com.jalnonia.jp

import com.jalnonia.jp.builder.Py

/**
 * Splits a word's reading over its kanji: the kana of the word anchor the reading, each kanji
 * run takes what lies between them, and a run of several kanji is split further where the
 * per-kanji readings ([Packs.kanjiReadings]) allow it.
 */
object Furigana {
    /** A reading (hiragana) over [count] characters of the word from [index]. */
    data class Ruby(val index: Int, val count: Int, val reading: String)

    /**
     * The rubies of [text] read as [readingKata] (katakana or hiragana); empty when the text has
     * no kanji, null when the reading doesn't fit the text's kana.
     */
    fun compute(text: String, readingKata: String, kanjiReadings: Map<String, List<String>>): List<Ruby>? {
        if (text.none { isKanji(it) }) return emptyList()
        val reading = kataToHira(readingKata)
        /**
         * A reading that folds to nothing can't cover any kanji, so it is no fit.
         */
        if (reading.isEmpty()) return null
        // runs of kanji, and the single other characters between them
        val runs = ArrayList<IntRange>()
        /**
         * Example: 食べ物 gives the runs 0..0, 1..1 and 2..2, while 日本語 gives the single run 0..2.
         */
        var i = 0
        while (i < text.length) {
            var j = i + 1
            if (isKanji(text[i])) while (j < text.length && isKanji(text[j])) j++
            runs += i until j
            i = j
        }
        var best: List<Ruby>? = null
        var bestScore = -1
        // Every split that fits the kana is tried; the one with the most known kanji readings wins,
        // the first found on a tie.
        fun walk(r: Int, at: Int, acc: List<Ruby>, score: Int) {
            if (r == runs.size) {
                // A branch counts only when it has used up the whole reading; one that ends short
                // is dropped here.
                if (at == reading.length && score > bestScore) { best = acc; bestScore = score }
                return
            }
            val run = runs[r]
            // A non-kanji character must match the kana at this spot after folding to hiragana,
            // and it takes exactly one kana; otherwise the branch dies.
            if (!isKanji(text[run.first])) {
                val c = kataToHira(text[run.first].toString())
                if (reading.startsWith(c, at)) walk(r + 1, at + 1, acc, score)
                return
            }
            // what the later runs need at least: one kana each
            val rest = runs.size - r - 1
            // Example: 食べ物 read たべもの with at = 0 has rest = 2, so 食 may take た or たべ; only た lets
            // べ match next.
            for (end in at + 1..reading.length - rest) {
                val part = reading.substring(at, end)
                val split = if (run.count() > 1) splitRun(text, run, part, kanjiReadings) else null
                val known = when {
                    split != null -> run.count()
                    // A single kanji scores 1 only when its part is a known reading or a variant
                    // of one.
                    run.count() == 1 && variants(kanjiReadings[text[run.first].toString()]).contains(part) -> 1
                    else -> 0
                }
                walk(r + 1, end, acc + (split ?: listOf(Ruby(run.first, run.count(), part))), score + known)
            }
        }
        walk(0, 0, emptyList(), 0)
        return best
    }

    /** One ruby per kanji of [run] when the known readings cover [part] exactly, else null. */
    private fun splitRun(text: String, run: IntRange, part: String, kr: Map<String, List<String>>): List<Ruby>? {
        fun go(k: Int, at: Int, prev: List<String>?): List<Ruby>? {
            // Success only when the last kanji ends exactly at the end of part; the empty list
            // lets each level prepend its ruby on the way back.
            if (k > run.last) return if (at == part.length) emptyList() else null
            val c = text[k]
            // 々 repeats the kanji before it
            val own = if (c == '々') prev else kr[c.toString()]
            for (v in variants(own)) {
                if (v.isEmpty() || !part.startsWith(v, at)) continue
                // Depth-first search: the first variant whose remainder of the run also fits is
                // kept, so readings are tried in the table's order.
                go(k + 1, at + v.length, own)?.let { return listOf(Ruby(k, 1, v)) + it }
            }
            return null
        }
        return go(run.first, 0, null)
    }

    /**
     * Index for index aligned with VOICED; the は row appears twice so it maps to both the ば and
     * the ぱ row.
     */
    private const val PLAIN = "かきくけこさしすせそたちつてとはひふへほはひふへほ"
    private const val VOICED = "がぎぐげござじずぜぞだぢづでどばびぶべぼぱぴぷぺぽ"

    /** Known readings with their sound changes in compounds: voiced first kana, small っ for a last つ/く/ち/き. */
    private fun variants(readings: List<String>?): Set<String> {
        if (readings == null) return emptySet()
        val out = LinkedHashSet<String>()
        for (r in readings) {
            if (r.isEmpty()) continue
            out += r
            var p = PLAIN.indexOf(r[0])
            // indexOf resumes after p so every position of the first kana adds its voiced form,
            // e.g. ひ gives び and ぴ.
            while (p >= 0) { out += VOICED[p] + r.substring(1); p = PLAIN.indexOf(r[0], p + 1) }
            // Example: いち also yields いっ.
            if (r.length > 1 && r.last() in "つくちき") out += r.dropLast(1) + "っ"
        }
        return out
    }

    /**
     * Covers the span from CJK Extension A through the Unified Ideographs, the compatibility
     * ideographs, and 々 and ヶ.
     */
    fun isKanji(c: Char): Boolean = c.code in 0x3400..0x9FFF || c.code in 0xF900..0xFAFF || c == '々' || c == 'ヶ'

    /** Katakana ァ..ヶ to hiragana, as the dictionary builder folds them. */
    fun kataToHira(s: String): String = Py.hira(s)

    /** Hiragana ぁ..ゖ to katakana. */
    fun hiraToKata(s: String): String = String(CharArray(s.length) { val c = s[it]; if (c in 'ぁ'..'ゖ') c + 0x60 else c })

    /** Non-empty and all kana (either script, with ー). */
    fun isKana(s: String): Boolean = s.isNotEmpty() && s.all { it.code in 0x3041..0x30FF }
}
