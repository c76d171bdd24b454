package com.jalnonia.local

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.InputStream

/**
 * Everything the app needs from a tree of media: list files, read bytes for
 * metadata, open a stream for playback, and hand MediaMetadataRetriever /
 * MediaExtractor a path or URI for their own direct access.
 *
 * Implementations: local disk (FileFs), Storage Access Framework
 * content:// trees (SafFs), and SMB shares (SmbFs).
 */
interface LibraryFs {

    /** Entries up to `maxDepth` levels below the root. */
    fun walk(maxDepth: Int = 3): List<SeriesScanner.Entry>

    fun exists(path: String): Boolean

    /**
     * Stream positioned `offset` bytes into the file; readText passes 0 to read the whole file.
     */
    fun openAt(path: String, offset: Long): InputStream

    /** Whole file as UTF-8 text. */
    fun readText(path: String): String =
        openAt(path, 0).use { String(it.readBytes(), Charsets.UTF_8) }

    fun writeText(path: String, text: String)

    /** Total size of the file. */
    fun size(path: String): Long

    /** Playback URI for the file. */
    fun uri(path: String): Uri

    fun openRetriever(retriever: MediaMetadataRetriever, path: String)
    fun openExtractor(extractor: MediaExtractor, path: String)

    companion object {
        /** App Context, must be set before [of] builds a [SafFs]. */
        lateinit var context: Context

        const val FOLDER_TYPE = "folder"

        // Folder sources are cached by source id so repeated lookups return
        // the same LibraryFs instance.
        private val folders = HashMap<String, LibraryFs>()

        /** Drop a source's cached handle. Returns the evicted instance, if any. */
        fun forget(sourceId: String): LibraryFs? = synchronized(folders) { folders.remove(sourceId) }

        // Unknown source types yield null rather than throwing.
        fun of(source: LibraryDb.Source): LibraryFs? = when (source.type) {
            "smb" -> {
                // SMB sources bypass the cache; every call registers again and builds a fresh
                // SmbFs.
                val target = SmbSources.register(source.host, source.share, source.user, source.password)
                SmbFs(target, source.path)
            }
            // The lock covers both lookup and construction, so concurrent calls for one id build a
            // single instance.
            FOLDER_TYPE -> synchronized(folders) {
                // Keyed by id alone: a source whose path changed keeps its old handle until
                // [forget] evicts it.
                folders.getOrPut(source.id) {
                    // A content:// path is a SAF tree; anything else is a plain file path.
                    if (source.path.startsWith("content://")) SafFs(context, Uri.parse(source.path))
                    else FileFs(File(source.path))
                }
            }
            else -> null
        }
    }
}
