package com.jalnonia

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Debug
import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

// Client-side diagnostics: a breadcrumb trail, error/anomaly reports queued for an async
// flusher, and crash capture. Everything here is DEFENSIVE: every hook is wrapped so
// diagnostics can never take the player down.
//
//   crumb(tag, msg)     breadcrumb trail attached to whatever reports next
//   report(tag, e, msg) an error/anomaly: dedup'd, queued, flushed async
//   install()           installs the global UncaughtExceptionHandler + the flush worker
//   attach(api, u, d)   sets the session id; remote diagnostics stay off in this build
//
// Report payload `detail` is a plain-text blob: throwable summary + first stack frames +
// the last breadcrumbs.
object Diag {
    private const val CRUMB_CAP = 64

    // Coalesce identical errors: repeats within the cooldown are only counted, and the count
    // is noted on the next report that gets through.
    private const val REPEAT_COOLDOWN_MS = 60_000L
    private const val FLUSH_INTERVAL_MS = 15_000L
    private const val QUEUE_CAP = 200
    private const val FLUSH_BATCH = 50
    // Exit traces get slimmed, then capped to this many bytes so a report stays bounded.
    private const val TRACE_CAP = 600_000

    /**
     * Reports carry "preauth" until attach() runs.
     */
    @Volatile private var session: String = "preauth"
    @Volatile private var api: OrosApi? = null
    // On-screen toast message + the time it was set, for the UI to show.
    @Volatile var toastAtMs: Long = 0L
    @Volatile var toastMsg: String? = null
    // true = informational; false = failure / needs attention.
    @Volatile var toastInfo: Boolean = false
    private val crumbs = ArrayDeque<String>()
    private val queue = ConcurrentLinkedQueue<JSONObject>()
    private val lastReport = HashMap<String, Long>()
    private val suppressed = HashMap<String, Int>()
    @Volatile private var flusher: Thread? = null
    @Volatile private var handler: Thread.UncaughtExceptionHandler? = null

    /**
     * Copied under the lock, so callers get a snapshot and not a live view.
     */
    fun recentCrumbs(n: Int): List<String> = synchronized(crumbs) { crumbs.toList().takeLast(n) }

    // Set once authed, with this install's device id. Remote diagnostics are off in this
    // build: only the session id and a breadcrumb are set, so flushNow() stays a no-op.
    fun attach(authedApi: OrosApi, username: String, deviceId: String) {
        // Uses the first 8 characters of the device id, or the whole id if it is shorter.
        session = "${deviceId.take(8)}-v0.284"
        crumb("diag", "remote diagnostics off in this build")
    }

    // API 30+: ask the OS WHY earlier processes exited. Report each exit newer than the
    // stored marker once, then advance the marker.
    fun reportLastExits(context: Context) {
        if (Build.VERSION.SDK_INT < 30) return
        try {
            val am = context.getSystemService(ActivityManager::class.java) ?: return
            val sp = context.getSharedPreferences("diag", 0)
            // A stored 0 means every exit the OS returns, up to six, is treated as new.
            val mark = sp.getLong("exit_ts3", 0L)
            var newest = mark
            // Fetch a few recent exits and process OLDEST first, so every new exit gets its
            // own report and `newest` ends up at the most recent one.
            am.getHistoricalProcessExitReasons(context.packageName, 0, 6)
                .sortedBy { it.timestamp }
                .forEach { ex ->
                if (ex.timestamp <= mark) return@forEach
                // Advanced before the reason filter, so USER_REQUESTED and EXIT_SELF exits also
                // move the marker past them.
                newest = maxOf(newest, ex.timestamp)
                // USER_REQUESTED and EXIT_SELF are not crashes.
                if (ex.reason == ApplicationExitInfo.REASON_USER_REQUESTED || ex.reason == ApplicationExitInfo.REASON_EXIT_SELF) return@forEach
                val kind = exitReasonName(ex.reason)
                val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                // status = raw exit code; importance = process state at death; pss/rss in MB.
                val detail = buildString {
                    append("reason=").append(kind)
                        .append(" status=").append(ex.status)
                    append(" at ").append(fmt.format(Date(ex.timestamp)))
                        .append(" importance=").append(ex.importance)
                        .append(" pss=").append(ex.pss / 1024).append("MB")
                        .append(" rss=").append(ex.rss / 1024).append("MB")
                    ex.description?.let { desc -> append(" — ").append(desc) }
                }
                // rateLimit=false, so two exits in the same minute each get their own report.
                report("exit", null, detail, rateLimit = false)
                // Native crashes and ANRs are also recorded with CrashReports, along with the
                // OS-retained trace when there is one.
                val kindOfExit = when (ex.reason) { ApplicationExitInfo.REASON_CRASH_NATIVE -> "native"; ApplicationExitInfo.REASON_ANR -> "anr"; else -> null }
                var trace: String? = null
                if (ex.reason == ApplicationExitInfo.REASON_CRASH_NATIVE || ex.reason == ApplicationExitInfo.REASON_ANR) {
                    try {
                        ex.traceInputStream?.use { input ->
                            val raw = input.readBytes()
                            // Native crashes come as tombstone protos and are slimmed (raw bytes if that
                            // fails); ANR traces are text and are kept as they are.
                            val bytes = if (ex.reason != ApplicationExitInfo.REASON_CRASH_NATIVE) raw
                                else try { Tombstone.slim(raw) } catch (e: Exception) { report("diag:slim", e); raw }
                            // Keeps the first TRACE_CAP bytes and drops the tail. Base64 then
                            // grows that by about a third, so 600,000 bytes become 800,000
                            // characters.
                            val slimmed = if (bytes.size > TRACE_CAP) bytes.copyOf(TRACE_CAP) else bytes
                            trace = Base64.encodeToString(slimmed, Base64.NO_WRAP)
                            report("exit:trace", null, "ts=${ex.timestamp} reason=${exitReasonName(ex.reason)} bytes=${raw.size} slim=${bytes.size} base64:$trace", rateLimit = false)
                        }
                    } catch (e: Exception) {
                        report("diag:trace", e)
                    }
                }
                if (kindOfExit != null) CrashReports.recordExit(kindOfExit, detail, trace, ex.timestamp)
            }
            // Persisted only when it moved. Exits skipped as non-crashes still advance it, so they
            // are not looked at again on the next launch.
            if (newest != mark) sp.edit().putLong("exit_ts3", newest).apply()
        } catch (e: Exception) { report("diag:exits", e) }
    }

