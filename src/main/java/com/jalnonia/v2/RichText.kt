/*
 * Turns a small markup string into plain text plus underline ranges, wraps that text into lines
 * that fit a pixel width, and draws them through an RC. parse runs first. The Line offsets from
 * layout index into that same Parsed text. Underlines are stored as whole-text offsets, and draw
 * clips each one to every line it crosses. height returns the same vertical extent that draw
 * advances by.
 */
package com.jalnonia.v2

/** Tiny rich-text renderer: supports <u>underline</u> and <br>. Other tags are stripped. */
object RichText {
    class Parsed(val text: String, val underlines: List<IntRange>)

    fun parse(src: String): Parsed {
        val sb = StringBuilder(); val ul = ArrayList<IntRange>()
        var i = 0; var uStart = -1
        while (i < src.length) {
            val c = src[i]
            if (c == '<') {
                val end = src.indexOf('>', i)
                // If no '>' follows, indexOf returns -1 and the '<' is kept as ordinary text.
                if (end > i) {
                    val tag = src.substring(i + 1, end).trim().lowercase()
                    when {
                        // A second opening tag restarts the underline and drops any still-open
                        // range.
                        tag == "u" -> { uStart = sb.length; i = end + 1; continue }
                        // Empty underlines, where no text sits between the tags, are not recorded.
                        tag == "/u" -> { if (uStart >= 0 && sb.length > uStart) ul.add(uStart until sb.length); uStart = -1; i = end + 1; continue }
                        tag == "br" || tag == "br/" || tag == "br /" -> { sb.append('\n'); i = end + 1; continue }
                        // Tags that don't start with a letter, such as "<3>", fail this match and
                        // fall through, so the '<' stays as literal text.
                        tag.matches(Regex("/?[a-z][a-z0-9]*.*")) -> { // unknown tag: drop
                            i = end + 1; continue
                        }
                    }
                }
            }
            sb.append(c); i++
        }
        if (uStart >= 0 && sb.length > uStart) ul.add(uStart until sb.length) // unclosed underline
        return Parsed(sb.toString(), ul)
    }

    class Line(val start: Int, val end: Int) // [start,end)

    /** Word-wrap into lines that fit maxW pixels at the given px size. */
    fun layout(rc: RC, p: Parsed, size: Int, maxW: Float): List<Line> {
        val out = ArrayList<Line>()
        val t = p.text
        var i = 0; var lineStart = 0; var lastSpace = -1
        while (i < t.length) {
            val c = t[i]
            if (c == '\n') { out.add(Line(lineStart, i)); lineStart = i + 1; lastSpace = -1; i = lineStart; continue }
            if (c == ' ') lastSpace = i
            // measure current line width including this char
            val w = rc.measureText(t.substring(lineStart, i + 1), size)
            if (w > maxW && i > lineStart) {
                // Breaks at the last space only when it lies within 16 characters of the overflow.
                // Otherwise it breaks mid-word, and character i starts the next line.
                val brk = if (lastSpace > lineStart && (i - lastSpace) < 16) lastSpace else i
                // When breaking at a space, the space itself is skipped.
                out.add(Line(lineStart, brk)); lineStart = if (brk == lastSpace) brk + 1 else brk
                lastSpace = -1; i = lineStart; continue
            }
            i++
        }
        /**
         * Adds the trailing line even when it is empty, so empty text or text ending in a newline
         * yields a final empty line.
         */
        if (lineStart <= t.length) out.add(Line(lineStart, t.length))
        return out
    }

    /** Draw lines with underlines; returns the y position after the last line. */
    fun draw(rc: RC, p: Parsed, lines: List<Line>, x: Float, yTop: Float, size: Int,
             r: Float, g: Float, b: Float, lineGap: Float = 1.25f): Float {
        val lh = rc.textHeight(size) * lineGap
        var y = yTop
        val asc = rc.textAscent(size)
        for (ln in lines) {
            val s = p.text.substring(ln.start, ln.end)
            val baseY = y + asc
            if (s.isNotEmpty()) rc.text(s, x, baseY, size, r, g, b)
            // underlines crossing this line
            for (u in p.underlines) {
                // Underline ranges are inclusive, so last+1 makes the end exclusive. For example,
                // underline 3..7 on line [5,12) gives us=5 and ue=8.
                val us = maxOf(u.first, ln.start); val ue = minOf(u.last + 1, ln.end)
                if (ue > us) {
                    val x0 = x + rc.measureText(p.text.substring(ln.start, us), size)
                    val x1 = x + rc.measureText(p.text.substring(ln.start, ue), size)
                    // The bar is 1.5dp thick, 2dp below the baseline, in the text colour.
                    rc.solid(x0, baseY + rc.dp(2f), x1 - x0, rc.dp(1.5f), r, g, b)
                }
            }
            y += lh
        }
        return y
    }

    fun height(rc: RC, lines: List<Line>, size: Int, lineGap: Float = 1.25f): Float =
        lines.size * rc.textHeight(size) * lineGap
}
