/*
 * Passes reads through to the wrapped stream while keeping a running byte total in count.
 */
package com.jalnonia.jp.builder

import java.io.InputStream

/** Counts bytes pulled through read(). */
internal class CountingStream(private val inner: InputStream) : InputStream() {
    var count = 0L
    override fun read(): Int = inner.read().also { if (it >= 0) count++ }
    /**
     * Only positive results are added, so an end-of-stream -1 leaves the total unchanged.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int =
        inner.read(b, off, len).also { if (it > 0) count += it }
    override fun close() = inner.close()
}