    private fun exitReasonName(r: Int): String = when (r) {
        1 -> "EXIT_SELF"; 2 -> "SIGNALED"; 3 -> "LOW_MEMORY"; 4 -> "CRASH"; 5 -> "CRASH_NATIVE"
        6 -> "ANR"; 7 -> "INITIALIZATION_FAILURE"; 8 -> "PERMISSION_CHANGE"
        9 -> "EXCESSIVE_RESOURCE_USAGE"; 10 -> "USER_REQUESTED"; 11 -> "USER_STOPPED"
        12 -> "DEPENDENCY_DIED"; 13 -> "OTHER"; 14 -> "FREEZER"; 15 -> "PACKAGE_STATE_CHANGE"
        16 -> "PACKAGE_UPDATED"; else -> "UNKNOWN($r)"
    }

    fun toast(msg: String, info: Boolean = false) {
        toastInfo = info
        toastMsg = msg
        // Written last, so a reader that sees the new time and then reads the message gets this
        // message.
        toastAtMs = System.currentTimeMillis()
    }

    // Cheap always-on breadcrumb. Kept in a bounded ring; only sent when a report fires.
    fun crumb(tag: String, msg: String) {
        val line = "[$tag] $msg"
        OrosLog.i(line)
        // Capped at CRUMB_CAP, with the oldest lines dropped first.
        synchronized(crumbs) { crumbs.addLast(line); while (crumbs.size > CRUMB_CAP) crumbs.removeFirst() }
    }

    // Pull this process's own logcat lines relevant to video playback (codecs, buffers,
    // surfaces, ExoPlayer). Filtered in-process and capped at maxBytes so it stays small.
    fun logcatTail(lines: Int = 1500, maxBytes: Int = 120_000): String {
        return try {
            val pid = android.os.Process.myPid()
            val p = ProcessBuilder("logcat", "-d", "-t", "$lines", "-v", "time", "--pid=$pid")
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().use { it.readText() }
            // readText() reads to EOF first, which drains the pipe so logcat cannot block on a
            // full buffer.
            p.waitFor()
            // The other two pipes are closed too, rather than left to the garbage collector.
            p.outputStream.close(); p.errorStream.close()
            val keep = Regex("CCodec|Codec2|C2Bq|C2Buffer|C2Client|BufferQueue|MediaCodec|SurfaceUtils|GraphicBufferSource|SurfaceTexture|GLConsumer|ACodec|OMX|DMCodecAdapter|ExoPlayer|AudioTrack|Oros|VideoSurface|Surface|hwc|HwBinder|hidl")
            val filtered = out.lineSequence().filter { keep.containsMatchIn(it) && "D PERF" !in it }.joinToString("\n")
            // Keeps the newest end. The limit is applied to the string's character count.
            if (filtered.length > maxBytes) filtered.takeLast(maxBytes) else filtered
        } catch (e: Exception) { report("diag:logcat", e); "" }
    }

    // Snapshot memory now: the PSS breakdown in MB plus the JVM heap in use.
    fun reportMemory(tag: String) {
        val mi = Debug.MemoryInfo(); Debug.getMemoryInfo(mi)
        val rt = Runtime.getRuntime()
        // Memory stats are KB strings. Adding 512 before dividing by 1024 rounds to the nearest
        // MB, so 1,536 KB gives 2. A missing or non-numeric stat counts as 0.
        fun mb(s: String) = ((mi.getMemoryStat(s)?.toLongOrNull() ?: 0L) + 512) / 1024
        report(tag, null, "pss ${mb("summary.total-pss")}MB graphics ${mb("summary.graphics")}MB native ${mb("summary.native-heap")}MB java ${mb("summary.java-heap")}MB (jvm used ${(rt.totalMemory() - rt.freeMemory()) / 1048576}MB) code ${mb("summary.code")}MB", rateLimit = false)
    }

