/*
 * Adapts a local directory tree to LibraryFs by resolving every slash-separated relative path
 * against root, with the empty path meaning root itself, so paths returned by walk can be passed
 * back unchanged to exists, size, openAt and the media setters.
 */
package com.jalnonia.local

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * The [LibraryFs] facade over a [File] root. Paths are forward-slash relative to [root].
 * [openAt] seeks via a FileChannel so reads can start at an offset.
 */
class FileFs(private val root: File) : LibraryFs {

    private fun file(path: String) = if (path.isEmpty()) root else File(root, path)

    override fun walk(maxDepth: Int): List<SeriesScanner.Entry> {
        val out = ArrayList<SeriesScanner.Entry>()
        fun rec(dir: File, prefix: String, depth: Int) {
            // listFiles gives null for a non-directory or unreadable folder, which ends that
            // branch silently; sorting by name keeps the output order repeatable.
            val kids = dir.listFiles()?.sortedBy { it.name } ?: return
            for (k in kids) {
                if (k.name.startsWith(".")) continue
                if (k.isDirectory && NameParser.isJunkFolder(k.name)) continue
                val rel = if (prefix.isEmpty()) k.name else "$prefix/${k.name}"
                out += SeriesScanner.Entry(rel, k.isDirectory)
                // Root's children are depth 0, so maxDepth 1 lists only top-level entries and
                // maxDepth 2 also lists their contents; even maxDepth 0 still lists the top level.
                if (k.isDirectory && depth + 1 < maxDepth) rec(k, rel, depth + 1)
            }
        }
        rec(root, "", 0)
        return out
    }

    override fun exists(path: String) = file(path).exists()

    override fun size(path: String) = file(path).length()

    /**
     * A zero or negative offset skips the seek and reads from the start.
     */
    override fun openAt(path: String, offset: Long): InputStream =
        FileInputStream(file(path)).apply { if (offset > 0) channel.position(offset) }

    override fun writeText(path: String, text: String) { file(path).writeText(text) }

    override fun readText(path: String): String = super.readText(path)

    override fun uri(path: String): Uri = Uri.fromFile(file(path))

    override fun openExtractor(extractor: MediaExtractor, path: String) =
        extractor.setDataSource(file(path).path)

    override fun openRetriever(retriever: MediaMetadataRetriever, path: String) =
        retriever.setDataSource(file(path).path)
}
