package com.jalnonia.book

/**
 * A book parsed from Aozora-style plain text: title and author on the first two lines, an
 * optional `-----` block near the top, the body, then a footer that starts at a 底本 line.
 * Chapters open on a ［＃「…」は大/中/小見出し］ note.
 */
class TxtBook(text: String) : BookSource {

    override val meta: BookMeta
    private val chapters: List<Chapter>

    init {
        // Normalise line endings first so every later scan sees plain \n.
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')

        val bookTitle = lines.getOrNull(0)?.trim() ?: ""
        val author = lines.getOrNull(1)?.trim() ?: ""

        // When the first `-----` line is near the top, the body starts after the second one;
        // otherwise it starts right after the title and author lines.
        val blockEnds = lines.withIndex().filter { (_, l) -> l.startsWith("-----") }.map { it.index }
        val body = if (blockEnds.size >= 2 && blockEnds[0] < 12) blockEnds[1] + 1 else 2

        // Footer, found from the bottom: it starts at the last 底本 line.
        var footer = lines.size
        for (i in lines.indices.reversed()) {
            val l = lines[i]
            if (l.startsWith("底本：") || l.startsWith("底本:")) { footer = i; break }
        }
        var edition = ""
        var source = ""
        var firstPub = ""
        for (i in footer until lines.size) {
            val l = lines[i].trim()
            if (l.startsWith("底本：") || l.startsWith("底本:")) {
                source = l.substring(3).trim()
                // The line after 底本 carries the edition when it has a year in it.
                val n = lines.getOrNull(i + 1)?.trim()
                if (n != null && Regex("""\d{4}""").containsMatchIn(n) && !n.startsWith("初出"))
                    edition = n
            }
            if (l.startsWith("初出：") || l.startsWith("初出:")) firstPub = l.substring(3).trim()
        }

        // Body → paragraphs, split into chapters at heading notes.
        val all = lines.subList(body.coerceAtMost(footer), footer)
        val built = ArrayList<Chapter>()
        var title = ""
        var paras = ArrayList<Paragraph>()
        fun closeChapter() {
            val p = paras
            if (p.isNotEmpty() && p.any { !it.isBlank }) built.add(Chapter(built.size, title, p.toList()))
            paras = ArrayList()
        }
        for (l in all) {
            val heading = HEADING.find(l)
            // The heading line becomes the chapter title, not a paragraph too.
            if (heading != null) { closeChapter(); title = heading.groupValues[1]; continue }
            val p = parseLine(l)
            if (p != null) paras.add(p)
        }
        closeChapter()
        chapters = if (built.isEmpty()) listOf(Chapter(0, "", emptyList())) else built

        meta = BookMeta(
            bookTitle, author, "ja", chapters.size, false,
            date = edition, edition = source, firstPublished = firstPub,
        )
    }

    override fun chapterTitle(index: Int) = chapters[index].title
    override fun chapter(index: Int) = chapters[index]

    companion object {
        private val HEADING = Regex("［＃「([^」]+)」は[大中小]見出し］")
        private val NOTE = Regex("［＃[^］]*］")
        private val KANJI = Regex("[\u3005\u3400-\u4dbf\u4e00-\u9fff\uf900-\ufaff\u3005\u3006\u30f6]+$")

        /**
         * Parse one line: drop ［＃…］ notes, then turn ｜base《reading》 and kanji《reading》
         * into ruby. Returns null for a line that is blank after the notes are removed.
         */
        fun parseLine(raw: String): Paragraph? {
            val s = NOTE.replace(raw, "")
            if (s.isBlank()) return null
            val builder = ParagraphBuilder()
            val length = s.length
            var rubyStart = -1
            var i = 0
            while (i < length) {
                val c = s[i]
                if (c == '｜') {
                    // Explicit start of the ruby base.
                    rubyStart = builder.pending().length
                } else if (c == '《') {
                    val close = s.indexOf('》', i)
                    if (close < 0) {
                        builder.text(s.substring(i))
                        i = length
                        continue
                    }
                    i++
                    val reading = s.substring(i, close)
                    val pending = builder.pending()
                    if (rubyStart >= 0) {
                        builder.attachRuby(rubyStart, pending.length, reading)
                        rubyStart = -1
                    } else {
                        // No ｜ marker: the base is the run of kanji right before the reading.
                        val m = KANJI.find(pending)
                        if (m != null) builder.attachRuby(m.range.first, pending.length, reading)
                    }
                    i = close + 1
                    continue
                } else {
                    builder.text(c.toString())
                }
                i++
            }
            return builder.build().firstOrNull()
        }
    }
}
