/*
 * Splits a byte blob into bitmaps: a little-endian int count followed by that many length-prefixed
 * images. If the count is outside 1..16, the whole blob is decoded as one image.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun parseAtlasPages(data: ByteArray?): List<Bitmap> {
    if (data == null || data.size < 4) return emptyList()
    val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    val count = buf.getInt()
    if (count <= 0 || count > 16) {
        // Not a length-prefixed stream: decode the whole blob as one image.
        val bmp = BitmapFactory.decodeByteArray(data, 0, data.size)
        return if (bmp != null) listOf(bmp) else emptyList()
    }
    val pages = ArrayList<Bitmap>()
    for (i in 0 until count) {
        if (buf.remaining() < 4) break
        val len = buf.getInt()
        // Stops at the first non-positive or overrunning length and keeps the pages decoded so
        // far; pages that fail to decode are skipped.
        if (len <= 0 || buf.remaining() < len) break
        val off = buf.position()
        BitmapFactory.decodeByteArray(data, off, len)?.let { pages.add(it) }
        buf.position(off + len)
    }
    return pages
}
