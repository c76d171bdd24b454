package com.jalnonia.local

import android.graphics.Color
import com.jalnonia.Diag
import com.jalnonia.OrosApi
import com.jalnonia.book.EpubBook
import com.jalnonia.v2.App
import java.io.File
import kotlin.concurrent.thread

/**
 * Cover thumbnails for EPUB/TXT rows.
 *
 * Sources, in order:
 *   1. the server's cover for the item, when it says it has one;
 *   2. the cover inside the EPUB archive, when the book is on disk;
 *   3. a generated banner from the title hash, so every row has art.
 *
 * Decoded on a background thread and uploaded through the app's cover cache.
 */
object BookCovers {
    /**
     * Ids already queued for [requestedFor], the cover cache they went to, so each cover is fetched
     * once per cache (a new App, on a new Activity, has a new, empty one). Guarded by its own lock,
     * and an id is cleared again only when its load fails.
     */
    private val requested = HashSet<String>()
    private var requestedFor: Any? = null

    /** On-disk location of a book's cover, whether or not it exists yet.
     *  Named after the book's local file. */
    fun file(ref: Books.Ref): File =
        File(BookFiles.dir, BookFiles.localFile(ref.key, ref.format).nameWithoutExtension + ".cover.jpg")

    /** Persist cover bytes that are already at hand; bytes that do not
     *  decode as an image are ignored. */
    fun store(key: String, format: BookScanner.Format, bytes: ByteArray) {
        // Same path as file() for this key and format, so load finds it in the disk cache.
        val dest = File(BookFiles.dir, BookFiles.localFile(key, format).nameWithoutExtension + ".cover.jpg")
        val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        save(dest, bmp)
    }

    private fun save(f: File, bmp: android.graphics.Bitmap) {
        BookFiles.dir.mkdirs()
        // Written beside the target and then renamed, so a partial write is never read as a cover.
        val tmp = File(f.path + ".part")
        tmp.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, it) }
        tmp.renameTo(f)
    }

    fun load(app: App, items: List<OrosApi.LibraryItem>) {
        // add() is false for ids already present, so repeats are dropped, both across calls and
        // within one list.
        val todo = synchronized(requested) {
            if (requestedFor !== app.coverCache) { requested.clear(); requestedFor = app.coverCache }
            items.filter { requested.add(it.id) }
        }
        if (todo.isEmpty()) return
        thread(name = "book-covers", isDaemon = false) {
            for (li in todo) try {
                // An id skipped here stays in requested and is not retried.
                val ref = Books.resolve(app, li.id) ?: continue
                val bmp = bitmap(app, ref) ?: continue
                // Prefixed so it cannot collide with a music album's art
                // under the same id.
                app.coverCache.uploadFromBitmap("cover_${li.id}", bmp)
            } catch (e: Exception) {
                Diag.report("books:cover", e, li.id)
                // Forget the id so that a later load tries again.
                synchronized(requested) { requested.remove(li.id) }
            }
        }
    }

    /**
     * Tries the disk cache, then the server, then the EPUB archive, then a generated banner.
     * Returns null only when a cached file fails to decode.
     */
    private fun bitmap(app: App, ref: Books.Ref): android.graphics.Bitmap? {
        // Disk cache first.
        val file = file(ref)
        if (file.exists()) {
            return android.graphics.BitmapFactory.decodeFile(file.path)
        }
        var bytes = ref.serverId?.takeIf { ref.hasCover }
            ?.let { app.api?.fetchBookCover(it) }

        if (bytes == null && ref.format == BookScanner.Format.EPUB && Books.isLocal(ref)) {
            try {
                bytes = EpubBook.cover(Books.file(ref))
            } catch (e: Exception) { Diag.report("books:epub-cover", e, ref.title) }
        }

        val bmp = bytes?.let { decodeScaled(it) } ?: generate(ref.title, ref.author)
        // A remote EPUB's banner is not saved, so the embedded cover can still be found once the
        // book is downloaded.
        if (bytes != null || ref.format == BookScanner.Format.TEXT || Books.isLocal(ref)) {
            save(file, bmp)
        }
        return bmp
    }

    private fun decodeScaled(bytes: ByteArray): android.graphics.Bitmap? {
        val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var s = 1
        // Halves while the result stays at least 400 wide: 1600 gives s = 4 (400 wide) and 1200
        // gives s = 2 (600 wide). If bounds decoding fails, outWidth is negative and s stays 1.
        while (opts.outWidth / (s * 2) >= 400) s *= 2
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            android.graphics.BitmapFactory.Options().apply { inSampleSize = s })
    }

    /** A full 300x420 cover: background hue from the title hash, the title
     *  wrapped at the top and the author on a darker bottom band. */
    fun generate(title: String, author: String): android.graphics.Bitmap {
        val W = 300; val H = 420
        val bmp = android.graphics.Bitmap.createBitmap(W, H, android.graphics.Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(bmp)
        // The mask keeps the value in 0..65535 even for negative hashes; for example, low bits of
        // 9029 give hue 29.
        val hueBase = ((title.hashCode().toLong() and 0xffff).toFloat() % 360f)

        c.drawColor(android.graphics.Color.HSVToColor(floatArrayOf(hueBase, 0.45f, 0.38f)))
        val bandTop = H * 0.72f
        c.drawRect(0f, bandTop, W.toFloat(),
            H.toFloat(), android.graphics.Paint().apply {
                color = android.graphics.Color.HSVToColor(floatArrayOf(hueBase, 0.55f, 0.28f))
            })

        val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE; textSize = 34f
        }
        // Wrap the title across up to 4 lines.
        val maxW = W.toFloat() - 40f
        val lines = ArrayList<String>()
        val buf = StringBuilder()
        for (ch in title) {
            // Wraps per character, not per word, at 260 px.
            if (p.measureText(buf.toString() + ch) > maxW) { lines += buf.toString(); buf.clear() }
            buf.append(ch)
            if (lines.size == 4) break
        }
        // Once four lines are full, the rest of the title is dropped.
        if (buf.isNotEmpty() && lines.size < 4) lines += buf.toString()
        // Baselines fall at 70, 114, 158 and 202.
        var y = 70f
        for (l in lines) { c.drawText(l, 20f, y, p); y += 44f }

        if (author.isNotEmpty()) {
            // Baseline is about 342, 40 px into the band; the author is drawn on one line.
            c.drawText(author, 20f, bandTop + 40f,
                android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.argb(230, 255, 255, 255); textSize = 22f
                })
        }
        return bmp
    }
}
