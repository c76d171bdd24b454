package com.jalnonia.book

/**
 * The one contract every format provides and the reader consumes.
 */
interface BookSource {
    val meta: BookMeta

    fun chapterTitle(index: Int): String

    /** Decode one chapter. */
    fun chapter(index: Int): Chapter

    /**
     * No-op by default, so sources that hold nothing open need not override it.
     */
    fun close() {}
}
