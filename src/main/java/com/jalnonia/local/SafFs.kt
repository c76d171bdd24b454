/*
 * Exposes a user-picked Storage Access Framework document tree as a LibraryFs addressed by
 * slash-separated paths relative to the tree root. walk lists the tree depth-first and records
 * each path's document id and size, while idOf resolves any path through those maps and queries
 * one folder level at a time for segments not yet cached. docUri turns the resolved id into a tree
 * document URI, which the open, uri and media methods use. Both maps are read and written only
 * while holding the lock on ids.
 */
package com.jalnonia.local

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

/**
 * SAF-mappa (használó által választott) fölötti LibraryFs.
 */
class SafFs(private val ctx: Context, private val tree: Uri) : LibraryFs {

    // útvonal (tree-gyökerétől, '/'-sel) → document-id. Gyökér: útvonal = "".
    private val ids = HashMap<String, String>()
    /**
     * Uses the same keys as ids and is filled at the same moments, so a path's size is known only
     * after walk or idOf has resolved it.
     */
    private val sizes = HashMap<String, Long>()
    private val rootId: String = DocumentsContract.getTreeDocumentId(tree)

    /**
     * dir is true only for the directory MIME type, and a null size column becomes 0.
     */
    private data class Child(val id: String, val name: String, val dir: Boolean, val size: Long)

    private fun children(docId: String): List<Child> {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val cols = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        // A null cursor is treated the same as a folder with no children.
        val c = ctx.contentResolver.query(childrenUri, cols, null, null, null) ?: return emptyList()
        return c.use {
            // toList runs inside use, so every row is read before the cursor closes, and a missing
            // display name becomes "".
            generateSequence { if (it.moveToNext()) it else null }.map { cur ->
                Child(
                    cur.getString(0),
                    cur.getString(1) ?: "",
                    cur.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                    if (cur.isNull(3)) 0L else cur.getLong(3),
                )
            }.toList()
        }.orEmpty()
    }

    override fun walk(maxDepth: Int): List<SeriesScanner.Entry> {
        val out = mutableListOf<SeriesScanner.Entry>()

        // Mélység-első bejárás, név szerint rendezve.
        fun rec(docId: String, prefix: String, depth: Int) {
            // Sorting by name makes the output order stable across calls.
            for (ch in children(docId).sortedBy { it.name }) {
                if (ch.name.startsWith(".")) continue
                if (ch.dir && NameParser.isJunkFolder(ch.name)) continue
                val path = if (prefix.isEmpty()) ch.name else "$prefix/${ch.name}"
                synchronized(ids) { ids[path] = ch.id; sizes[path] = ch.size }
                out += SeriesScanner.Entry(path, ch.dir)
                // Root children are at depth 0, so with maxDepth 2 their subfolders are listed but
                // not entered, and maxDepth 1 or less lists only the top level.
                if (ch.dir && depth + 1 < maxDepth) rec(ch.id, path, depth + 1)
            }
        }
        rec(rootId, "", 0)
        return out
    }

    /** Útvonal → document-id; lépcsőnként cache-eli (a SAF-ban nincs útvonal→id). */
    private fun idOf(path: String): String? {
        if (path.isEmpty()) return rootId
        // A cached full path skips the per-segment walk.
        synchronized(ids) { ids[path]?.let { return it } }
        var cur = rootId
        var cum = ""
        // For "a/b/c" with only "a" cached, this queries a's children for "b", then b's children
        // for "c". It returns null at the first missing segment and takes the first child with a
        // matching name.
        for (seg in path.split('/')) {
            cum = if (cum.isEmpty()) seg else "$cum/$seg"
            val hit = synchronized(ids) { ids[cum] }
            cur = if (hit != null) {
                hit
            } else {
                val ch = children(cur).firstOrNull { it.name == seg } ?: return null
                synchronized(ids) { ids[cum] = ch.id; sizes[cum] = ch.size }
                ch.id
            }
        }
        return cur
    }

    private fun docUri(path: String): Uri =
        DocumentsContract.buildDocumentUriUsingTree(tree, idOf(path) ?: throw FileNotFoundException(path))

    override fun exists(path: String) = idOf(path) != null

    override fun size(path: String): Long {
        // This is called only to fill sizes, so an unresolvable path and the root "" both yield 0.
        idOf(path)
        return synchronized(ids) { sizes[path] } ?: 0L
    }

    override fun openAt(path: String, offset: Long): InputStream {
        // docUri throws FileNotFoundException before any descriptor is opened.
        val pfd = ctx.contentResolver.openFileDescriptor(docUri(path), "r") ?: throw FileNotFoundException(path)
        // Closing the stream also closes the parcel descriptor.
        val s = object : FileInputStream(pfd.fileDescriptor) {
            override fun close() {
                try { super.close() } finally { pfd.close() }
            }
        }
        // A zero or negative offset leaves the stream at the start.
        // A descriptor that cannot seek fails here, and the stream (with it) is closed.
        if (offset > 0) try { s.channel.position(offset) } catch (e: Exception) { s.close(); throw e }
        return s
    }

    override fun writeText(path: String, text: String) {
        // A path without '/' creates the document in the tree root.
        val parent = idOf(path.substringBeforeLast('/', "")) ?: throw FileNotFoundException(path)
        val name = path.substringAfterLast('/')
        val created = DocumentsContract.createDocument(
            ctx.contentResolver, DocumentsContract.buildDocumentUriUsingTree(tree, parent),
            "application/x-subrip", name,
        ) ?: throw IOException("cannot create $name")
        // A null output stream is reported as IOException, and the created document's id is not
        // added to ids.
        ctx.contentResolver.openOutputStream(created)?.use { it.write(text.toByteArray()) }
            ?: throw IOException("cannot write $name")
    }

    override fun uri(path: String): Uri = docUri(path)

    /**
     * A path that cannot be resolved throws FileNotFoundException before the extractor is touched.
     */
    override fun openExtractor(extractor: MediaExtractor, path: String) =
        extractor.setDataSource(ctx, docUri(path), null)

    override fun openRetriever(retriever: MediaMetadataRetriever, path: String) =
        retriever.setDataSource(ctx, docUri(path))
}
