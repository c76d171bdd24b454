package com.jalnonia.local

import android.media.MediaDataSource
import com.jalnonia.Diag
import jcifs.smb.SmbRandomAccessFile

/**
 * Streams a file straight from the SMB share to the player, without a local cache.
 * MediaPlayer pulls data through readAt(); jcifs is random-access, so seeking maps to a seek on the handle.
 */
class SmbMediaDataSource(
    private val source: SmbSource,
    private val path: String,
) : MediaDataSource() {
    private val length: Long = source.size(path)
    private var raf: jcifs.smb.SmbRandomAccessFile? = null
    private var filePos = -1L

    // 256 KB read window: MediaPlayer's reads are served from it, so the server sees fewer, larger requests.
    private val window = ByteArray(WINDOW)
    private var winStart = -1L
    private var winLen = 0

    override fun getSize(): Long = length

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (size == 0) return 0
        if (position >= length) return -1
        if (winStart < 0 || position < winStart || position >= winStart + winLen) fill(position)
        if (winLen == 0) return -1
        val n = minOf(size, (winStart + winLen - position).toInt())
        System.arraycopy(window, (position - winStart).toInt(), buffer, offset, n)
        return n
    }

    private fun fill(position: Long) {
        val r = raf ?: source.randomAccess(path).also { raf = it }
        if (filePos != position) { r.seek(position); filePos = position }
        // Try to fill the WHOLE window so far fewer (and larger) server roundtrips are needed.
        val want = minOf(window.size.toLong(), length - position).toInt()
        var got = 0
        while (got < want) {
            val n = r.read(window, got, want - got)
            if (n <= 0) break
            got += n
        }
        filePos = position + got
        winStart = position
        winLen = got
    }

    override fun close() {
        try {
            raf?.close()
        } catch (e: Exception) {
            Diag.report("smb:media-close", e)
        }
        raf = null
    }

    companion object {
        private const val WINDOW = 256 * 1024
    }
}
