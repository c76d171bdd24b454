/*
 * Presents one news article as a one-chapter BookSource. The metadata, title and paragraphs all
 * come from the article's headline, source and body. Each ruby span is converted from a start and
 * length into a start and an end offset.
 */
package com.jalnonia.book

import com.jalnonia.News

/**
 * A news article as a single-chapter [BookSource].
 */
class NewsBook(private val article: News.Article) : BookSource {

    override val meta: BookMeta = BookMeta(
        title = article.title.text,
        author = article.source?.name ?: "",
        language = "ja",
        chapterCount = 1,
        vertical = false,
        publisher = article.source?.attribution ?: "",
        date = article.published,
    )

    override fun chapterTitle(index: Int): String = article.title.text

    /**
     * The index is ignored, and each call rebuilds the paragraphs from the article.
     */
    override fun chapter(index: Int): Chapter {
        val paras = article.paragraphs.map { p ->
            Paragraph(p.text, p.ruby.map { it.toRuby() })
        }
        return Chapter(0, article.title.text, paras)
    }

    /** The headline's ruby. */
    fun titleRuby(): List<Ruby> = article.title.ruby.map { it.toRuby() }

    /**
     * For example, start 3 and length 2 give Ruby(3, 5, reading).
     */
    private fun News.Ruby.toRuby() = Ruby(start, start + length, reading)
}
