/*
 * Turns Japanese text or SRT subtitles into annotated word lists. Each line is stripped of spaces,
 * tokenized by the analyzer and grouped by the segmenter. The segments are then mapped back onto
 * the original spaced text, so every Word keeps its exact surface. Each segment gets furigana,
 * inflection labels and an index into a dictionary table. That table is shared across calls and
 * grows in first-seen order, so tableEntries covers every line built so far. Series-dictionary
 * hits take precedence over jitendex lookups.
 */
package com.jalnonia.jp

import java.text.Normalizer

class XrtBuilder(
    private val analyzer: Analyzer,
    private val jitendex: Dict,
    private val series: SeriesDict? = null,
    private val kanjiReadings: Map<String, List<String>> = emptyMap(),
    base: Dict? = null,
) {
    private val dict = LayeredDict(series, base ?: jitendex)
    private val segmenter = Segmenter(dict)

    /**
     * A dictIndex of -1 means no dictionary entry; space runs and line breaks are emitted as Words
     * carrying only a surface.
     */
    data class Word(
        val surface: String,
        val reading: String = "",
        val subReadings: List<String> = emptyList(),
        val inflection: String = "",
        val furigana: List<Furigana.Ruby> = emptyList(),
        val dictIndex: Int = -1,
        val inflectionAfterDict: Boolean = false,
    )
    data class TableEntry(val term: String, val entry: DictEntry)

    // Looks the term up directly, then retries with potential-form endings mapped back to the plain verb.
    private fun lookupWithDepotential(term: String): Triple<DictEntry, String, String>? {
        jitendex.lookup(term)?.let { return Triple(it, term, "") }
        for ((stem, nonPast) in POT_MAP)
            // The length check keeps a non-empty stem, e.g. 書ける becomes 書く with the label
            // "potential", while a bare ける is skipped.
            if (term.endsWith(stem) && term.length > stem.length) {
                val base = term.dropLast(stem.length) + nonPast
                jitendex.lookup(base)?.let { return Triple(it, base, "potential") }
            }
        return null
    }

    /**
     * Narrows a multi-reading entry to the reading that matches the heard one, compared in
     * hiragana. The entry comes back unchanged when the reading is empty, the primary reading
     * already matches or nothing matches.
     */
    private fun heard(entry: DictEntry, readingKata: String): DictEntry {
        if (entry.readings.size <= 1 || readingKata.isEmpty()) return entry
        val hira = Furigana.kataToHira(readingKata)
        if (Furigana.kataToHira(entry.reading) == hira) return entry
        val idx = entry.readings.indexOfFirst { Furigana.kataToHira(it.kana) == hira }
        return if (idx >= 0) entry.withReading(idx) else entry
    }

    /**
     * Maps a key to its position in entries; the reading is part of the key, so one term with two
     * readings gets two rows.
     */
    private val table = LinkedHashMap<String, Int>()
    private val entries = ArrayList<TableEntry>()

    private fun dictIndex(key: String, entry: DictEntry): Int = table.getOrPut(key) {
        // The stored term is the part of the key before the first '|'.
        entries += TableEntry(key.substringBefore('|'), entry)
        entries.size - 1
    }

    fun tableEntries(): List<TableEntry> = entries

    fun buildLine(original: String): List<Word> {
        val out = ArrayList<Word>()
        val text = original.replace(" ", "")
        val tokens = analyzer.tokenize(text)
        val segments = segmenter.analyze(tokens)
        var oi = 0
        for (seg in segments) {
            var start = oi
            // Spaces in the original text become their own Word ahead of the segment.
            while (oi < original.length && original[oi] == ' ') oi++
            if (oi > start) out += Word(original.substring(start, oi))
            start = oi
            var consumed = 0
            // Advances until the segment's non-space characters are consumed, so interior spaces
            // stay in surf, e.g. segment 日本 over original "日 本" gives surf "日 本".
            while (consumed < seg.surface.length && oi < original.length) {
                if (original[oi] != ' ') consumed++
                oi++
            }
            val surf = original.substring(start, oi)
            var infl = seg.inflections.joinToString("+")
            val reading = seg.reading
            var rubies = ruby(surf, seg.surface, reading)
            val se = series?.lookup(seg.surface) ?: series?.lookup(seg.base)
            if (se != null) {
                // The lookup is repeated to learn whether the surface or the base form matched.
                val term = if (series?.lookup(seg.surface) != null) seg.surface else seg.base
                val di = dictIndex("$term|${se.reading}", se)
                if (rubies.isNotEmpty()) {
                    val hira = Furigana.kataToHira(seg.reading)
                    rubies = rubies.map { r ->
                        if (r.count > 1) {
                            val i = hira.indexOf(r.reading)
                            if (i >= 0) r.copy(
                                reading = seg.reading.substring(i, i + r.reading.length)
                            ) else r
                        } else r
                    }
                }
                out += Word(surf, reading, if (seg.subReadings.size > 1) seg.subReadings else emptyList(),
                           infl, rubies, di, false)
                continue
            }
            // Entries flagged override are ignored, forcing the jitendex fallback below.
            var entry = seg.entry?.takeIf { !it.override }
            var found = entry?.let { Triple(it, seg.base, "") }
            if (found == null) found = lookupWithDepotential(seg.base) ?: lookupWithDepotential(seg.surface)
            // Surfaces longer than two characters ending in で or に are retried without that last
            // character.
            if (found == null && seg.surface.length > 2
                && (seg.surface.last() == 'で' || seg.surface.last() == 'に')) {
                found = lookupWithDepotential(seg.surface.dropLast(1))
            }
            var inflAfter = false
            var dictReading: String? = null
            var idx = -1
            if (found != null) {
                val (hit, form, pot) = found
                // The reading is only narrowed when the segment has at most one sub-reading.
                val h = if (seg.subReadings.size <= 1) heard(hit, seg.reading) else hit
                idx = dictIndex("$form|${h.reading}|${h.seq}", h)
                if (pot.isNotEmpty()) {
                    // inflAfter is true only when the potential form is the sole inflection;
                    // otherwise it leads, e.g. "potential+past".
                    inflAfter = infl.isEmpty()
                    infl = if (infl.isEmpty()) pot else "$pot+$infl"
                }
                // An uninflected segment with several candidate readings whose dictionary form
                // equals its surface may switch to the dictionary reading.
                if (seg.subReadings.size > 1 && infl.isEmpty() && form == seg.surface) {
                    val dictKata = Furigana.hiraToKata(h.reading)
                    if (dictKata.isNotEmpty() && dictKata != reading && Furigana.isKana(dictKata)) {
                        val trial = if (kanjiReadings.isEmpty()) null
                            else Furigana.compute(seg.surface, dictKata, kanjiReadings)
                        // Without a furigana split, only switch readings when the text holds no CJK ideographs.
                        if ((trial != null) || surf.none { it.code in 0x3400..0x9FFF }) {
                            rubies = ruby(surf, seg.surface, dictKata)
                            dictReading = dictKata
                        }
                    }
                }
            }
            out += Word(surf, dictReading ?: reading,
                       if (seg.subReadings.size > 1) seg.subReadings else emptyList(),
                       infl, rubies, idx, inflAfter)
        }
        return out
    }

    private fun ruby(spaced: String, clean: String, readingKata: String): List<Furigana.Ruby> {
        // Returns no rubies without a reading or a kanji reading table.
        if (readingKata.isEmpty() || kanjiReadings.isEmpty()) return emptyList()
        val raw = Furigana.compute(clean, readingKata, kanjiReadings) ?: emptyList()
        if (raw.isEmpty() || spaced == clean) return raw
        // Map positions in the space-free text back to positions in the spaced text.
        val posOf = IntArray(clean.length)
        var i = 0
        for ((p, c) in spaced.withIndex()) if (c != ' ') {
            if (i < posOf.size) posOf[i] = p
            i++
        }
        // If the spaced text's non-space count differs from the clean length, the unmapped rubies
        // are returned.
        if (i != clean.length) return raw
        return raw.map { r ->
            val pos = posOf[r.index]
            // The count runs from the mapped first to the mapped last character, taking in
            // interior spaces: clean 日本, spaced "日 本", index 0 count 2 gives posOf [0,2] and count
            // 3.
            r.copy(index = pos, count = posOf[(r.index + r.count - 1).coerceAtMost(clean.length - 1)] - pos + 1)
        }
    }

    fun buildText(text: String): List<Word> {
        val out = ArrayList<Word>()
        for ((i, line) in text.split("\n").withIndex()) {
            // A newline Word goes between lines, never after the last one.
            if (i > 0) out += Word("\n")
            out += buildLine(line)
        }
        return out
    }

    data class RawCue(val startMs: Long, val endMs: Long, val text: String)
    data class Cue(val startMs: Long, val endMs: Long, val words: List<Word>)

    fun buildSrt(srt: String): List<Cue> =
        parseSrt(srt).map { Cue(it.startMs, it.endMs, buildText(it.text)) }

    companion object {
        private val TS = Regex("""(\d{2}):(\d{2}):(\d{2})[,.](\d{3})""")

        fun parseTimestamp(s: String): Long {
            // Returns 0 when there is no match or the match does not start the trimmed string;
            // "00:01:02,500" gives 62500.
            val m = TS.find(s.trim()) ?: return 0
            if (m.range.first != 0) return 0
            val (h, mi, se, ms) = m.destructured
            return h.toLong()*3_600_000 + mi.toLong()*60_000 + se.toLong()*1000 + ms.toLong()
        }

        fun parseSrt(srt: String): List<RawCue> {
            val cues = ArrayList<RawCue>()
            // Converts CRLF and lone CR to LF so blocks split on blank lines.
            val body = if (srt.indexOf('\r') >= 0) srt.replace("\r\n", "\n").replace('\r', '\n') else srt
            for (block in body.trim().split("\n\n")) {
                // Extra blank lines between cues leave newlines at the front of the next block.
                val lines = block.trimStart('\n').split("\n")
                // A block needs an index line, a timing line and at least one text line.
                if (lines.size < 3) continue
                val arrow = lines[1].split("-->")
                // The timing line must contain exactly one arrow.
                if (arrow.size != 2) continue
                // Markup is stripped before NFKC normalization, and cues left empty are dropped.
                val text = Normalizer.normalize(
                    SubtitleMarkup.strip(lines.drop(2).joinToString("\n").trim()),
                    Normalizer.Form.NFKC,
                )
                if (text.isEmpty()) continue
                cues += RawCue(parseTimestamp(arrow[0]), parseTimestamp(arrow[1]), text)
            }
            return cues
        }

        /**
         * Endings are tried in insertion order, and the first one whose rebuilt verb is found
         * wins.
         */
        private val POT_MAP = linkedMapOf(
            "せる" to "す", "てる" to "つ", "える" to "う",
            "ける" to "く", "げる" to "ぐ", "ねる" to "ぬ",
            "べる" to "ぶ", "める" to "む", "れる" to "る",
        )
    }
}
