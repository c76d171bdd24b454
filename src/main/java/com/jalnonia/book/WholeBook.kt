package com.jalnonia.book

import java.io.IOException

/**
 * The whole book flattened into one character-offset space. Entry offsets are global
 * character offsets (a `+1` paragraph separator is counted, so entry N starts right after
 * entry N−1).
 */
class WholeBook private constructor(
    val entries: List<Entry>,
    val chapterStarts: IntArray,
    val chapterTitles: List<String>,
    /** Total characters across the whole book. */
    val charCount: Int,
) {
    /** One paragraph or chapter heading with its chapter and global offset. */
    data class Entry(
        val text: String,
        val ruby: List<Ruby>,
        val chapter: Int,
        val heading: Boolean,
        val offset: Int,
    )

    /** Character offset of a position, from the top of the book. */
    fun globalOffset(chapter: Int, offset: Int): Int =
        (if (chapter > 0) chapterStarts.getOrNull(chapter) ?: 0 else 0) + offset

    /** The chapter containing a global character [g]. */
    fun chapterAt(g: Int): Int {
        var best = 0
        for (c in chapterStarts.indices) {
            // Ties resolve to the later index, so an empty chapter sharing its start with the next
            // one yields to it, an empty first chapter included.
            if (chapterStarts[c] <= g) best = c
        }
        return best
    }

    companion object {
        @Throws(IOException::class)
        fun build(src: BookSource): WholeBook {
            val entries = ArrayList<Entry>()
            val count = src.meta.chapterCount
            val starts = IntArray(count)
            val titles = ArrayList<String>()
            var off = 0
            for (ci in 0 until count) {
                val ch = src.chapter(ci)
                titles.add(ch.title)
                starts[ci] = off
                // The start is recorded before this skip, so an empty chapter gets the same start
                // as the chapter after it.
                if (ch.charCount == 0) continue               // empty chapter: no entries
                if (ch.title.isNotBlank()) {
                    // The heading takes up offset space too. A one-char title at 0 puts the first
                    // paragraph at 2.
                    entries.add(Entry(ch.title, emptyList(), ci, true, off)); off += ch.title.length + 1
                }
                for (p in ch.paragraphs) {
                    entries.add(Entry(p.text, p.ruby, ci, false, off)); off += p.text.length + 1
                }
            }
            // Total = the loop has emitted text+1 per entry, so subtract the one trailing separator
            // (off = total+1 whenever anything was emitted; a truly empty book stays 0).
            return WholeBook(entries, starts, titles, if (off > 0) off - 1 else 0)
        }
    }
}
