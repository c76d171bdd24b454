package com.jalnonia

import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import com.jalnonia.jp.builder.DictBuilder
import com.jalnonia.jp.builder.DictSources
import com.jalnonia.jp.builder.KanjiReadingsBuilder
import com.jalnonia.jp.builder.KanjidicBuilder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the dictionary sources and builds them on the device into
 * oros-dict.bin and its companion files.
 */
@SuppressLint("StaticFieldLeak")
object DictInstall {

    sealed class State {
        object Idle : State()
        object Queued : State()
        data class Downloading(val file: String, val done: Long, val total: Long) : State()
        data class Building(val stage: String, val fraction: Float) : State()
        object Done : State()
        data class Failed(val reason: String) : State()
    }

    @Volatile
    var state: State = State.Idle
        private set(v) {
            field = v
            DictPacks.bump()
        }

    private val running = AtomicBoolean(false)
    private lateinit var appContext: Context

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    const val DICT = "oros-dict.bin"
    const val KANJI = "kanji.tsv"
    const val READINGS = "kanji_readings.json"
    val CORE_FILES = listOf(DICT, KANJI, READINGS)

    /** Number of the dictionary set this version installs. */
    const val SET = 1
    private const val PREFS = "dict_install"

    /** The system queues and runs this once a network exists. */
    private const val JOB_ID = 53703

