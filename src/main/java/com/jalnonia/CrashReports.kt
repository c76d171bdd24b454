package com.jalnonia

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ships anonymous crash reports to the crash-reports endpoint.
 *
 *  - Every report is SCRUBBED before it is stored.
 *  - Reports are SPOOLED to disk before any network attempt, so a crash is never lost to a dead
 *    connection, and recording a crash never touches the network.
 *  - A spooled report is only deleted once the server accepts it, so a failed send retries later.
 */
object CrashReports {

    private const val STEPS = 30           // recent run-steps to include
    private const val STACK_CAP = 64_000   // characters of stack text kept per report

    /**
     * Volatile, so the send threads see the directory set by init.
     */
    @Volatile
    private var dir: File? = null

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Sets up the spool directory and sends anything a previous run left behind. */
    fun init(ctx: Context) {
        val d = File(ctx.filesDir, "crash-reports")
        d.mkdirs()
        dir = d
        // A previous launch may have queued reports it never managed to send.
        if (pending().isNotEmpty()) {
            // The network call runs off the calling thread, so init returns without waiting.
            Thread({ sendPending() }, "crash-send").start()
        }
    }

    private fun pending(): List<File> =
        dir?.listFiles { f -> f.name.endsWith(".json") }?.sortedBy { it.name } ?: emptyList()

    /** Spools a report for a throwable raised on [thread]. */
    fun recordCrash(thread: Thread, e: Throwable) {
        val report = base("crash")
            .put("thread", thread.name)
            .put("message", CrashScrub.scrub("${e.javaClass.name}: ${e.message ?: ""}"))
            .put("stack", CrashScrub.scrub(Log.getStackTraceString(e)).take(STACK_CAP))
        write(report)
    }

    /** Spools a report for a process exit of [kind]; [traceBase64] is an optional encoded trace. */
    fun recordExit(kind: String, message: String, traceBase64: String?, happenedAt: Long) {
        val report = base(kind)
            .put("message", CrashScrub.scrub(message))
            .put("trace", traceBase64 ?: "")
            .put("happened_at", happenedAt / 1000)
        write(report)
    }

    private fun base(kind: String): JSONObject {
        val steps = JSONArray().also { arr ->
            for (s in Diag.recentCrumbs(STEPS)) arr.put(CrashScrub.scrub(s))
        }
        return JSONObject()
            .put("kind", kind)
            .put("app_version", "0.284")
            .put("build", "play")
            .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("happened_at", System.currentTimeMillis() / 1000)
            .put("steps", steps)
    }

    private fun write(report: JSONObject) {
        // Until init has run, reports are dropped.
        val d = dir ?: return
        try {
            File(d, "${System.currentTimeMillis()}-${report.optString("kind")}.json").writeText(report.toString())
        } catch (e: Exception) {
            // Writing a report never throws; a failure is only logged.
            OrosLog.w("crash report not written: $e")
        }
    }

    /** Try to send every spooled report; delete each one the server accepted.
     *  Stops at the first failure. */
    fun sendPending() {
        // Names start with the write time in milliseconds, so reports go oldest first. Stopping at
        // a failure keeps that order for the next attempt.
        for (f in pending()) {
            val ok = try {
                val req = Request.Builder()
                    .url(Config.crashReportsUrl)
                    .post(f.readText().toRequestBody("application/json".toMediaTypeOrNull()))
                    .build()
                // A success, 400 or 413 all count as handled, so the spooled file is deleted.
                client.newCall(req).execute().use { resp -> resp.isSuccessful || resp.code == 400 || resp.code == 413 }
            } catch (e: Exception) {
                OrosLog.w("crash report not sent yet: $e")
                false
            }
            // 400/413 mean the payload itself was rejected, so such a report is dropped instead of retried.
            if (ok) f.delete() else break
        }
    }

    /** Sends pending reports on a separate thread, waiting at most [timeoutMs] for it. */
    fun sendBeforeDying(timeoutMs: Long) {
        val t = Thread({ sendPending() }, "crash-send-final")
        t.start()
        // If the timeout passes, the send thread keeps running and this method returns anyway.
        t.join(timeoutMs)
    }
}
