package com.jalnonia.book

/**
 * The one contract every format provides and the reader consumes.
 */
interface BookSource : java.io.Closeable {
    val meta: BookMeta

    fun chapterTitle(index: Int): String

    /** Decode one chapter. */
    fun chapter(index: Int): Chapter

    /**
     * No-op by default, so sources that hold nothing open need not override it.
     */
    override fun close() {}
}
