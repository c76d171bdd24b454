package com.jalnonia.v2

import com.jalnonia.book.BookSource
import com.jalnonia.book.WholeBook
import java.io.IOException

/**
 * A document the reader can open: it has an id, a [kind] (whose reader settings it uses) and a
 * title, opens into a [BookSource], and maps reading positions to and from
 * a saved int offset.
 */
interface ReaderDoc {
    val id: String
    val kind: ReaderPrefs.Kind
    fun title(): String

    /** Optional header shown above the text; none by default. */
    fun header(): ReaderHeader? = null

    /** Context used when flagging: the doc id at offset 0 by default. */
    fun flagContext(): Pair<String, Int> = id to 0

    /**
     * The checked IOException is declared for Java callers; Kotlin callers must still catch it
     * themselves.
     */
    @Throws(IOException::class)
    fun open(app: App): BookSource

    /** Landing position in the book, as a saved int offset. */
    fun resumeAt(app: App, whole: WholeBook): Int

    /** Persist a reading position. */
    fun saveProgress(app: App, offset: Int)
}
