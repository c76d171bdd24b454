package com.jalnonia

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Disk cache of album covers. Each cover is stored as "<id>.jpg" in [dir] and decoded on demand.
 */
class CoverStore(private val dir: File) {
    init { dir.mkdirs() }

    fun file(id: String): File = File(dir, "$id.jpg")
    /**
     * A zero-length file counts as missing, so missing() lists it again.
     */
    fun has(id: String): Boolean = file(id).let { it.isFile && it.length() > 0 }
    fun missing(ids: Collection<String>): List<String> = ids.filter { !has(it) }
    val count: Int get() = dir.listFiles()?.count { it.name.endsWith(".jpg") } ?: 0

    /** Save the cover bytes as they are. Atomic via .part rename. */
    fun save(id: String, jpeg: ByteArray) {
        if (jpeg.isEmpty()) return
        val tmp = File(dir, "$id.jpg.part")
        tmp.writeBytes(jpeg)
        // If the rename fails, the old cover is removed and the rename is tried once more. A
        // second failure leaves the .part file for prune.
        if (!tmp.renameTo(file(id))) { file(id).delete(); tmp.renameTo(file(id)) }
    }

    /**
     * Decode a cached cover DOWN-SAMPLED toward [minW]x[minH] (power-of-two), so a small tile never
     * decodes the full image. An unreadable file is deleted.
     */
    fun load(id: String, minW: Int, minH: Int): Bitmap? {
        val f = file(id)
        if (!f.isFile) return null
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, opts)
        // A bounds-only decode of an unreadable file leaves the sizes non-positive, so the file is
        // deleted and reported as absent.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) { f.delete(); return null }
        var s = 1
        // Halves the decode while both sides stay at least minW x minH. For example, 1000x800 with
        // 200x200 gives s=4, which decodes to 250x200.
        while (opts.outWidth / (s * 2) >= minW && opts.outHeight / (s * 2) >= minH) s *= 2
        return BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply {
            inSampleSize = s; inPreferredConfig = Bitmap.Config.ARGB_8888
        })
    }

    /** Delete covers not in [keep] and any leftover .part files. */
    fun prune(keep: Collection<String>) {
        val keepSet = keep.toHashSet()
        dir.listFiles()?.forEach { f ->
            val id = f.name.removeSuffix(".jpg")
            if (f.name.endsWith(".jpg") && id !in keepSet) f.delete()
            // Names like "<id>.jpg.part" do not end in ".jpg", so only this check removes them.
            if (f.name.endsWith(".part")) f.delete()
        }
    }

    fun clear() { dir.listFiles()?.forEach { it.delete() } }
}
