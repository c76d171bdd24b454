/*
 * Adapts a library item to ReaderDoc. open resolves the Books reference once and caches it in ref,
 * which title and saveProgress rely on, so progress is saved only after open has succeeded.
 */
package com.jalnonia.v2

import com.jalnonia.OrosApi
import com.jalnonia.book.BookSource
import com.jalnonia.book.WholeBook
import com.jalnonia.local.Books

// Reader document for a library book: resolved through Books, its file
// ensured locally, then opened as a BookSource.
class BookDoc(
        private val item: OrosApi.LibraryItem,
        private val startChapter: Int,
        private val startOffset: Int
) : ReaderDoc {
    override val id: String get() = item.id
    override val kind: ReaderPrefs.Kind = ReaderPrefs.Kind.BOOK
    override fun title(): String = ref?.title ?: item.title()

    private var ref: Books.Ref? = null

    override fun open(app: App): BookSource {
        val r = ref ?: Books.resolve(app, item.id) ?: error("book not in library")
        ref = r
        Books.ensureFile(app, r)
        return Books.open(r)
    }

    /**
     * Clamped to 0..charCount, so a computed offset of 5200 in a 5000-character book resumes at
     * 5000.
     */
    override fun resumeAt(app: App, whole: WholeBook): Int =
            whole.globalOffset(startChapter, startOffset).coerceIn(0, whole.charCount)

    override fun saveProgress(app: App, offset: Int) {
        val r = ref ?: return
        Books.saveProgress(app, r, 0, offset)
    }
}
