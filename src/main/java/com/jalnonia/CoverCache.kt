package com.jalnonia

import android.graphics.Bitmap

/**
 * Poster covers by key (`cover_<itemId>`, `cover_news:<sourceId>`, `cover_jlpt:<examId>`), drawn
 * from fixed slots of the cover texture (the own texture of [atlas], layer -2).
 *
 * [uploadFromBitmap] runs on worker threads: it keeps a slot-sized copy of the bitmap on the CPU
 * (up to [KEEP] covers, least recently used dropped first). [getUV] runs on the GL thread while a
 * screen draws; it gives the key a slot (the least recently drawn one) and sends the copy to GL
 * when the slot doesn't hold it yet. Other screens write into the same texture (they shelf-pack
 * their own images from its corner), so when no cover has been drawn for a while every slot is
 * taken as overwritten and is sent again on its next draw.
 */
class CoverCache(private val atlas: ThumbnailAtlas) {

    data class SlotUV(val u0: Float, val v0: Float, val u1: Float, val v1: Float)

    private class Kept(val bmp: Bitmap, var version: Int)
    private class Slot(val x: Int, val y: Int, val uv: SlotUV) {
        var key: String? = null
        var version = -1
        var lastUse = 0L
    }

    private val kept = object : LinkedHashMap<String, Kept>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Kept>) = size > KEEP
    }
    private var versions = 0
    private var slots: Array<Slot> = emptyArray()
    private val byKey = HashMap<String, Slot>()
    private var lastDrawNs = 0L
    private var lastTex = 0

    private val slotW get() = atlas.size / COLS
    private val slotH get() = slotW * 10 / 7

    /** Keeps [bmp] for [key]; an existing cover is only replaced when [force]. Any thread. */
    fun uploadFromBitmap(key: String, bmp: Bitmap, force: Boolean = false) {
        synchronized(kept) { if (!force && kept.containsKey(key)) return }
        val scaled = Bitmap.createScaledBitmap(bmp, slotW, slotH, true)
        val copy = if (scaled.config == Bitmap.Config.ARGB_8888) scaled
            else scaled.copy(Bitmap.Config.ARGB_8888, false)
        synchronized(kept) { kept[key] = Kept(copy, ++versions) }
    }

    /** True while a cover for [key] is kept (drawable without a new upload). */
    fun resident(key: String): Boolean = synchronized(kept) { kept.containsKey(key) }

    /** Forgets every cover. Any thread. */
    fun invalidateAll() = synchronized(kept) { kept.clear(); versions++ }

    /** UV of [key]'s slot, or null when no cover is kept for it. GL thread. */
    fun getUV(key: String): SlotUV? {
        val k = synchronized(kept) { kept[key] } ?: return null
        if (slots.isEmpty()) makeSlots()
        val now = System.nanoTime()
        // A gap in drawing means another screen may have written over the slots; a new texture
        // (GL context lost) holds none of them.
        if (now - lastDrawNs > STALE_NS || atlas.ownTextureId != lastTex) for (s in slots) s.version = -1
        lastDrawNs = now; lastTex = atlas.ownTextureId
        var slot = byKey[key]
        if (slot == null) {
            slot = slots.minByOrNull { it.lastUse }!!
            slot.key?.let { byKey.remove(it) }
            slot.key = key; slot.version = -1
            byKey[key] = slot
        }
        slot.lastUse = now
        if (slot.version != k.version) {
            send(slot, k.bmp)
            slot.version = k.version
        }
        return slot.uv
    }

    private fun makeSlots() {
        val side = atlas.size
        val list = ArrayList<Slot>()
        val w = slotW; val h = slotH; val s = side.toFloat()
        for (row in 0 until side / h) for (col in 0 until COLS) {
            val x = col * w; val y = row * h
            list.add(Slot(x, y, SlotUV(x / s, y / s, (x + w) / s, (y + h) / s)))
        }
        slots = list.toTypedArray()
    }

    private fun send(slot: Slot, bmp: Bitmap) = atlas.sendOwn(slot.x, slot.y, bmp)

    private companion object {
        const val COLS = 10
        const val KEEP = 160
        const val STALE_NS = 300_000_000L
    }
}
