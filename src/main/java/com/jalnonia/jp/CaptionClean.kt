package com.jalnonia.jp

/**
 * Normalize incoming caption text for ANALYSIS (tokenization + lookup).
 *
 * Parenthesized annotations are stripped, unmatched brackets, decorative marks and
 * invisible characters are removed, and runs of spaces are collapsed, so only the
 * text worth looking up remains.
 */
object CaptionClean {

    // Innermost parenthesized group of CJK/Latin brackets, revisited until stable
    // so nested annotations are dropped whole. [^（）()]* forbids inner brackets,
    // guaranteeing termination at the innermost level.
    private val parenGroup = Regex("[（(][^（）()]*[）)]")
    // Decorative display marks that are not words to look up.
    private val captionMark = Regex("[➡☎]")
    // Unmatched brackets left over after the paired groups are gone.
    private val strayBracket = Regex("[（）()]")
    // Soft hyphen, zero-width and bidi control characters: invisible but real.
    // (Literal range escapes, not raw invisible chars, so the intent is auditable.)
    private const val INVISIBLE = "\\u00AD\\u200B-\\u200F\\u202A-\\u202E\\u2066-\\u2069\\uFEFF"
    private val invisible = Regex("[$INVISIBLE]")
    // Collapse runs of 2+ spaces/ideographic-spaces.
    private val multiSpace = Regex("[ \\u3000]{2,}")
    // Lines made only of music marks, wave dashes, whitespace or invisible chars
    // -> treat as nothing to look up.
    private val musicOnly = Regex("^[♬♪～〜\\s\\u3000$INVISIBLE]+$")

    /**
     * Clean a single caption line. Returns "" if nothing lookup-worthy remains.
     */
    fun line(text: String): String {
        var s = text
        // 1. Strip innermost parenthesized groups (dense proper-noun annotations).
        while (true) {
            // Each changing pass removes at least one bracket pair, so the loop ends. Example:
            // "a(b(c)d)e" becomes "a(bd)e", then "ae". This must run before stray brackets are
            // dropped, or the annotation text would survive.
            val n = parenGroup.replace(s, "")
            if (n == s) break
            s = n
        }
        // 2. Drop invisible/zero-width chars (see INVISIBLE above).
        s = invisible.replace(s, "")
        // 3. Drop common decorative caption marks that are not words to learn.
        s = captionMark.replace(s, "")
        // 4. Drop unmatched (non-pairing) brackets.
        s = strayBracket.replace(s, "")
        // 5. Collapse repeated spaces and trim.
        s = multiSpace.replace(s, " ").trim()
        // 6. Nothing lookup-worthy left (empty, music marks, or invisible-only) -> "".
        return if (s.isEmpty() || s.matches(musicOnly)) "" else s
    }

    /**
     * Whole-document clean for an .srt blob — operate on the TEXT LINES only and
     * keep each cue's timing line unchanged. Cues are renumbered sequentially; cues
     * whose text lines all become blank after normalization are dropped, as are
     * blocks without a timing line.
     */
    fun srt(content: String): String {
        val out = StringBuilder(content.length)
        var index = 0
        // Blocks are separated by blank lines.
        for (block in content.replace("\r\n", "\n").trim().split("\n\n")) {
            val blockLines = block.trim().split("\n")
            // Empty or all-blank content trims to "" and splits into one empty block, which is
            // skipped here.
            if (blockLines.isEmpty() || blockLines[0].isEmpty()) continue
            // The `time --> time` line is within the leading 2 lines, past an optional
            // numeric sequence counter. Only the text lines below it are cleaned.
            val timeIdx = blockLines.take(2).indexOfFirst { it.contains("-->") }
            // A block without a timing line does not use up an index number.
            if (timeIdx < 0) continue
            var body = blockLines.drop(timeIdx + 1).joinToString("\n")
            // Strip parenthesized groups, including ones spanning several text lines.
            while (true) { val n = parenGroup.replace(body, ""); if (n == body) break; body = n }
            // Lines emptied by the cleaning are removed here, so blank text lines are never
            // written.
            val texts = body.split("\n").map { line(it) }.filter { it.isNotEmpty() }
            if (texts.isEmpty()) continue
            index++
            // Rewrite the index so every emitted cue stays sequentially numbered.
            out.append(index).append('\n').append(blockLines[timeIdx]).append('\n')
            for (t in texts) out.append(t).append('\n')
            out.append('\n')
        }
        // Returns "" when no cue survives. Otherwise every cue, the last included, ends with a
        // blank line.
        return out.toString()
    }
}
