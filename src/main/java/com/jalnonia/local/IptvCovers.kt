package com.jalnonia.local

import com.jalnonia.Diag
import com.jalnonia.OrosApi
import com.jalnonia.v2.App
import java.util.HashMap

object IptvCovers {
    private const val TMDB_IMG = "https://image.tmdb.org/t/p/w500"

    // Disk cache for IPTV posters, filled by a small pool of background workers.
    @Volatile var dir: java.io.File? = null

    /**
     * With no dir set, nothing is read from or written to disk, but image() still downloads.
     */
    private fun file(itemId: String): java.io.File? = dir?.let {
        it.mkdirs(); java.io.File(it, itemId.replace(':', '_') + ".jpg")
    }

    // Asks are queued and drained by a capped pool of workers; an item asked
    // for again within RETRY_MS is not queued twice.
    private val asked = HashMap<String, Long>()
    private val queue = java.util.concurrent.LinkedBlockingDeque<Pair<App, OrosApi.LibraryItem>>()

    fun want(app: App, item: OrosApi.LibraryItem) {
        val now = System.currentTimeMillis()
        synchronized(asked) {
            val last = asked[item.id]
            if (last != null && now - last < RETRY_MS) return
            asked[item.id] = now
        }
        // Newest asks are served first.
        queue.addFirst(app to item)
        // The unlocked check skips the lock once both workers run. The locked recheck keeps the
        // count at WORKERS or below.
        if (workers < WORKERS) synchronized(this) {
            if (workers < WORKERS) {
                workers++
                kotlin.concurrent.thread(name = "iptv-covers") { work() }
            }
        }
    }

    private const val WORKERS = 2
    @Volatile private var workers = 0

    // Minimum gap between two asks for the same item.
    private const val RETRY_MS = 8000L

    private fun work() {
        try {
            while (true) {
                // An idle worker exits after 5 s. The finally block frees its slot so want() can
                // start a new one.
                val (app, item) = queue.pollFirst(5, java.util.concurrent.TimeUnit.SECONDS) ?: return
                // Another ask may already have filled the cache for this key.
                if (app.coverCache.resident("cover_" + item.id)) continue
                try {
                    val bmp = bitmap(item)
                    if (bmp == null) {
                        // Push the next ask about a minute out so a missing
                        // poster is not fetched again on every bind.
                        synchronized(asked) { asked[item.id] = System.currentTimeMillis() + 60_000 }
                        continue
                    }
                    app.coverCache.uploadFromBitmap("cover_" + item.id, bmp)
                } catch (e: Exception) {
                    Diag.report("iptv:cover", e, item.id)
                }
            }
        } finally {
            // An ask queued after the poll timed out, while want() still saw every slot taken,
            // gets a worker here.
            synchronized(this) {
                workers--
                if (queue.isNotEmpty()) { workers++; kotlin.concurrent.thread(name = "iptv-covers") { work() } }
            }
        }
    }

    private fun bitmap(item: OrosApi.LibraryItem): android.graphics.Bitmap? = if (item.posterPath.isEmpty())
        // No poster path: generate a cover from the title.
        BookCovers.generate(item.title(), "")
    else image(item.id, item.posterPath)

    // What the disk already holds, cheaply: no network, no worker.
    fun cached(key: String): android.graphics.Bitmap? {
        val f = file(key) ?: return null
        if (!f.isFile || f.length() <= 0L) return null
        // An undecodable file is deleted so the next ask downloads it again.
        return android.graphics.BitmapFactory.decodeFile(f.path) ?: run { f.delete(); null }
    }

    // Warms the disk cache for a poster in the background.
    fun prefetch(key: String, tmdbPath: String) {
        if (tmdbPath.isEmpty() || cached(key) != null) return
        kotlin.concurrent.thread(name = "iptv-prefetch") {
            try { image(key, tmdbPath) } catch (e: Exception) { Diag.report("iptv:prefetch", e, key) }
        }
    }

    // The cached bitmap for a TMDB poster path, downloading on first ask.
    fun image(key: String, tmdbPath: String): android.graphics.Bitmap? {
        if (tmdbPath.isEmpty()) return null
        val f = file(key)
        if (f != null && f.isFile && f.length() > 0L)
            android.graphics.BitmapFactory.decodeFile(f.path)?.let { return it }
            ?: f.delete()
        // Full URLs are used as given. Other paths are relative to the w500 TMDB base.
        val url = if (tmdbPath.startsWith("http")) tmdbPath else TMDB_IMG + tmdbPath
        val bytes = download(url) ?: return null
        val bmp = decodeScaled(bytes) ?: return null
        if (f != null) try {
            // The JPEG is written to a ".part" file and renamed, so the final path never holds a
            // half-written image.
            val tmp = java.io.File(f.path + ".part")
            tmp.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, it) }
            tmp.renameTo(f)
        } catch (e: Exception) { Diag.report("iptv:cover-cache", e, key) }
        return bmp
    }

    private fun download(url: String): ByteArray? {
        val c = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        try {
            c.connectTimeout = 15000; c.readTimeout = 15000; c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", Iptv.USER_AGENT)
            if (c.responseCode != 200) return null
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }

    // Downsamples by powers of two while the width stays at least 320px.
    private fun decodeScaled(bytes: ByteArray): android.graphics.Bitmap? {
        val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        // With a width of 2000, 1000 and 500 both stay at or above 320, so sample becomes 4 and
        // the decoded width is 500. If the bounds decode fails, outWidth is not positive and
        // sample stays 1.
        while (opts.outWidth / (sample * 2) >= 320) sample *= 2
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            android.graphics.BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
