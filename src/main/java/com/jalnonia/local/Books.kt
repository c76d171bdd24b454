package com.jalnonia.local

import com.jalnonia.Diag
import com.jalnonia.OrosApi
import com.jalnonia.book.BookSource
import com.jalnonia.v2.App
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/** Maps library item ids (local book ids / "srv:<id>") to readable local files,
 *  downloading server books on first read, and syncs read progress both ways
 *  (higher timestamp wins; server unreachable → local stands). */
object Books {

    private const val SRV = "srv:"

    class Ref(
        val itemId: String,       // library item id
        val title: String,
        val author: String,
        val format: BookScanner.Format,
        val chapterCount: Int,
        val vertical: Boolean,
        val sizeBytes: Long,
        val serverId: String?,    // non-null → downloadable from the server
        val key: String,          // BookFiles identity
        val hasCover: Boolean = false,
    ) { val fromServer get() = serverId != null }

    /** Turns a server book into a library row. */
    fun item(b: OrosApi.ServerBook) = OrosApi.LibraryItem(
        SRV + b.id, Library.TYPE_BOOK, b.title, b.title,
        "", b.chapterCount, 0, 0)

    fun resolve(app: App, itemId: String): Ref? =
        if (itemId.startsWith(SRV)) {
            val sid = itemId.removePrefix(SRV)
            app.serverBooks.find { it.id == sid }?.let {
                Ref(itemId, it.title, it.author,
                    if (it.format.equals("TEXT", true)) BookScanner.Format.TEXT else BookScanner.Format.EPUB,
                    it.chapterCount, it.vertical, it.sizeBytes, it.id, "srv|${it.id}",
                    it.hasCover)
            }
        } else {
            Library.book(itemId)?.let {
                Ref(itemId, it.title, it.author, it.format, it.chapterCount,
                    it.vertical, it.sizeBytes, null, it.id)
            }
        }

    fun file(ref: Ref) = BookFiles.localFile(ref.key, ref.format)

    fun isLocal(ref: Ref): Boolean {
        val f = file(ref)
        // A size of zero or less means the size is unknown, so an existing file counts. Otherwise
        // the length must match, so a partial download is not treated as a complete copy.
        return f.exists() && (ref.sizeBytes <= 0 || f.length() == ref.sizeBytes)
    }

    /** Local file, downloading server books first (onProgress → continue). */
    fun ensureFile(app: App, ref: Ref, onProgress: (Long) -> Boolean = { true }): File {
        val f = file(ref)
        if (isLocal(ref)) return f
        // A local book whose file is missing cannot be fetched, so it throws.
        val sid = ref.serverId
            ?: error("book copy missing: ${ref.title}")
        val api = app.api ?: error("not connected to the server")
        BookFiles.dir.mkdirs()
        if (!api.downloadBook(sid, f, onProgress)) error("download failed")
        return f
    }

    @Throws(IOException::class)
    fun open(ref: Ref): BookSource = BookFiles.open(file(ref), ref.format)

    /** Newest progress across local and server (higher `at` wins). */
    fun progress(app: App, ref: Ref): LibraryDb.BookProgress? {
        val local = Library.db().bookProgress(ref.key)
        val sid = ref.serverId ?: return local
        val remote = app.api?.fetchBookProgress(sid) ?: return local
        // The server copy wins only if it is strictly newer and not at the very start. A missing
        // local record counts as time 0.
        return if (remote.updatedAt > (local?.updatedAt ?: 0L) &&
            (remote.chapter > 0 || remote.charOffset > 0)) {
            // The adopted server position is stored with the server's timestamp, so the next
            // comparison runs against it.
            Library.db().saveBookProgress(ref.key, remote.chapter, remote.charOffset,
                remote.updatedAt)
            LibraryDb.BookProgress(remote.chapter, remote.charOffset, remote.updatedAt)
        } else local
    }

    /** Persist locally, then push to the server in the background (offline → the
     *  local save stands; progress sync never blocks the reader). */
    fun saveProgress(app: App, ref: Ref, chapter: Int, charOffset: Int) {
        // Timestamps are whole seconds. progress() compares them against the server's updatedAt.
        val now = System.currentTimeMillis() / 1000
        Library.db().saveBookProgress(ref.key, chapter, charOffset, now)
        val sid = ref.serverId ?: return
        val api = app.api ?: return
        thread(name = "book-progress") {
            // A failed push is only logged. The local record keeps its timestamp and can still win
            // on a later comparison.
            if (!api.putBookProgress(sid, OrosApi.BookProgress(chapter, charOffset, now))) {
                Diag.crumb("books", "progress push failed for $sid (kept locally)")
            }
        }
    }
}
