/*
 * Keeps downloaded episodes in one directory per hash under an offline folder, and cuts media from
 * them for peaks, frames and audio clips. enqueue adds (item, episode) pairs to a queue that one
 * background worker drains. For each pair it streams the video into a .part file, resuming with an
 * HTTP Range request when bytes already exist, renames it, fetches subtitle and peaks sidecars,
 * and writes meta.json last. Because videoFile needs both video.bin and meta.json, an episode
 * counts as done only after that last step. init must run before paths resolve under the real
 * root, and attach before downloadOne can succeed. Watch progress goes into meta.json, or into
 * pending.json under pendingLock until flushPending sends it.
 */
package com.jalnonia

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline downloads, one directory per episode hash under the app's files dir:
 *   offline/<hash>/video.bin + meta.json + subs + peaks
 */
object Offline {
    /**
     * Set by init. Until then dir and pendingFile fall back to the fixed /nonexistent parent
     * instead of the real folder.
     */
    @Volatile private var root: File? = null
    /**
     * Set by attach. downloadOne throws without it, and it supplies the token and the subtitle and
     * peaks fetches.
     */
    @Volatile private var api: OrosApi? = null

    fun init(ctx: Context) {
        // Uses the app-specific external files dir when one is returned, otherwise internal
        // storage. mkdirs creates the offline folder up front.
        root = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "offline").apply { mkdirs() }
    }

    fun attach(a: OrosApi) {
        api = a
    }

    /**
     * Every per-episode path (video, meta, subs, peaks) is derived from this, so the hash is used
     * directly as a directory name.
     */
    private fun dir(hash: String) = File(root ?: File("/nonexistent"), hash)

    /** Playable local file, or null. */
    fun videoFile(hash: String): File? =
        File(dir(hash), "video.bin").takeIf { it.isFile && it.length() > 0 && metaFile(hash).isFile }

    /** Stored peaks for this hash, or null. */
    fun peaks(hash: String): OrosApi.Peaks? =
        File(dir(hash), "peaks.pk").takeIf { it.isFile }?.let { OrosApi.Peaks.parse(it.readBytes()) }

    /**
     * The same path that peaks reads, exposed so callers can write or check it.
     */
    fun peaksFile(hash: String) = File(dir(hash), "peaks.pk")

    /**
     * Decode the local file's first audio track into the OPK1 peaks format: one byte
     * per 50 ms bucket (the bucket's peak amplitude >> 7). Returns null on failure.
     */
    fun computePeaks(video: File): ByteArray? {
        // Both objects are released in the finally block, whichever way the method exits.
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(video.path)
            var format: MediaFormat? = null
            var track = -1
            // Takes the first track whose MIME starts with audio/. Later audio tracks are ignored.
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    format = f; track = i; break
                }
            }
            if (format == null) return null
            extractor.selectTrack(track)
            // The decoder is chosen from the track's own MIME, so any codec the device decodes can
            // produce peaks.
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()

            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            // A missing channel count falls back to mono so the frame arithmetic below still has a
            // divisor.
            var ch = try { format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) } catch (_: Exception) { 1 }
            val body = ByteArrayOutputStream()
            // For example, 48000 Hz gives 48000 * 50 / 1000 = 2400 frames per bucket, and 44100 Hz
            // gives 2205.
            var perBucket = rate * 50 / 1000    // frames per 50 ms bucket
            var bucketMax = 0; var bucketFill = 0
            val info = MediaCodec.BufferInfo()
            var inputDone = false

            // Each pass feeds at most one input buffer and drains at most one output buffer, each
            // waiting up to 10 ms. The loop ends only when the output carries the end-of-stream
            // flag.
            while (true) {
                if (!inputDone) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val buf = codec.getInputBuffer(i)!!
                        val size = extractor.readSampleData(buf, 0)
                        if (size < 0) {
                            // Once the extractor has no more samples, an empty buffer flagged
                            // end-of-stream tells the decoder to flush. inputDone stops further
                            // feeding.
                            codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(i, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val o = codec.dequeueOutputBuffer(info, 10_000)
                // The decoder's output rate and channel count can differ from the container's, so
                // the bucket size is recomputed from them.
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val f = codec.outputFormat
                    rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    ch = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    perBucket = rate * 50 / 1000
                } else if (o >= 0) {
                    // Reads the output as interleaved 16-bit samples in native byte order. For
                    // example, 4096 shorts of stereo give 2048 frames.
                    val bb = codec.getOutputBuffer(o)!!.order(ByteOrder.nativeOrder()).asShortBuffer()
                    val frames = bb.remaining() / maxOf(ch, 1)
                    for (f in 0 until frames) {
                        var m = 0
                        for (c in 0 until ch) {
                            val s = bb.get(f * ch + c).toInt()
                            // -32768 has no positive twin in 16 bits, so it counts as 32767.
                            val a = if (s < 0) minOf(-s, 32767) else s
                            // m ends up as the loudest absolute sample across the frame's
                            // channels.
                            if (a > m) m = a
                        }
                        if (m > bucketMax) bucketMax = m
                        // bucketMax and bucketFill survive across output buffers, so one 50 ms
                        // bucket can span two decoder buffers.
                        bucketFill++
                        if (bucketFill >= perBucket) {
                            // shr 7 maps 0..32767 onto 0..255. For example, 32767 gives 255 and
                            // 1000 gives 7.
                            body.write(bucketMax shr 7); bucketMax = 0; bucketFill = 0
                        }
                    }
                    // The buffer is handed back before the flag check, so the final buffer's
                    // samples are counted and then returned.
                    codec.releaseOutputBuffer(o, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        // A trailing partial bucket still gets a byte, so a 1.02 s track at 48 kHz
                        // yields 21 bytes.
                        if (bucketFill > 0) body.write(bucketMax shr 7)
                        break
                    }
                }
            }

            val bytes = body.toByteArray()
            // The 10-byte header is the 4-byte OPK1 magic, a 2-byte bucket length in ms (50) and a
            // 4-byte bucket count, all little-endian, followed by the bucket bytes.
            val out = ByteBuffer.allocate(10 + bytes.size).order(ByteOrder.LITTLE_ENDIAN)
            out.put('O'.code.toByte()).put('P'.code.toByte()).put('K'.code.toByte()).put('1'.code.toByte())
            out.putShort(50).putInt(bytes.size).put(bytes)
            return out.array()
        } catch (e: Exception) {
            Diag.report("offline:peaks", e); return null
        } finally {
            // Errors from stop or release are reported separately, so they cannot hide the return
            // value. The extractor is released after that.
            try { codec?.run { stop(); release() } } catch (e: Exception) { Diag.report("offline:peaks-release", e) }
            extractor.release()
        }
    }

    /**
     * The next downloaded episode after (season, episode) for the same series:
     * same season first, then later seasons ordered by (season, episode).
     */
    fun nextDownloaded(itemId: String, season: Int, episode: Int): Meta? =
        list().filter { it.itemId == itemId && videoFile(it.hash) != null }.let { mine ->
            mine.filter { it.season == season && it.episode > episode }.minByOrNull { it.episode }
                ?: mine.filter { it.season > season }.sortedWith(compareBy({ it.season }, { it.episode })).firstOrNull()
        }

    /** Sidecar SRT for a downloaded file: sub_<lang>_<index>.srt, matching the token. */
    fun srt(hash: String, lang: String, track: Int): String? =
        File(dir(hash), "sub_${lang}_$track.srt").takeIf { it.isFile }?.readText()

    /**
     * Mirrors the meta.json fields written by writeMeta and read by parseMeta. recordProgress
     * rewrites only watchPosMs and watchDurMs.
     */
    data class Meta(
        val itemId: String, val itemType: String, val titleEn: String, val titleJa: String,
        val season: Int, val episode: Int, val hash: String, val durationSec: Double,
        val openingSec: Double, val endingSec: Double, val subs: List<OrosApi.SubTrack>,
        val sizeBytes: Long, val watchPosMs: Long, val watchDurMs: Long,
    )

    private fun metaFile(hash: String) = File(dir(hash), "meta.json")

    /**
     * Returns null both when meta.json is absent and when it fails to parse. Only the parse
     * failure is reported.
     */
    fun meta(hash: String): Meta? = metaFile(hash).takeIf { it.isFile }?.let {
        try { parseMeta(JSONObject(it.readText())) }
        catch (e: Exception) { Diag.report("offline:meta", e); null }
    }

    /**
     * Only directories count, so pending.json is skipped. Directories without readable meta, such
     * as a download still in progress, are left out. Results sort by titleEn, then season, then
     * episode.
     */
    fun list(): List<Meta> = (root?.listFiles() ?: emptyArray())
        .filter { it.isDirectory }
        .mapNotNull { meta(it.name) }
        .sortedWith(compareBy({ it.titleEn }, { it.season }, { it.episode }))

    /**
     * Each call rescans every directory and parses every meta.json.
     */
    fun count() = list().size
    /**
     * sizeBytes is the video length stored by writeMeta, so sidecars are not included.
     */
    fun totalBytes() = list().sumOf { it.sizeBytes }

    /**
     * Removes the whole hash directory, including sidecars and any .part file. The download queue
     * is left as it is.
     */
    fun delete(hash: String) {
        dir(hash).deleteRecursively()
        Diag.crumb("offline", "deleted $hash")
    }

    /**
     * Only directories that list returns are removed, so those without readable meta stay.
     */
    fun deleteAll() = list().forEach { delete(it.hash) }

    // -- download queue ------------------------------------------------------

    private val queue = ConcurrentLinkedQueue<Pair<OrosApi.LibraryItem, OrosApi.Episode>>()
    /**
     * Non-null while a worker thread exists. It is read and written under the Offline monitor.
     */
    @Volatile private var worker: Thread? = null
    /**
     * Hash of the episode the worker is on, or null between items.
     */
    @Volatile var activeHash: String? = null
        private set
    /**
     * Holds 0..99 during the transfer and 100 once sidecars and meta are written. The worker
     * resets it to 0 after each item.
     */
    @Volatile var activePct: Int = 0
        private set

    /** States: 'done' | 'downloading' | 'queued' | 'none'. */
    fun state(hash: String): String = when {
        // Checked first, so a finished file reads done even in the moment before the worker clears
        // activeHash.
        videoFile(hash) != null -> "done"
        activeHash == hash -> "downloading"
        queue.any { it.second.hash == hash } -> "queued"
        else -> "none"
    }

    fun enqueue(item: OrosApi.LibraryItem, episode: OrosApi.Episode) {
        // Only hashes in state none are queued, so a hash is never queued twice or downloaded
        // again once it is done.
        if (state(episode.hash) != "none") return
        queue.add(item to episode)
        Diag.crumb("offline", "queued ${item.id} e${episode.episode} ${episode.hash.take(8)}")
        startWorker()
    }

    /**
     * Uses the same Offline monitor as the worker's poll, so checking isAlive and clearing worker
     * cannot interleave.
     */
    @Synchronized
    private fun startWorker() {
        // Only one worker runs, so downloads are sequential. It exits when the queue is empty, and
        // the next enqueue starts a new one. The worker finds the queue empty and clears itself
        // under this same lock, so an episode queued meanwhile still gets a worker.
        if (worker?.isAlive == true) return
        worker = Thread {
            while (true) {
                // Polls under the lock. On an empty queue it clears worker and yields null, and ?:
                // break ends the thread.
                val (item, ep) = synchronized(this@Offline) { queue.poll() ?: run { worker = null; null } } ?: break
                activeHash = ep.hash; activePct = 0
                try {
                    downloadOne(item, ep)
                    Diag.crumb("offline", "done ${ep.hash.take(8)}")
                } catch (e: Exception) {
                    Diag.report("offline:download", e, ep.hash.take(8),
                        toast = "Download failed: ${item.titleEn} E${ep.episode}")
                }
                activeHash = null; activePct = 0
            }
        }.apply { name = "offline-dl"; isDaemon = true; start() }
    }

    private fun downloadOne(item: OrosApi.LibraryItem, ep: OrosApi.Episode) {
        // error throws IllegalStateException, which the worker's catch reports like any download
        // failure.
        val api = Offline.api ?: error("no api attached")
        val d = dir(ep.hash).apply { mkdirs() }
        val part = File(d, "video.bin.part")
        val out = File(d, "video.bin")
        // When video.bin already exists the transfer is skipped, and only missing sidecars and
        // meta.json are redone.
        if (!out.isFile) {
            // The bytes already in video.bin.part from an earlier failed attempt decide the resume
            // offset.
            var have = if (part.isFile) part.length() else 0L
            val req = Request.Builder()
                .url("${Config.serverUrl}/api/play/${ep.hash}")
                .header("Authorization", "Bearer ${api.token ?: ""}")
            // An open-ended Range asks for everything from the first missing byte.
            if (have > 0) req.header("Range", "bytes=$have-")
            // A new client is built for each download, with a 15 s connect timeout and a 60 s read
            // timeout.
            val http = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).build()
            http.newCall(req.build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("video HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("empty body")
                // On 206, contentLength covers only the rest, so have is added. For example, 40 MB
                // on disk plus 60 MB remaining gives 100 MB. An unknown length of -1 becomes 0 and
                // disables the percentage.
                val total = (if (resp.code == 206) have else 0L) + body.contentLength().coerceAtLeast(0)
                // A server that ignores Range answers 200 with the whole file, so
                // append only on a true 206 for a real resume.
                val resumed = resp.code == 206 && have > 0
                // true appends to the existing part. false truncates it for a full download.
                FileOutputStream(part, resumed).use { fos ->
                    if (!resumed) have = 0L
                    val buf = ByteArray(256 * 1024)
                    val ins = body.byteStream()
                    while (true) {
                        val n = ins.read(buf); if (n < 0) break
                        fos.write(buf, 0, n); have += n
                        // Capped at 99 so that 100 means sidecars and meta are done too. For
                        // example, 50 MB of 200 MB gives 25.
                        if (total > 0) activePct = (100 * have / total).toInt().coerceIn(0, 99)
                    }
                }
            }
            // The rename makes video.bin appear only once the transfer has completed.
            if (!part.renameTo(out)) throw IOException("rename failed")
        }
        // Sidecars: subtitles and peaks.
        // n-th track per language ↔ token `n`.
        ep.subtitles.forEach { sub ->
            val n = ep.subtitles.filter { it.language == sub.language }
                .indexOfFirst { it.srtFile == sub.srtFile }.coerceAtLeast(0)
            // For example, with subtitles [en a, ja b, en c], track c becomes sub_en_1.srt and b
            // becomes sub_ja_0.srt. That is the same name srt reads.
            val f = File(d, "sub_${sub.language}_$n.srt")
            // Existing files are kept. A null from fetchSRT leaves no file, so the next run tries
            // again.
            if (!f.isFile) api.fetchSRT(ep.hash, sub.language, n)?.let { f.writeText(it) }
        }
        val peaks = File(d, "peaks.pk")
        // Peaks are copied from the API's cache file, and only when fetchPeaks returned something
        // and that file exists.
        if (!peaks.isFile && api.fetchPeaks(ep.hash) != null)
            api.peaksCacheFile(ep.hash)?.takeIf { it.isFile }?.copyTo(peaks, true)
        // Written last because videoFile and list need meta.json. Until this point the episode
        // reads as downloading, not done.
        writeMeta(item, ep, out.length())
        activePct = 100
    }

    /**
     * size is the length of the finished video file, stored as sizeBytes.
     */
    private fun writeMeta(item: OrosApi.LibraryItem, ep: OrosApi.Episode, size: Long) {
        val subs = JSONArray()
        ep.subtitles.forEach { subs.put(JSONObject()
            .put("language", it.language).put("label", it.label).put("srtFile", it.srtFile)) }
        metaFile(ep.hash).writeText(JSONObject()
            .put("itemId", item.id).put("itemType", item.type)
            .put("titleEn", item.titleEn).put("titleJa", item.titleJa)
            .put("season", ep.season).put("episode", ep.episode).put("hash", ep.hash)
            .put("durationSec", ep.durationSec).put("openingSec", ep.openingSec).put("endingSec", ep.endingSec)
            .put("subs", subs).put("sizeBytes", size)
            .put("watchPosMs", ep.watchProgressMs).put("watchDurMs", ep.watchDurationMs)
            .toString())
    }

    /**
     * itemId, season, episode, hash and each sub's language are required, and a missing one throws
     * into meta's catch. Other keys fall back to defaults.
     */
    private fun parseMeta(j: JSONObject) = Meta(
        itemId = j.getString("itemId"), itemType = j.optString("itemType", "series"),
        titleEn = j.optString("titleEn", ""), titleJa = j.optString("titleJa", ""),
        season = j.getInt("season"), episode = j.getInt("episode"), hash = j.getString("hash"),
        durationSec = j.optDouble("durationSec", 0.0),
        openingSec = j.optDouble("openingSec", 0.0), endingSec = j.optDouble("endingSec", 0.0),
        subs = (j.optJSONArray("subs") ?: JSONArray()).let { a ->
            (0 until a.length()).map { i -> a.getJSONObject(i).let { o ->
                OrosApi.SubTrack(o.getString("language"), o.optString("label", ""), o.optString("srtFile", ""))
            } }
        },
        sizeBytes = j.optLong("sizeBytes", 0L),
        watchPosMs = j.optLong("watchPosMs", 0L), watchDurMs = j.optLong("watchDurMs", 0L),
    )

    /** Minimal LibraryItem/Episode built from local metadata for navigation. */
    fun navItem(m: Meta) = OrosApi.LibraryItem(
        m.itemId, m.itemType, m.titleEn, m.titleJa, "",
        1, 1, (m.durationSec / 60).toInt(),
    )

    /**
     * Fields that local meta does not keep are filled with empty strings, zero or null.
     */
    fun navEpisode(m: Meta) = OrosApi.Episode(
        m.hash, m.season, m.episode, "",
        m.durationSec, m.watchPosMs, m.watchDurMs, 0L,
        m.openingSec, m.endingSec, "", "", "", "", null, m.subs,
    )

    // -- offline watch progress ------------------------------------------------
    // Progress is kept locally while offline and flushed to the server later.

    private fun pendingFile() = File(root ?: File("/nonexistent"), "pending.json")
    /**
     * Guards the read-modify-write of pending.json shared by queueProgress and flushPending.
     */
    private val pendingLock = Any()

    /**
     * Returns 0 when there is no download or its meta cannot be read.
     */
    fun localWatchPos(hash: String): Long = meta(hash)?.watchPosMs ?: 0L

    /** Stores the watch position in the download's meta.json. */
    fun recordProgress(hash: String, posMs: Long, durMs: Long) {
        // Only the two progress keys are replaced. A hash without meta.json is ignored.
        metaFile(hash).takeIf { it.isFile }?.let {
            // Only the two progress keys are replaced. The other meta fields are kept, and a hash
            // without meta.json is ignored. Written beside it and renamed over it, so a list read
            // meanwhile (the Downloads screen the player returns to) never sees it half written.
            try {
                // The temporary file is meta.json.part, which is separate from the video's .part
                // file.
                val tmp = File(it.path + ".part")
                tmp.writeText(JSONObject(it.readText()).put("watchPosMs", posMs).put("watchDurMs", durMs).toString())
                if (!tmp.renameTo(it)) throw IOException("rename failed")
            }
            catch (e: Exception) { Diag.report("offline:meta", e) }
        }
    }

    /**
     * Keeps one entry per hash. A later call for the same hash replaces the earlier one.
     */
    fun queueProgress(hash: String, posMs: Long, durMs: Long) {
        synchronized(pendingLock) {
            try {
                val f = pendingFile()
                val j = if (f.isFile) JSONObject(f.readText()) else JSONObject()
                // Each entry is [posMs, durMs, time queued in epoch ms]. flushPending reads only
                // the first two.
                j.put(hash, JSONArray().put(posMs).put(durMs).put(System.currentTimeMillis()))
                f.writeText(j.toString())
            } catch (e: Exception) { Diag.report("offline:pending", e) }
        }
    }

    /** Flush queued offline progress to the server. */
    fun flushPending(a: OrosApi) {
        // The file is parsed and deleted under the lock, and the network calls run after it is
        // released. Progress queued in the meantime starts a new file.
        val items = synchronized(pendingLock) {
            // return inside the inline synchronized block leaves flushPending itself when there is
            // no pending file.
            val f = pendingFile(); if (!f.isFile) return
            val list = try {
                JSONObject(f.readText()).let { j ->
                    j.keys().asSequence().map { h ->
                        val arr = j.getJSONArray(h)
                        Triple(h, arr.optLong(0, 0L), arr.optLong(1, 0L))
                    }.toList()
                }
            } catch (e: Exception) { Diag.report("offline:pending", e); emptyList() }
            f.delete()
            list
        }
        if (items.isNotEmpty()) Diag.crumb("offline", "flushing ${items.size} queued progress entries")
        // One saveWatchProgress call per hash, using the queued position and duration.
        items.forEach { (h, p, d) -> a.saveWatchProgress(h, p, d) }
    }

    // -- card media --------------------------------------------------------------
    // Both work from any CardMedia source.

    /** Frame nearest to atMs as JPEG bytes, or null. */
    fun frameJpeg(video: File, atMs: Long): ByteArray? = frameJpeg(CardMedia.ofFile(video), atMs)

    /**
     * The retriever is released in finally, including when no frame comes back.
     */
    fun frameJpeg(media: CardMedia, atMs: Long): ByteArray? {
        val mmr = MediaMetadataRetriever()
        return try {
            media.openRetriever(mmr)
            // atMs is converted to microseconds. OPTION_CLOSEST asks for the nearest frame, not
            // only a sync frame.
            val bmp = mmr.getFrameAtTime(atMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: return null
            val out = ByteArrayOutputStream()
            // JPEG at quality 85. The bitmap is recycled as soon as it is compressed.
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
            bmp.recycle()
            out.toByteArray()
        } catch (e: Exception) {
            Diag.report("offline:frame", e); null
        } finally { try { mmr.release() } catch (_: Exception) {} }
    }

    /** Extract the [startMs,endMs] audio window of the `audioIdx`-th audio track to a
     *  standalone .m4a. Returns bytes or null. Tracks the mp4 muxer path doesn't take
     *  verbatim are decoded to PCM and encoded to AAC with MediaCodec. */
    fun audioClip(ctx: Context, video: File, startMs: Long, endMs: Long, audioIdx: Int): ByteArray? =
        audioClip(ctx, CardMedia.ofFile(video), startMs, endMs, audioIdx)

    /** Extension for clip bytes: "m4a" when an mp4 ftyp box is present, otherwise "mp3". */
    fun audioExt(clip: ByteArray): String = when {
        // In MP4 the first box is a 4-byte size followed by the type, so bytes 4..7 spell ftyp.
        clip.size >= 8 && clip[4] == 'f'.code.toByte() && clip[5] == 't'.code.toByte()
            && clip[6] == 'y'.code.toByte() && clip[7] == 'p'.code.toByte() -> "m4a" // ftyp box
        else -> "mp3"
    }

    fun audioClip(ctx: Context, media: CardMedia, startMs: Long, endMs: Long, audioIdx: Int): ByteArray? {
        // nanoTime keeps concurrent temp names apart. The file is deleted in finally once its
        // bytes are read or on failure.
        val ex = MediaExtractor(); val tmp = File(ctx.cacheDir, "clip_${System.nanoTime()}.m4a")
        var muxer: MediaMuxer? = null
        try {
            media.openExtractor(ex)
            // MediaExtractor numbers ALL tracks together; `audioIdx` is the
            // position among AUDIO tracks only.
            val audios = (0 until ex.trackCount)
                .filter { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
            // Track summary breadcrumb.
            Diag.crumb("clip", "${media.label} tracks=${ex.trackCount} audio=${audios.size} " +
                "mimes=${(0 until ex.trackCount).map { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME) }} want=$audioIdx")
            // Out-of-range indexes fall back to the first audio track. For example, with audio
            // tracks [1, 2], audioIdx 1 picks track 2 and audioIdx 5 picks track 1.
            val trackNo = audios.getOrNull(audioIdx) ?: audios.firstOrNull()
            if (trackNo == null) {
                Diag.report("offline:clip", null, "no audio track in ${media.label}: trackCount=${ex.trackCount}")
                return null
            }
            val fmt = ex.getTrackFormat(trackNo)
            // Only AAC is muxed as-is; anything else is transcoded to AAC.
            if (fmt.getString(MediaFormat.KEY_MIME) != MediaFormat.MIMETYPE_AUDIO_AAC) {
                // transcodeAac opens its own extractor on the same media, so this one is released
                // first.
                ex.release()
                return transcodeAac(ctx, media, startMs, endMs, trackNo)
            }
            // The seek lands on the sync sample at or before startMs, so the clip can begin
            // slightly early.
            ex.selectTrack(trackNo); ex.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            muxer = MediaMuxer(tmp.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val mt = muxer.addTrack(fmt); muxer.start()
            // Each sample is read into this 1 MiB buffer before being written to the muxer.
            val buf = ByteBuffer.allocate(1 shl 20); val info = MediaCodec.BufferInfo()
            var wrote = 0
            // Timestamps are rebased to the first sample after the seek.
            val first = ex.sampleTime
            while (true) {
                val n = ex.readSampleData(buf, 0); if (n < 0) break
                // Sample times are microseconds. Reading stops at the first sample past endMs.
                val t = ex.sampleTime; if (t > endMs * 1000) break
                // Times are rebased so the clip starts at 0, and negative offsets are clamped to
                // 0. Sync samples are marked as key frames.
                info.set(0, n, maxOf(t - first, 0L), if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                muxer.writeSampleData(mt, buf, info); wrote++; ex.advance()
            }
            // No samples inside the window: return null rather than an empty container.
            if (wrote == 0) {
                Diag.report("offline:clip", null, "no samples in ${startMs}..${endMs}ms of ${media.label} (seek landed at ${first / 1000}ms)")
                return null
            }
            // stop finalizes the container before its bytes are read back.
            muxer.stop(); return tmp.readBytes()
        } catch (e: Exception) { Diag.report("offline:clip", e); return null }
        finally { try { muxer?.release() } catch (_: Exception) {}; ex.release(); tmp.delete() }
    }

    /** True when some decoder advertises `mime`. */
    private fun hasDecoder(mime: String): Boolean =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
            !info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
        }

    /**
     * Decode → PCM → AAC encode for tracks the mp4 muxer can't carry verbatim.
     * Operates on the original container tracks, so `trackNo` is the real track index.
     */
    private fun transcodeAac(ctx: Context, media: CardMedia, startMs: Long, endMs: Long, trackNo: Int): ByteArray? {
        // Every codec and the muxer are released in finally, and the temp file is deleted there
        // too.
        val ex = MediaExtractor(); val tmp = File(ctx.cacheDir, "clip_${System.nanoTime()}.m4a")
        var dec: MediaCodec? = null; var enc: MediaCodec? = null; var muxer: MediaMuxer? = null
        return try {
            media.openExtractor(ex); val fmt = ex.getTrackFormat(trackNo)
            // startUs marks the first decoded time that is kept. Earlier output comes from the
            // sync-point seek.
            ex.selectTrack(trackNo); val startUs = startMs * 1000
            ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            val mime = fmt.getString(MediaFormat.KEY_MIME)!!
            // No decoder for this codec: report and return null.
            if (!hasDecoder(mime)) {
                Diag.report("offline:transcode", null, "no $mime decoder on this device (${media.label})")
                return null
            }
            dec = MediaCodec.createDecoderByType(mime); dec.configure(fmt, null, null, 0); dec.start()

            var rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            // When the format has no channel count, 2 is assumed until the decoder reports its
            // output format.
            var ch = if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2
            val pcm = ByteArrayOutputStream(); val info = MediaCodec.BufferInfo()
            // floatPcm is set only by an output format change that reports float encoding.
            var inDone = false; var floatPcm = false

            // Phase 1: demux+decode the whole (short) window to interleaved s16 PCM.
            loop@ while (true) {
                if (!inDone) {
                    val i = dec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val buf = dec.getInputBuffer(i)!!
                        val n = ex.readSampleData(buf, 0)
                        // Input ends at the first sample past endMs, so decoding stops near the
                        // window's end.
                        if (n < 0 || ex.sampleTime > endMs * 1000) {
                            dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inDone = true
                        } else { dec.queueInputBuffer(i, 0, n, ex.sampleTime, 0); ex.advance() }
                    }
                }
                val o = dec.dequeueOutputBuffer(info, 10_000)
                when {
                    o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val of = dec.outputFormat; rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        ch = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        floatPcm = of.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                            of.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    }
                    o >= 0 -> {
                        val ob = dec.getOutputBuffer(o)!!
                        // Output stamped before startUs is dropped, trimming what the seek pulled
                        // in early.
                        if (info.size > 0 && info.presentationTimeUs >= startUs) {
                            // position and limit select only the valid bytes the decoder reported
                            // for this buffer.
                            ob.position(info.offset); ob.limit(info.offset + info.size)
                            if (floatPcm) {
                                val fb = ob.order(ByteOrder.nativeOrder()).asFloatBuffer()
                                val s16 = ByteArray(fb.remaining() * 2); val sb = ByteBuffer.wrap(s16).order(ByteOrder.LITTLE_ENDIAN)
                                // Float samples are clamped to ±1 and scaled to 16-bit. For
                                // example, 0.5 becomes 16383.
                                while (fb.hasRemaining()) sb.putShort((fb.get().coerceIn(-1f, 1f) * 32767f).toInt().toShort())
                                pcm.write(s16)
                            } else { val b = ByteArray(ob.remaining()); ob.get(b); pcm.write(b) }
                        }
                        dec.releaseOutputBuffer(o, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break@loop
                    }
                }
            }

            // The whole window is held in memory before encoding starts.
            val pcmBytes = pcm.toByteArray()
            // A silent-but-present stream decodes to zeros, not to nothing — so this
            // means the decoder produced no audio at all.
            if (pcmBytes.isEmpty()) {
                Diag.report("offline:transcode", null, "decoder produced no PCM for ${startMs}..${endMs}ms of ${media.label} ($mime)")
                return null
            }

            // Phase 2: feed the PCM to an AAC encoder at the source rate/channels.
            val outFmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, ch)
            // AAC-LC at 128 kbps, with input buffers requested at 64 KiB.
            outFmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            outFmt.setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            outFmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65_536)
            enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            enc.configure(outFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); enc.start()
            muxer = MediaMuxer(tmp.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            // outTrack stays -1 until the encoder reports its output format, and the muxer starts
            // only then.
            var outTrack = -1; var pos = 0; var encInDone = false
            // Each frame is ch 16-bit samples, so stereo is 4 bytes per frame.
            val bytesPerFrame = ch * 2; val ebInfo = MediaCodec.BufferInfo()
            while (true) {
                if (!encInDone) {
                    val i = enc.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val eb = enc.getInputBuffer(i)!!
                        val n = minOf(eb.capacity(), pcmBytes.size - pos)
                        // For example, a 65536-byte buffer with 6 channels (12 bytes per frame)
                        // takes 65532 bytes.
                        val aligned = n - (n % bytesPerFrame) // whole frames only
                        // The timestamp comes from frames fed so far. For example, 192000 bytes of
                        // stereo at 48 kHz is 48000 frames, which is 1,000,000 µs.
                        val pts = (pos / bytesPerFrame) * 1_000_000L / rate
                        if (aligned > 0) {
                            eb.clear(); eb.put(pcmBytes, pos, aligned)
                            enc.queueInputBuffer(i, 0, aligned, pts, 0); pos += aligned
                        } else {
                            // Once no whole frame remains, an empty end-of-stream buffer is
                            // queued.
                            enc.queueInputBuffer(i, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM); encInDone = true
                        }
                    }
                }
                val o = enc.dequeueOutputBuffer(ebInfo, 10_000)
                when {
                    // The muxer track is added from the encoder's output format, which carries the
                    // codec setup. Writing is possible only after start.
                    o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> { outTrack = muxer.addTrack(enc.outputFormat); muxer.start() }
                    o >= 0 -> {
                        val eb = enc.getOutputBuffer(o)!!
                        // Codec-config buffers are skipped because that data already arrives with
                        // the track format. Output seen before the track exists is dropped.
                        if (ebInfo.size > 0 && ebInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && outTrack >= 0)
                            muxer.writeSampleData(outTrack, eb, ebInfo)
                        enc.releaseOutputBuffer(o, false)
                        if (ebInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            }
            // stop finalizes the MP4 before its bytes are read and returned as the result of the
            // try expression.
            muxer.stop(); Diag.crumb("card", "transcoded ${endMs - startMs} ms of $mime to AAC (${media.label})"); tmp.readBytes()
        } catch (e: Exception) { Diag.report("offline:transcode", e, media.label); null }
        finally {
            // Decoder and encoder are each stopped and released in their own try, so a failure in
            // one does not skip the other.
            try { dec?.stop(); dec?.release() } catch (e: Exception) { Diag.report("offline:transcode-dec", e) }
            try { enc?.stop(); enc?.release() } catch (e: Exception) { Diag.report("offline:transcode-enc", e) }
            try { muxer?.release() } catch (_: Exception) {}
            ex.release(); tmp.delete()
        }
    }

    /** Opens a MediaExtractor / MediaMetadataRetriever on a media source;
     *  `label` names the source in diagnostics. */
    class CardMedia(
        val openExtractor: (MediaExtractor) -> Unit,
        val openRetriever: (MediaMetadataRetriever) -> Unit,
        val label: String,
    ) {
        companion object {
            /**
             * Builds a CardMedia that opens both the extractor and the retriever directly on the
             * file. The file name serves as the diagnostics label.
             */
            fun ofFile(video: File) = CardMedia(
                openExtractor = { it.setDataSource(video) },
                openRetriever = { it.setDataSource(video) },
                label = video.name,
            )
        }
    }
}
