/*
 * Shelf-packs scaled thumbnails into a square and uploads them lazily. put scales and converts a
 * bitmap, reserves a spot on the current shelf under the entries lock, and stores the bitmap as
 * pending. getUV first sends every pending bitmap to the array layer or the own texture, then
 * returns the stored UV. initGL recreates the own texture and drops entries that were already
 * sent, so only unsent bitmaps survive a context loss.
 */
package com.jalnonia

import android.graphics.Bitmap
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Small images (continue-watching frames, episode thumbnails) shelf-packed into one square of
 * side `texArray.size`: either a layer of the [TextureArray] ([layer] ≥ 0, drawn with that layer)
 * or, with [layer] = [OWN], a GL_TEXTURE_2D of its own ([ownTextureId], drawn as layer -2: the
 * cover texture, which [CoverCache] and some screens also write into).
 *
 * [put] may be called from any thread; the packing (keys and UVs) is CPU-side, and the pixels
 * reach GL on the GL thread when [getUV] is next called. When the square is full it starts over.
 */
class ThumbnailAtlas(private val texArray: TextureArray, val layer: Int = OWN) {

    data class UV(val u0: Float, val v0: Float, val u1: Float, val v1: Float)

    /**
     * bmp holds the pixels until uploadPending sends them; null means they are already on the GPU.
     */
    private class Entry(val uv: UV, val x: Int, val y: Int, var bmp: Bitmap?)

    var ownTextureId = 0
        private set
    /**
     * Set by initGL; until then uploads wait and bitmaps stay pending.
     */
    private var ready = false
    private val entries = HashMap<String, Entry>()
    /**
     * Packing cursor: the next free x on the current shelf, the shelf's top y, and its height so
     * far.
     */
    private var shelfX = 0
    private var shelfY = 0
    private var shelfH = 0

    val size: Int get() = texArray.size

    /** Creates the own texture (if any) and queues every entry for upload again. */
    fun initGL() {
        if (layer == OWN) {
            val ids = IntArray(1)
            GLES30.glGenTextures(1, ids, 0); ownTextureId = ids[0]
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ShaderProgram.UNIT_COVER)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, ownTextureId)
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, size, size, 0,
                GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        }
        // Entries whose pixels were already sent are gone with the old context: forget them.
        synchronized(entries) { entries.values.removeAll { it.bmp == null } }
        ready = true
    }

    fun isReady(): Boolean = ready

    /** Adds (or replaces) [key], scaled down to fit a quarter of the side. Any thread. */
    fun put(key: String, bmp: Bitmap) {
        val cap = size / 4
        // Example: size 2048 gives cap 512, and a 1280×720 image gets k = 0.4 and becomes 512×288.
        // Smaller images keep their size.
        val k = minOf(1f, cap.toFloat() / maxOf(bmp.width, bmp.height))
        var img = if (k < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt().coerceAtLeast(1),
            (bmp.height * k).toInt().coerceAtLeast(1), true) else bmp
        if (img.config != Bitmap.Config.ARGB_8888) img = img.copy(Bitmap.Config.ARGB_8888, false)
        val w = img.width; val h = img.height
        synchronized(entries) {
            // Starts a new shelf below the tallest image of the current one when the image is too
            // wide for what is left.
            if (shelfX + w > size) { shelfX = 0; shelfY += shelfH; shelfH = 0 }
            // When the square is full, every key is forgotten and packing restarts at (0,0). Old
            // pixels stay until new images cover them.
            if (shelfY + h > size) { entries.clear(); shelfX = 0; shelfY = 0; shelfH = 0 }
            val s = size.toFloat()
            // Putting the same key again takes new space, and its old area is not reused.
            entries[key] = Entry(UV(shelfX / s, shelfY / s, (shelfX + w) / s, (shelfY + h) / s), shelfX, shelfY, img)
            shelfX += w; shelfH = maxOf(shelfH, h)
        }
    }

    fun getUV(key: String): UV? {
        // Sends pending pixels first so the returned UV points at uploaded pixels; this makes
        // getUV a GL-thread call.
        uploadPending()
        return synchronized(entries) { entries[key]?.uv }
    }

    /** Whether [key] is packed (CPU-side, any thread; gone again after a context loss or a wrap). */
    fun has(key: String): Boolean = synchronized(entries) { key in entries }

    fun clear() = synchronized(entries) { entries.clear(); shelfX = 0; shelfY = 0; shelfH = 0 }

    private fun uploadPending() {
        if (!ready) return
        // Takes a snapshot under the lock, so put never waits on GL uploads.
        val todo = synchronized(entries) { entries.values.filter { it.bmp != null } }
        for (e in todo) {
            val bmp = e.bmp ?: continue
            if (layer == OWN) sendOwn(e.x, e.y, bmp) else texArray.upload(layer, e.x, e.y, bmp)
            // Only this Entry is marked sent. If put replaced the key meanwhile, the new Entry
            // keeps its own bitmap for the next pass.
            e.bmp = null
        }
    }

    /** Writes [bmp] (ARGB_8888) into the own texture at ([x], [y]); nothing before it exists. GL thread. */
    fun sendOwn(x: Int, y: Int, bmp: Bitmap) {
        if (ownTextureId == 0) return
        val buf = ByteBuffer.allocateDirect(bmp.width * bmp.height * 4).order(ByteOrder.nativeOrder())
        bmp.copyPixelsToBuffer(buf); buf.position(0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + ShaderProgram.UNIT_COVER)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, ownTextureId)
        GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, x, y, bmp.width, bmp.height,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
    }

    companion object {
        const val OWN = -1
    }
}
