package com.jalnonia.jp

/**
 * Cue-aware word wrap for subtitle text.
 *
 * Text is split into explicit display rows, each remembering the raw character offset it
 * starts at, so cursor index->coordinate mapping is exact. A span may exceed the row width
 * rather than be broken in the middle; breaks also respect Japanese line-break punctuation.
 */
object CueWrap {

    /** A display row: its text and the raw character index it starts at. */
    data class DisplayLine(val text: String, val start: Int)

    /** Map display lines to the raw character index of each displayed char. */
    fun charIndices(lines: List<DisplayLine>): List<Int> {
        val out = ArrayList<Int>()
        /**
         * Gives one entry per displayed char. Newlines and spaces trimmed at wraps get no entry.
         * Example: rows ("ab",0) and ("cd",3) give [0,1,3,4].
         */
        for (l in lines) for (i in l.text.indices) out.add(l.start + i)
        return out
    }

    // Characters that may not start a row, and characters that may not end a row.
    private const val NO_START = "\u3002\u3001\uff0e\uff0c\uff01\uff1f\u2026\u2025\uff1a\uff1b\u30fc\u301c\uff5e\u30fb\uff09\u300d\u300f\u3011\u3009\u300b\u3015\uff5d\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee!?.,:;)]}~"
    private const val NO_END = "\uff08\u300c\u300e\u3010\u3008\u300a\u3014\uff5b([{"

    // A break before line position [p] is allowed when [indexed] allows the raw index
    // lineOffset+p, [p] is not a no-start char and [p-1] is not a no-end char.
    private fun canBreakAt(line: String, p: Int, lineOffset: Int, indexed: (Int) -> Boolean): Boolean =
        indexed(lineOffset + p) && line[p] !in NO_START && line[p - 1] !in NO_END

    /**
     * Build the display rows for [displayText] at the given font metrics.
     *
     * [wrap] true -> greedy char wrap with row [maxW]/char width from [charW]; false ->
     * returns the explicit-newline lines un-wrapped with correct [start] offsets.
     * When wrapping, no break is placed strictly inside any range of [spanRanges].
     */
    fun buildDisplayLines(
        displayText: String,
        wrap: Boolean,
        maxW: Float,
        spanRanges: List<Pair<Int, Int>>,
        charW: (Char) -> Float
    ): List<DisplayLine> {
        val out = ArrayList<DisplayLine>()
        val spansActive = spanRanges.isNotEmpty()
        // A break BEFORE raw index [p] is allowed unless it would split a span.
        val allowBefore: (Int) -> Boolean = if (!wrap || !spansActive) {
            { _: Int -> true }
        } else {
            val n = displayText.length
            // Sized n+1 so the position just past the last char is valid.
            val allowSplit = BooleanArray(n + 1) { true }
            // A span (a,b) blocks breaks at a+1 through b-1 but allows them at a and b. Example:
            // (2,5) blocks 3 and 4.
            for ((a, b) in spanRanges) { for (p in (a + 1) until b) { if (p <= n) allowSplit[p] = false } }
            // Indices outside the text are always breakable.
            { p: Int -> if (p < 0 || p > n) true else allowSplit[p] }
        }

        var pos = 0
        while (true) {
            // A trailing '\n' gives a final empty row that starts at the text length.
            var end = displayText.indexOf('\n', pos)
            val line = if (end < 0) displayText.substring(pos) else displayText.substring(pos, end)
            if (!wrap) {
                out.add(DisplayLine(line, pos))
            } else {
                wrapRawLine(line, pos, maxW, allowBefore, charW, out)
            }
            if (end < 0) break
            pos = end + 1
        }
        return out
    }

    /**
     * Wrap a single raw (no-'\n') line: each row takes as many chars as fit in [maxW]
     * (at least one) and ends at the last legal break found, if any. Appends rows to
     * [out] with start = [offset] + chunk offset so the mapping is exact.
     */
    private fun wrapRawLine(
        line: String, offset: Int, maxW: Float,
        allowBefore: (Int) -> Boolean, charW: (Char) -> Float, out: MutableList<DisplayLine>
    ) {
        if (line.isEmpty()) { out.add(DisplayLine(line, offset)); return }
        var idx = 0
        while (idx < line.length) {
            var width = 0f
            var j = idx
            var best = -1
            while (j < line.length) {
                width += charW(line[j])
                // Row full: stop, but always keep at least one char on the row.
                if (width > maxW && j > idx) break
                j++
                // Remember the last legal break before j.
                if (j < line.length && canBreakAt(line, j, offset, allowBefore)) best = j
            }
            // When not finished, j is the char that overflowed and it starts the next row.
            val finish = j >= line.length
            if (finish) {
                // The rest fits: emit it as the last row.
                val seg = line.substring(idx)
                out.add(DisplayLine(seg, offset + idx))
                break
            }
            val e = when {
                best > idx -> best
                else -> {
                    // No legal break: back off so the next row does not start with a
                    // no-start char and this row does not end with a no-end char.
                    var k = j
                    // Stops at idx+1 so the row keeps at least one char even if no position
                    // qualifies.
                    while (k > idx + 1 && (line[k] in NO_START || line[k - 1] in NO_END)) k--
                    // A span wider than the row runs on past it rather than being split.
                    while (k < line.length && !allowBefore(offset + k)) k++
                    k
                }
            }
            // Only trailing spaces are trimmed, so start stays exact. Skipped spaces get no
            // display char.
            out.add(DisplayLine(line.substring(idx, e).trimEnd(' '), offset + idx))
            idx = e
            while (idx < line.length && line[idx] == ' ') idx++
        }
    }
}
