package com.jalnonia.book

import java.util.Locale

/**
 * XHTML → [Paragraph] list.
 *
 * Not a CSS engine: all we take from markup is where paragraphs begin and
 * end, and which text runs carry ruby. This is deliberately tolerant of
 * malformed HTML.
 */
object Html {

    // Block-level tags: each one forces a paragraph break
    private val BLOCK = setOf(
        "p", "div", "br", "h1", "h2", "h3", "h4", "h5", "h6",
        "li", "tr", "blockquote", "section", "article", "hr",
        "dd", "dt", "pre",
    )

    private val ENTITIES = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"",
        "apos" to "'", "nbsp" to " ", "ensp" to "\u2002", "emsp" to "\u2003",
        "hellip" to "…", "mdash" to "—", "ndash" to "–",
    )

    fun paragraphs(html: String): List<Paragraph> {
        // Cut to <body> when present — head holds <title>, scripts, styles
        val body = Regex("<body\\b[^>]*>").find(html)
            ?.let { html.substring(it.range.last + 1) } ?: html

        val out = ParagraphBuilder()

        var i = 0
        val n = body.length

        // Ruby capture state
        var rubyBase: StringBuilder? = null
        var rubyText: StringBuilder? = null
        var inRt = false
        var inRp = false

        // Raw text accumulates between tags; flushed into runs
        val text = StringBuilder()
        var skipUntil: String? = null   // skipping <script>/<style>/<head>

        fun flushText() {
            if (text.isEmpty()) return
            val raw = text.toString()
            text.setLength(0)
            // Text inside rp is dropped, since the reading is kept separately as ruby.
            if (inRp) return
            // Collapse source whitespace: HTML reflows it, so must we
            val collapsed = decode(raw.replace('\n', ' ').replace('\r', ' ')
                .replace(Regex(" +"), " "))
            when {
                inRt -> rubyText?.append(collapsed)
                // Text inside ruby but outside rt goes to the base, never straight to the
                // paragraph.
                rubyBase != null -> rubyBase!!.append(collapsed)
                else -> out.text(collapsed)
            }
        }

        while (i < n) {
            val c = body[i]
            // While skipping, text between tags is discarded.
            if (c != '<') { if (skipUntil == null) text.append(c); i++; continue }

            val end = body.indexOf('>', i)
            // An unclosed '<' ends parsing, so text after it is lost. Text gathered before it is
            // still flushed below.
            if (end < 0) break
            val tagBody = body.substring(i + 1, end)
            i = end + 1

            // Comment
            if (tagBody.startsWith("!--")) {
                // Searched from just past "<!--": the '>' found above may already be this
                // comment's own "-->".
                val close = body.indexOf("-->", end - tagBody.length + 3)
                i = if (close < 0) n else close + 3
                continue
            }

            val closing = tagBody.startsWith("/")
            // "/p" and "br/" both give their bare lowercase names.
            val name = tagBody.trimStart('/').trim()
                .takeWhile { !it.isWhitespace() && it != '/' }.lowercase(Locale.ROOT)

            if (skipUntil != null) {
                // Skipping ends at the first matching closing tag. Nesting of the same name is not
                // counted.
                if (closing && name == skipUntil) skipUntil = null
                continue
            }

            when {
                name == "head" || name == "script" || name == "style" ->
                    if (!closing) skipUntil = name

                name == "ruby" -> {
                    flushText()
                    if (!closing) { rubyBase = StringBuilder(); rubyText = StringBuilder() }
                    else {
                        // Tolerate missing/renamed <rt> content gracefully
                        out.rubyBase(rubyBase?.toString() ?: "", rubyText?.toString() ?: "")
                        rubyBase = null; rubyText = null
                    }
                }

                name == "rt" -> { flushText(); inRt = !closing }
                name == "rp" -> { flushText(); inRp = !closing }
                name == "rb" -> flushText()

                // Content after the closing body tag is ignored.
                name == "body" -> if (closing) { flushText(); i = n }

                name in BLOCK -> {
                    flushText()
                    out.endParagraph()
                }

                // Other inline tags (span, em, strong, a, img...) just
                // contribute their text — never add a paragraph
            }
        }
        flushText()
        return out.build()
    }

    /** Strip all tags */
    fun stripTags(s: String): String = s.replace(Regex("<[^>]*>"), "")

    fun decode(s: String): String {
        if (!s.contains('&')) return s
        // Unknown named entities stay as written. A numeric code point outside the Unicode range
        // throws instead.
        return s.replace(Regex("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);")) { m ->
            val ent = m.groupValues[1]
            when {
                ent.startsWith("#x") -> String(Character.toChars(ent.substring(2).toInt(16)))
                ent.startsWith("#") -> String(Character.toChars(ent.substring(1).toInt()))
                else -> ENTITIES[ent] ?: m.value
            }
        }
    }
}
