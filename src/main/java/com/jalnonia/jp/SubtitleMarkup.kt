package com.jalnonia.jp

/**
 * Cleans a subtitle line of furigana / presentation markup.
 *
 * `<rt>` and `<rp>` blocks are dropped together with their content, any other letter-initial
 * tag (`<font face="…">`, `<b>`, `<ruby>`, …) is dropped while its content is kept, ASS
 * `{\…}` override blocks are removed and a few HTML entities are decoded.
 * Output is plain, untagged, trimmed text.
 */
internal object SubtitleMarkup {

    // <rt>…</rt> blocks are reading/annotation guides — always dropped with their content.
    private val RT = Regex("""<rt\b[^>]*>.*?</rt>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    // <rp>…</rp> is the fallback "(" ")" shown by readers WITHOUT ruby support — dropped with its content.
    private val RP = Regex("""<rp\b[^>]*>.*?</rp>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    // Any remaining HTML/SSA tag: letter-initial open/close (font, b, i, u, ruby, ruby-rt open,
    // center, …). Non-letter-initial SSA overrides like `{\an8\pos(...)}` are handled separately.
    private val TAG = Regex("""</?[A-Za-z][^>]*>""")
    // ASS inline override block `{\...}`.
    private val ASS_OVERRIDE = Regex("""\{\\[^}]*\}""")
    /**
     * Map order is kept, and "&amp;" comes last, so "&amp;lt;" is decoded once and ends as "&lt;".
     */
    private val ENTITIES = mapOf("&lt;" to "<", "&gt;" to ">", "&nbsp;" to " ", "&quot;" to "\"", "&#39;" to "'", "&amp;" to "&")

    fun strip(text: String): String {
        // Fast path: most lines carry no markup.
        if ('<' !in text && '{' !in text && '&' !in text) return text
        var s = text
        // RT and RP must run before TAG, which would strip only their tags and leave the reading
        // text in the line.
        s = RT.replace(s, "")          // drop the reading guide first (its content is the noise)
        s = RP.replace(s, "")          // then the <rp> fallback brackets
        s = TAG.replace(s, "")         // then the remaining tags (kept content survives)
        s = ASS_OVERRIDE.replace(s, "")
        // Entities are decoded after tag removal, so an escaped "&lt;b&gt;" ends as a literal
        // "<b>" in the output.
        for ((ent, ch) in ENTITIES) if (ent in s) s = s.replace(ent, ch)
        return s.trim()
    }
}
