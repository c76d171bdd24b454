package com.jalnonia.local

import com.jalnonia.book.BookSource
import com.jalnonia.book.EpubBook
import com.jalnonia.book.TxtBook
import java.io.File

/**
 * On-disk cache of library books.
 *
 * EPUB always needs the file (ZipFile wants a seekable thing, not a
 * stream). TXT is cached too, so its charset can be detected and the text
 * decoded locally.
 *
 * The cache is disposable: delete it and the book is downloaded again the
 * next time it is needed.
 */
object BookFiles {
    // Book cache directory; must be set before anything here is called.
    lateinit var dir: File

    fun localFile(bookId: String, format: BookScanner.Format): File {
        // SHA-1 keeps ids opaque and safe to use as file names.
        val digest = java.security.MessageDigest.getInstance("SHA-1")
            .digest(bookId.toByteArray()).joinToString("") { "%02x".format(it) }
        // Keeps the first 24 of the 40 hex digits. The format's extension keeps EPUB and TXT
        // copies of one id apart.
        return File(dir, digest.take(24) + "." + format.ext)
    }

    /**
     * Download `path` into the cache unless a file of the expected size is
     * already there. A size match is taken as identity; an unknown size
     * (<= 0) always downloads again. The download goes to a temp file and is
     * renamed, so a half-finished download is never mistaken for a whole book.
     */
    fun ensureLocal(fs: LibraryFs, bookId: String, path: String, format: BookScanner.Format, size: Long): File {
        dir.mkdirs()
        val dest = localFile(bookId, format)
        // An unknown size (<= 0) never counts as a match.
        if (dest.exists() && dest.length() == size && size > 0) return dest

        val tmp = File(dest.path + ".part")
        fs.openAt(path, 0).use { input -> tmp.outputStream().use { input.copyTo(it, 64 * 1024) } }
        // If the rename fails, the old file is removed and the rename retried once; a second
        // failure throws IllegalStateException.
        if (!tmp.renameTo(dest)) { dest.delete(); check(tmp.renameTo(dest)) { "cannot place ${dest.name}" } }
        return dest
    }

    fun open(file: File, format: BookScanner.Format): BookSource = when (format) {
        BookScanner.Format.EPUB -> EpubBook.open(file)
        BookScanner.Format.TEXT -> {
            // Detect by what decodes cleanly rather than trusting the file name:
            // UTF-8 if the first bytes decode as UTF-8, otherwise Shift_JIS.
            val bytes = file.inputStream().use { val buf = ByteArray(4096); buf.copyOf(maxOf(it.read(buf), 0)) }
            // The sample may end inside a character, so only malformed bytes count, not a cut tail.
            val charset = if (Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes),
                    java.nio.CharBuffer.allocate(bytes.size), false).isError)
                java.nio.charset.Charset.forName("Shift_JIS")
            else Charsets.UTF_8
            // The whole file is decoded with the charset chosen from the sample.
            TxtBook(file.readText(charset))
        }
    }
}
