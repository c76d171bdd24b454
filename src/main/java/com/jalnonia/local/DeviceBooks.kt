package com.jalnonia.local

import android.content.Context
import com.jalnonia.Diag
import java.io.FileOutputStream

/** The app's built-in shelf: book files shipped as APK assets, copied into the
 *  book folder as real files and indexed under the built-in source. */
object DeviceBooks {

    const val TYPE = "device"
    const val BUILTIN_ID = "device|builtin"
    /** True for sources that live on the device. */
    fun isDevice(s: LibraryDb.Source) = s.type == TYPE
    /** Source id of the on-device files shelf. */
    const val FILES_ID = "device|files"

    private const val ASSET_DIR = "books"

    /** Copy the built-in books into the book folder and index them under the
     *  built-in source, unless the indexed copies are already current. */
    fun installBuiltIn(ctx: Context, db: LibraryDb) {
        val assets = try {
            ctx.assets.list(ASSET_DIR)
                ?.filter { n -> BookScanner.Format.values().any { n.endsWith(".${it.ext}") } }
                ?.sorted()
        } catch (e: Exception) { Diag.report("books:builtin-list", e); null }
        // If listing fails or finds no book files, nothing is installed and the existing index is
        // left as it is.
        if (assets.isNullOrEmpty()) return
        // Ids are built from the file name, so an asset maps to the same id and file on every run.
        val ids = assets.map { "$BUILTIN_ID|$it" }
        val existing = db.books(BUILTIN_ID)
        // The shelf counts as current only if the indexed ids match the asset list exactly and
        // every file exists at its indexed size. Otherwise every asset is copied again.
        val current = existing.map { it.id }.toSet() == ids.toSet() &&
            existing.all { BookFiles.localFile(it.id, it.format).let { f ->
                f.exists() && f.length() == it.sizeBytes } }
        // The source is added before the early return, so it exists even when the books are
        // already current.
        if (db.sources().none { it.id == BUILTIN_ID })
            db.addSource(LibraryDb.Source(
                BUILTIN_ID, LibraryDb.Kind.BOOKS, TYPE, "", "", "", null, null,
                label = "青空文庫"))
        if (current) return
        BookFiles.dir.mkdirs()
        // A failing asset is reported and skipped, and the rest are still stored.
        val books = assets.zip(ids).mapNotNull { (name, id) ->
            try {
                val format = BookScanner.Format.values()
                    .first { name.endsWith(".${it.ext}") }
                val f = BookFiles.localFile(id, format)
                ctx.assets.open("$ASSET_DIR/$name").use { ins ->
                    FileOutputStream(f).use { ins.copyTo(it) } }
                BookFiles.open(f, format).use { src ->
                    val meta = src.meta
                    LibraryDb.Book(id, BUILTIN_ID, name, format,
                        meta.title.ifBlank { name.substringBeforeLast('.') },
                        meta.author, meta.language, meta.chapterCount,
                        f.length(), meta.vertical)
                }
            } catch (e: Exception) { Diag.report("books:builtin", e, name); null }
        }
        db.storeBooks(BUILTIN_ID, books)
        Diag.crumb("books", "built-in shelf: ${books.size} books")
    }
}
