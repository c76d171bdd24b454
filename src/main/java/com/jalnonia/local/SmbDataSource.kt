/*
 * Streams a file from an SMB share into media3: open splits the URI into host, share and path,
 * finds the registered source, stats the file to size the range and opens a stream at the offset;
 * read serves bytes capped by what remains; close releases the stream and ends the transfer.
 */
package com.jalnonia.local

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.jalnonia.Diag
import java.io.IOException
import java.io.InputStream

// media3 DataSource over the embedded SMB client. ExoPlayer does ranged
// reads across a play: open(dataSpec) seeks to dataSpec.position and serves
// at most dataSpec.length bytes (C.LENGTH_UNSET leaves the rest of the file),
// and a seek issues a fresh open at the new position. Each open maps straight
// to SmbSource.openAt — no buffering beyond what the stream itself reads ahead.
@OptIn(UnstableApi::class)
class SmbDataSource : BaseDataSource(true) {
    override fun getUri(): Uri? = uri

    private var uri: Uri? = null
    private var stream: InputStream? = null
    private var remaining: Long = 0L
    private var opened: Boolean = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)

        val u = dataSpec.uri
        val host = u.host ?: throw IOException("smb uri without host: $u")
        val segments = u.pathSegments
        if (segments.size < 2) throw IOException("smb uri needs share and path: $u")
        val share = segments[0]
        val path = segments.drop(1).joinToString("/")

        val source = SmbSources.get(host, share) ?: throw IOException("no SMB source registered for $host/$share")
        val fullSize = try {
            source.size(path)
        } catch (e: Exception) {
            throw IOException("smb stat failed: ${e.message}", e)
        }
        val start = dataSpec.position
        // A start equal to the size is allowed and leaves zero remaining, so the first read
        // reports end of input.
        if (start > fullSize) throw IOException("position $start past end $fullSize")
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else fullSize - start

        stream = try {
            source.openAt(path, start)
        } catch (e: Exception) {
            throw IOException("smb open failed: ${e.message}", e)
        }
        // Set before transferStarted so close reports exactly one matching transferEnded; if
        // anything above throws, it stays false.
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val input = stream ?: return C.RESULT_END_OF_INPUT
        // Asks the stream for no more than the range still owed: with 100 bytes left and a
        // 4096-byte buffer, at most 100 bytes are read.
        val want = if (remaining == C.LENGTH_UNSET.toLong()) length.toLong() else minOf(remaining, length.toLong())
        val read = input.read(buffer, offset, want.toInt())
        if (read < 0) return C.RESULT_END_OF_INPUT
        if (remaining != C.LENGTH_UNSET.toLong()) remaining -= read
        bytesTransferred(read)
        return read
    }

    override fun close() {
        try {
            stream?.close()
        } catch (e: Exception) {
            Diag.report("smb:close", e)
        }
        stream = null
        if (opened) {
            opened = false
            transferEnded()
        }
        uri = null
    }

    class Factory : DataSource.Factory {
        /**
         * Each call returns a fresh instance, since one instance holds the state of a single open
         * range.
         */
        override fun createDataSource(): DataSource = SmbDataSource()
    }
}