    // Report an error/anomaly. Dedups identical (tag:exception) within the cooldown, appends
    // the breadcrumb trail, and queues it for the async flusher. rateLimit=false bypasses
    // dedup (use sparingly).
    fun report(tag: String, e: Throwable?, msg: String = "", rateLimit: Boolean = true, toast: String? = null) {
        if (toast != null) toast(toast)
        // The key uses only the exception's simple class name, so different messages under one tag
        // still coalesce. With no throwable the key ends in "-".
        val key = tag + ":" + (e?.javaClass?.simpleName ?: "-")
        var suppressedCount = -1
        if (rateLimit) synchronized(lastReport) {
            val now = System.currentTimeMillis()
            val last = lastReport[key] ?: 0L
            // A key never seen before has last = 0, so its first report always passes.
            if (now - last < REPEAT_COOLDOWN_MS) {
                suppressed[key] = (suppressed[key] ?: 0) + 1
                return
            }
            lastReport[key] = now
            // Stays -1 when rateLimit is false, so those reports never show a suppressed count.
            suppressedCount = suppressed.remove(key) ?: 0
        }
        val head = buildString {
            append(tag)
            if (msg.isNotEmpty()) append(" — ").append(msg)
            if (e != null) append(" — ").append(e)
            if (suppressedCount > 0) append(" (+$suppressedCount suppressed)")
        }
        OrosLog.e(head)
        // Plain-text blob: head line, first stack frames, cause, then the recent breadcrumbs.
        val detail = buildString {
            append(head).append('\n')
            if (e != null) e.stackTrace.take(10).forEach { append("  at ").append(it).append('\n') }
            e?.cause?.let { append("caused by ").append(it).append('\n') }
            append("crumbs:\n")
            synchronized(crumbs) { crumbs.takeLast(12).forEach { append("  ").append(it).append('\n') } }
        }
        queue.add(JSONObject().put("session", session).put("event", "error:$tag")
            .put("ts_client", System.currentTimeMillis() / 1000.0).put("detail", detail))
        // Drops the oldest entries once the queue is over the cap.
        while (queue.size > QUEUE_CAP) queue.poll()
    }

    // Deliver the queue. blockingMaxMs>0 = synchronous-with-deadline, used at the moment of
    // death so the report lands before the process is gone. Failed batches are re-queued.
    private fun flushNow(blockingMaxMs: Long) {
        val a = api ?: return
        if (queue.isEmpty()) return
        val task = Runnable {
            while (true) {
                val batch = ArrayList<JSONObject>(FLUSH_BATCH)
                while (batch.size < FLUSH_BATCH) { val e = queue.poll() ?: break; batch.add(e) }
                if (batch.isEmpty()) return@Runnable
                if (!a.postDebugEvents(batch)) { // delivery failed — put them back, stop
                    // Re-added at the tail, behind anything queued meanwhile. The cap is only
                    // enforced again by the next report().
                    for (e in batch) queue.add(e)
                    return@Runnable
                }
            }
        }
        if (blockingMaxMs > 0) {
            // The daemon thread does not keep the dying process alive. If the deadline passes, the
            // handler moves on while the thread may still be posting.
            val t = Thread(task); t.isDaemon = true; t.start(); t.join(blockingMaxMs)
        } else task.run()
    }

    // Crash capture: record the crash, try to deliver it, then chain to the previous
    // handler. Also starts the periodic flush worker.
    fun install() {
        // A second install (the Activity created again) keeps the handler in place instead of
        // chaining it to itself, which would spool every crash twice.
        if (handler != null && Thread.getDefaultUncaughtExceptionHandler() === handler) return
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        val h = Thread.UncaughtExceptionHandler { t, e ->
            try {
                // Persist first, then attempt a bounded best-effort delivery.
                CrashReports.recordCrash(t, e)
                CrashReports.sendBeforeDying(2000)
                // rateLimit=false, so a crash is never swallowed by the cooldown of an earlier
                // report.
                report("crash", e, "thread=${t.name}", rateLimit = false)
                flushNow(2500)
            } catch (_: Exception) { /* never mask the real crash */ }
            // Chained after our own work, so the previous handler still sees the crash and
            // terminates as before.
            prev?.uncaughtException(t, e)
        }
        Thread.setDefaultUncaughtExceptionHandler(h)
        handler = h
        // A second install() reuses the running worker instead of starting another.
        if (flusher == null) {
            val t = Thread {
                while (true) {
                    // The first flush happens one full interval after install(), not immediately.
                    Thread.sleep(FLUSH_INTERVAL_MS)
                    try { flushNow(0) }
                    catch (e: Exception) { OrosLog.w("diag flush: $e") }
                }
            }.apply { name = "diag-flusher"; isDaemon = true }
            t.start()
            flusher = t
        }
    }
}
