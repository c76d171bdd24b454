package com.jalnonia.v2

import com.jalnonia.News
import com.jalnonia.book.BookSource
import com.jalnonia.book.NewsBook
import com.jalnonia.book.WholeBook

/**
 * A `news:<sourceId>/<newsId>` document.
 *
 * [open] fetches the article and hands back a `NewsBook` for it, so [open]
 * may block. Progress is not kept: an article always opens at its first page.
 */
class NewsDoc(
    private val sourceId: String,
    private val newsId: String,
    /** Shown as the title until [open] has loaded the article. */
    private val listTitle: String,
) : ReaderDoc {

    /**
     * Written by open, which may run off the UI thread, and read by title and header.
     */
    @Volatile private var article: News.Article? = null

    override val id: String get() = "news:$sourceId/$newsId"
    override val kind: ReaderPrefs.Kind get() = ReaderPrefs.Kind.ARTICLE
    override fun title(): String = article?.title?.text ?: listTitle

    /** The full article once [open] has run, else null. */
    fun article(): News.Article? = article

    /**
     * The header block: image and audio keys when the article has them, the
     * audio length and a published/source line. Null until [open] has loaded
     * the article.
     */
    override fun header(): ReaderHeader? {
        val art = article ?: return null
        // A key pair is set only when the article has that media.
        val img = art.image?.let { sourceId to newsId }
        val aud = art.audio?.let { sourceId to newsId }
        // No audio gives a length of 0.
        val secs = art.audio?.seconds ?: 0f
        // An empty published label is left out, so the line may be just the source name, or empty.
        val line = listOfNotNull(News.publishedLabel(art.published).takeIf { it.isNotEmpty() }, art.source?.name)
            .joinToString("  ·  ")
        return ReaderHeader(img, aud, secs, line)
    }

    override fun open(app: App): BookSource {
        // Throws when signed out or the article can't be fetched, leaving article unchanged.
        val api = app.api ?: error("sign in to read the news")
        val a = api.fetchNewsArticle(sourceId, newsId) ?: error("article unavailable")
        article = a
        return NewsBook(a)
    }

    /** A news article always opens at its first page. */
    override fun resumeAt(app: App, whole: WholeBook): Int = 0
    override fun saveProgress(app: App, offset: Int) { /* progress is not kept */ }
}
