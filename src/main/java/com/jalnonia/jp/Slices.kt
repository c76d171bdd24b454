package com.jalnonia.jp

/**
 * Slice enumeration around a tap: finds the substrings near a selected span that
 * are worth looking up. Candidates are the span itself, then every other substring
 * within the surrounding window (never crossing a line break) that overlaps the
 * span, longest first. Blank slices and slices with neither a dictionary entry nor
 * a single-kanji match are dropped.
 */
class Slices(private val dict: Dict, private val kanjidic: Kanjidic? = null) {
    private val segmenter = Segmenter(dict)

    /** One candidate slice, resolved. */
    data class Slice(
        val start: Int,
        val end: Int,
        val surface: String,
        val base: String,
        val entry: DictEntry?,
        val inflections: List<String>,
        val kanji: Kanjidic.Entry?,
    ) {
        val isWord: Boolean get() = entry != null
    }

    /**
     * Enumerate candidates for the span `[start, end)`.
     * [window] bounds how many chars before [start] / after [end] the candidate
     * substrings may reach.
     */
    fun enumerate(text: String, start: Int, end: Int, window: Int = DEFAULT_WINDOW): List<Slice> {
        // An empty span (start == end) passes this check; it yields no slice of its own, since its
        // surface is blank, but substrings crossing that point still qualify.
        if (start !in 0..text.length || start > end || end > text.length) return emptyList()
        // Never cross a line break.
        val lineBegin = lineStart(text, start)
        val lineFinish = lineEnd(text, end)
        val lo = (start - window).coerceAtLeast(lineBegin)
        val hi = (end + window).coerceAtMost(lineFinish)

        val out = ArrayList<Slice>()
        val seen = HashSet<String>()
        // The span itself comes first when it resolves.
        make(text, start, end)?.let { out.add(it); seen.add(key(it)) }
        // Every other substring of the window that overlaps the span, up to
        // MAX_SLICE chars, sorted longest first and then by start position.
        val grown = ArrayList<Slice>()
        // Example: span [10, 12) on a long line with window 4 gives lo 6 and hi 16, so lengths 10
        // down to 1 are tried.
        val maxLen = (hi - lo).coerceAtMost(MAX_SLICE)
        for (len in maxLen downTo 1) {
            for (s in lo..hi - len) {
                val e = s + len
                if (e <= start || s >= end) continue // must overlap the span
                if (s == start && e == end) continue
                val sl = make(text, s, e) ?: continue
                // Duplicates are keyed by surface and base, not position, so a repeated surface
                // keeps only its leftmost occurrence.
                if (seen.add(key(sl))) grown.add(sl)
            }
        }
        grown.sortWith(compareByDescending<Slice> { it.end - it.start }.thenBy { it.start })
        out.addAll(grown)
        return out
    }

    private fun make(text: String, s: Int, e: Int): Slice? {
        val surface = text.substring(s, e)
        if (surface.isBlank()) return null
        val hit = segmenter.resolve(surface)
        // A single character is also looked up in the kanji dictionary.
        val kj = if (e - s == 1) kanjidic?.lookup(surface[0]) else null
        if (hit == null && kj == null) return null
        return Slice(
            start = s,
            end = e,
            surface = surface,
            base = hit?.base ?: surface,
            entry = hit?.entry,
            inflections = hit?.chain ?: emptyList(),
            kanji = kj,
        )
    }

    private fun key(s: Slice): String = "${s.surface}|${s.base}"

    private fun lineStart(text: String, at: Int): Int {
        // The search starts at at - 1, so a newline at index at does not mark the line's start.
        val nl = text.lastIndexOf('\n', (at - 1).coerceAtLeast(0))
        return if (nl < 0) 0 else nl + 1
    }

    private fun lineEnd(text: String, at: Int): Int {
        // A newline exactly at end caps hi at end.
        val nl = text.indexOf('\n', at)
        return if (nl < 0) text.length else nl
    }

    companion object {
        const val DEFAULT_WINDOW = 4 // chars reached past each side of the span
        const val MAX_SLICE = 10 // longest substring worth enumerating
    }
}