    /** Retries of the whole install after a network error. */
    private const val NETWORK_RETRIES = 4

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        // a job queued earlier is still pending, show it as queued
        if (state == State.Idle && !running.get() &&
            scheduler().getPendingJob(JOB_ID) != null) state = State.Queued
    }

    private fun scheduler(): JobScheduler =
        appContext.getSystemService(JobScheduler::class.java)!!

    /**
     * A line for the reader that says either a dictionary is missing or is on
     * the way, empty beyond that. Without this, taps on a freshly installed
     * app return nothing until the dictionary is installed.
     */
    fun waitingLine(): String? {
        if (DictPacks.ready()) return null
        return when (val s = state) {
            is State.Queued -> "Dictionary: waiting for a network connection"
            is State.Downloading ->
                "Dictionary: downloading, ${pct(s.done, s.total)}%. Words appear when it is ready"
            is State.Building ->
                "Dictionary: building, ${(s.fraction * 100).toInt()}%. Words appear when it is ready"
            is State.Failed -> "Dictionary failed: ${s.reason}. Retry in Settings, Dictionaries"
            else -> if (ReadingLayer.enabled) "Dictionary not installed: Settings, Dictionaries" else null
        }
    }

    /** Without a connection the download waits, the UI has to say so. */
    fun shortStatus(): String = when (val s = state) {
        is State.Queued -> "waiting for network"
        is State.Downloading -> "downloading ${pct(s.done, s.total)}%"
        is State.Building -> "building ${(s.fraction * 100).toInt()}%"
        is State.Failed -> "failed"
        else -> "not installed"
    }

    // percentage clamped to 0..100, 0 when the total is unknown
    private fun pct(done: Long, total: Long): Int =
        if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else 0

    private fun prefs() =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun packsDir(): File = File(appContext.filesDir, "packs")
    private fun sourcesDir(): File = File(appContext.filesDir, "dict-sources")

    /**
     * The set is installed when all three files are where they belong.
     * @return true when prefs() says the installed set is [SET] and all three [CORE_FILES] exist
     */
    fun installed(): Boolean =
        prefs().getInt("set", 0) == SET && CORE_FILES.all { File(packsDir(), it).isFile }

    fun builtAt(): Long = prefs().getLong("built_at", 0L)

    val isRunning: Boolean
        get() = running.get()

    fun start() {
        if (running.get() || installed()) return
        val s = scheduler()
        // already queued
        if (s.getPendingJob(JOB_ID) != null) return
        val total = DictSources.all.sumOf { it.bytes }
        val job = JobInfo.Builder(JOB_ID, ComponentName(appContext, DictInstallJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        // tells the system how much the download will fetch
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // The estimate counts the download bytes, with 0 for upload. This call exists only
            // from API 28 on.
            job.setEstimatedNetworkBytes(total, 0)
        val result = s.schedule(job.build())
        if (result == JobScheduler.RESULT_SUCCESS) state = State.Queued
        else state = State.Failed("the system refused to schedule the download")
    }

    /**
     * Callback of [runForJob]. Only one install runs at a time; [whenDone] runs at
     * the exit no matter what ends it.
     */
    @Volatile
    private var onEnd: (() -> Unit)? = null

    internal fun runForJob(whenDone: () -> Unit) {
        if (installed()) { whenDone(); return }
        // The callback is stored before the running check, so a call made while an install already
        // runs only swaps in its callback, and the running thread calls that latest one when it
        // ends. The lock keeps both steps apart from the thread's own ending.
        synchronized(this) {
            onEnd = whenDone
            if (!running.compareAndSet(false, true)) return
        }
        val total = DictSources.all.sumOf { it.bytes }
        // Downloading is set before the thread starts, so the UI never shows Idle or Queued while
        // the install runs.
        state = State.Downloading("", 0, total)
        thread(name = "dict-install") {
            try {
                // tries from the beginning on a network error, with the rising wait
                // between them
                var attempt = 0
                while (true) {
                    try {
                        run()
                        break
                    } catch (e: IOException) {
                        // Each retry runs run() from the start. Files already downloaded and
                        // verified are skipped by download().
                        if (++attempt > NETWORK_RETRIES) throw e
                        Diag.crumb("dict", "network error, retry $attempt in ${5L * attempt * attempt} s: ${e.message}")
                        // Failed is shown during the wait so the reader sees why nothing moves. A
                        // later success overwrites it.
                        state = State.Failed("waiting for the network (${e.javaClass.simpleName})")
                        // Waits grow with the square of the attempt: 5, 20, 45 and 80 s for
                        // attempts 1 to 4. The fifth IOException is rethrown and ends in Failed
                        // below.
                        Thread.sleep(5_000L * attempt * attempt)
                    }
                }
                state = State.Done
            } catch (e: Exception) {
                Diag.report("dict:install", e)
                state = State.Failed(e.message ?: e.javaClass.simpleName)
            } finally {
                // The flag is lowered and the callback taken under the same lock, so a job call
                // either hands its callback to this ending or starts an install of its own.
                val end = synchronized(this@DictInstall) { running.set(false); onEnd.also { onEnd = null } }
                end?.invoke()
            }
        }
    }

    private const val FREE_SPACE_NEEDED: Long = 320L * 1024 * 1024

    private fun run() {
        val packs = packsDir().apply { mkdirs() }
        val src = sourcesDir().apply { mkdirs() }
        // 320 * 1024 * 1024 bytes are needed for the sources and the .new files together.
        if (appContext.filesDir.usableSpace < FREE_SPACE_NEEDED)
            throw IllegalStateException("needs 320 MB free")

        val t0 = System.currentTimeMillis()
        // several downloads, one progress bar, so the denominator is the sum of
        // the bytes estimates of all sources
        val total = DictSources.all.sumOf { it.bytes }
        var before = 0L
        for (s in DictSources.all) {
            download(s, File(src, s.file)) { done ->
                state = State.Downloading(s.file, before + done, total)
            }
            // The running offset advances by the estimate, not by the bytes actually received, so
            // it stays consistent with the total denominator.
            before += s.bytes
        }
        Diag.crumb("dict", "sources downloaded in ${(System.currentTimeMillis() - t0) / 1000} s")
        val t1 = System.currentTimeMillis()

        // Everything below builds into .new files and only becomes real at the very end.
        state = State.Building("furigana", 0f)
        File(packs, "$READINGS.new").writeText(
            KanjiReadingsBuilder.build(), Charsets.UTF_8)

        state = State.Building("kanji", 0f)
        KanjidicBuilder.build(src, File(packs, "$KANJI.new"))

        DictBuilder(src) { stage, f -> state = State.Building(stage, f) }
            .build(File(packs, "$DICT.new"))

        Diag.crumb("dict", "built in ${(System.currentTimeMillis() - t1) / 1000} s")

        // Moves go in CORE_FILES order and the set number is written only afterwards, so
        // installed() stays false until all three files are in place and prefs are updated.
        for (name in CORE_FILES) Files.move(File(packs, "$name.new").toPath(), File(packs, name).toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)

        // apply() writes asynchronously. The in-memory prefs already hold the new values for the
        // installed() check.
        prefs().edit()
            .putInt("set", SET)
            .putLong("built_at", System.currentTimeMillis())
            .apply()
        // the sources are only build input
        src.deleteRecursively()

        DictPacks.refreshStates()
        ReadingLayer.dictionariesChanged()
    }

    /**
     * Downloads to .part and moves it into place when it matches, reports progress
     * while it downloads. For sources with a checksum, a .part from a dropped
     * connection is continued with a Range request instead of starting again.
     * If there is no .part, it starts from the beginning.
     */
    private fun download(s: DictSources.Source, target: File, onProgress: (Long) -> Unit) {
        // File length for sources without a checksum, it does not resume, checksum for the rest.
        if (target.isFile && (s.sha256 == null && target.length() > 0 ||
                s.sha256 != null && sha256(target) == s.sha256)) {
            // A file already in place reports its full estimate, so the combined bar still
            // advances past it.
            onProgress(s.bytes); return
        }
        val part = File(target.path + ".part")
        for (attempt in 1..2) {
            // Only sources with a checksum may resume. Without one, there is no way to verify the
            // joined parts, so any .part is dropped and the download starts at 0.
            var offset = if (part.isFile && s.sha256 != null) part.length() else { part.delete(); 0L }
            val request = Request.Builder().url(DictSources.urlOf(s)).apply {
                if (offset > 0) header("Range", "bytes=$offset-")
            }.build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) error("${s.file}: HTTP ${resp.code}")
                // 206 means the server honoured the Range header. Any other success status sends
                // the whole file, so the .part is overwritten instead of appended.
                val append = resp.code == 206
                val body = resp.body ?: error("${s.file}: empty response")
                FileOutputStream(part, append).use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(65536)
                        // On a full response, the count restarts at 0 even when a Range was asked
                        // for.
                        if (!append) offset = 0
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            offset += n
                            // Progress is capped at this source's estimate, so the combined bar
                            // never runs into the share of the next source.
                            onProgress(minOf(offset, s.bytes))
                        }
                    }
                }
            }
            val ok = if (s.sha256 != null) sha256(part) == s.sha256
                     else part.length() > 0 && looksLikeJitenCsv(part)
            if (ok) {
                target.delete()
                if (!part.renameTo(target)) error("cannot place ${s.file}")
                return
            }
            // With two passes, a resumed .part that fails the check gets exactly one fresh
            // download before the error below.
            part.delete() // either a dropped connection or a changed file, both fall to a second pass from zero
        }
        error("${s.file}: download does not match its checksum")
    }

    // A source without a checksum is accepted when its first line is the CSV header.
    private fun looksLikeJitenCsv(f: File): Boolean {
        // An empty file gives null from readLine and is rejected.
        f.bufferedReader().use { return it.readLine()?.startsWith("Word,") == true }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536)
            while (true) { val n = ins.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        }
        // Produces 64 lowercase hex characters, so the expected sha256 values must be in lowercase
        // hex as well.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
