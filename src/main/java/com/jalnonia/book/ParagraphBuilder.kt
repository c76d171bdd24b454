package com.jalnonia.book

/**
 * Collects text and its ruby ranges and turns them into [Paragraph]s. It owns only the
 * pending text buffer and the ruby list; [endParagraph] closes the current paragraph.
 */
internal class ParagraphBuilder {
    private val sb = StringBuilder()
    private val ruby = ArrayList<Ruby>()
    /**
     * Closed paragraphs accumulate here until build() returns a copy; nothing ever clears this
     * list.
     */
    private val out = ArrayList<Paragraph>()

    /** Append plain (unruby'd) output text. */
    fun text(s: String) { sb.append(s) }

    /**
     * A ruby base + its reading: the base text goes straight into the output and its range
     * is recorded with the reading.
     */
    fun rubyBase(base: String, reading: String) {
        if (base.isEmpty()) { sb.append(reading); return }   // reading with no base: just guide text
        val s = sb.length; sb.append(base)
        if (reading.isNotEmpty()) ruby.add(Ruby(s, sb.length, reading))
    }

    /** The pending output buffer (so callers can mark ruby start / locate a trailing kanji). */
    fun pending(): StringBuilder = sb

    /** Attach a ruby [start,end) manually (e.g. when the base was already emitted as text). */
    fun attachRuby(start: Int, end: Int, reading: String) {
        // Empty or reversed ranges and empty readings are dropped without an error.
        if (end > start && reading.isNotEmpty()) ruby.add(Ruby(start, end, reading))
    }

    /** Close the current paragraph: trim whitespace and re-base any ruby offsets. */
    fun endParagraph() {
        val raw = sb.toString()
        // U+3000 (ideographic space) is not in this set, so full-width indentation survives the
        // trim.
        val isWs = { c: Char -> c == ' ' || c == '\t' || c == '\u00a0' || c == '\r' || c == '\n' }
        var a = 0; var b = raw.length
        while (a < b && isWs(raw[a])) a++
        while (b > a && isWs(raw[b - 1])) b--
        val text = raw.substring(a, b)
        if (text.isNotEmpty()) {
            // Every ruby moves left by the leading whitespace removed; a range that then falls
            // outside the text is dropped.
            val shift = a
            out.add(
                Paragraph(
                    text = text,
                    ruby = ruby
                        .map { Ruby(it.start - shift, it.end - shift, it.reading) }
                        .filter { it.start >= 0 && it.end <= text.length },
                ),
            )
        }
        // Ruby is cleared even when the paragraph was empty, so stale ranges never reach the next
        // one.
        sb.setLength(0); ruby.clear()
    }

    /** Finish and return every paragraph closed so far. */
    fun build(): List<Paragraph> { endParagraph(); return out.toList() }
}
