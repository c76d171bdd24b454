/*
 * Asks the server for its latest version code, downloads the APK into the cache directory while
 * hashing it, checks its size and SHA-256 against the values from the check, and then opens the
 * system installer. checkForUpdate and downloadAndInstall each do their network work on a new
 * background thread and call their callbacks from that thread. onProgress receives 0–100 as a
 * percentage, -1 on any failure or cancel, and 101 once verification passes. The caller and the
 * worker threads share the downloading flag and the cancelled field, and both requests send token
 * as a bearer header, so set token before calling either.
 */
package com.jalnonia

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Checks for app updates from the server, downloads and installs APK.
 * Verifies SHA-256 before install.
 */
class AppUpdater(
    private val activity: Activity,
    private val serverUrl: String
) {
    /**
     * The read timeout applies to each read rather than the whole transfer, so a large APK can
     * take longer than 120 seconds overall.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile so the worker thread sees a cancel() made from another thread; it is checked before
     * each buffer read.
     */
    @Volatile
    var cancelled = false

    // Guard against overlapping downloads writing to the same
    // oros-update.apk file.
    private val downloading = AtomicBoolean(false)

    fun cancel() { cancelled = true }

    /**
     * A null token is sent as an empty bearer value.
     */
    var token: String? = null

    /**
     * True while playback is active; install is deferred until false.
     * Default = never busy.
     */
    var busy: () -> Boolean = { false }

    /**
     * When the server omits size or sha256, they become 0 and "", and downloadAndInstall then
     * refuses to install.
     */
    data class UpdateInfo(val versionCode: Int, val versionName: String, val size: Long, val sha256: String)

    /**
     * Check if a newer version is available.
     * Passes UpdateInfo to onResult if an update is available, null otherwise.
     */
    fun checkForUpdate(onResult: (UpdateInfo?) -> Unit) {
        /**
         * onResult runs on this background thread, so callers must switch to the UI thread
         * themselves before touching views.
         */
        thread {
            try {
                val request = Request.Builder()
                    .url("$serverUrl/api/app/version")
                    .header("Authorization", "Bearer ${token ?: ""}")
                    .build()
                val response = client.newCall(request).execute()
                // An HTTP error is reported as null, which the caller cannot tell apart from "no
                // update".
                if (!response.isSuccessful) { response.close(); onResult(null); return@thread }

                val json = response.body?.string() ?: ""
                val obj = JSONObject(json)
                val serverVersion = obj.optInt("version_code", 0)
                val currentVersion = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode

                // A strict comparison: server 12 against installed 12 gives null.
                if (serverVersion > currentVersion) {
                    onResult(UpdateInfo(
                        serverVersion,
                        obj.optString("version_name", ""),
                        obj.optLong("size", 0),
                        obj.optString("sha256", "")
                    ))
                } else {
                    onResult(null)
                }
            } catch (e: Exception) {
                Log.e("AppUpdater", "Check failed: ${e.message}")
                // Exceptions are also reported as null, including a JSON error from an empty body.
                onResult(null)
            }
        }
    }

    /**
     * Download APK and launch install prompt.
     */
    fun downloadAndInstall(info: UpdateInfo, onProgress: ((Int) -> Unit)? = null) {
        // A call made while a download is running returns at once and never invokes onProgress.
        if (!downloading.compareAndSet(false, true)) return
        // Cleared here so that an earlier cancel() does not abort this new download.
        cancelled = false
        thread {
            try {
                val request = Request.Builder()
                    .url("$serverUrl/api/app/update")
                    .header("Authorization", "Bearer ${token ?: ""}")
                    .build()
                val response = client.newCall(request).execute()
                // Every early exit clears downloading itself; otherwise all later calls would be
                // ignored.
                if (!response.isSuccessful) { response.close(); onProgress?.invoke(-1); downloading.set(false); return@thread }

                val cacheFile = File(activity.cacheDir, "oros-update.apk")
                val digest = MessageDigest.getInstance("SHA-256")

                val body = response.body ?: run { onProgress?.invoke(-1); downloading.set(false); return@thread }
                // contentLength is -1 when the server sends no length, and then no percentage is
                // reported.
                val totalBytes = body.contentLength()
                var downloadedBytes = 0L

                FileOutputStream(cacheFile).use { out ->
                    body.byteStream().use { inputStream ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            if (cancelled) {
                                onProgress?.invoke(-1)
                                downloading.set(false)
                                return@thread
                            }
                            val read = inputStream.read(buffer)
                            if (read == -1) break
                            out.write(buffer, 0, read)
                            // The hash is updated in the same loop as the write, so it covers
                            // exactly the bytes stored in the file.
                            digest.update(buffer, 0, read)
                            downloadedBytes += read
                            if (totalBytes > 0) {
                                // Long arithmetic avoids overflow. For example, 3,276,800 of
                                // 6,553,600 bytes gives 50.
                                onProgress?.invoke((100 * downloadedBytes / totalBytes).toInt())
                            }
                        }
                    }
                }

                // Verify SHA-256 — refuse to install if the server didn't
                // provide a size+hash pair, since we have nothing to verify.
                if (info.size <= 0 || info.sha256.isEmpty()) {
                    Log.e("AppUpdater", "Update missing size/sha256 — refusing to install")
                    cacheFile.delete()
                    onProgress?.invoke(-1)
                    downloading.set(false)
                    return@thread
                }
                // The cheap length check runs before the hash comparison.
                if (cacheFile.length() != info.size) {
                    Log.e("AppUpdater", "Size mismatch: ${cacheFile.length()} != ${info.size}")
                    cacheFile.delete()
                    onProgress?.invoke(-1)
                    downloading.set(false)
                    return@thread
                }
                val actualSha = digest.digest().joinToString("", transform = ByteHex)
                // The comparison ignores case, so an upper-case or lower-case hex string from the
                // server both match.
                if (!actualSha.equals(info.sha256, ignoreCase = true)) {
                    Log.e("AppUpdater", "SHA mismatch: $actualSha != ${info.sha256}")
                    cacheFile.delete()
                    onProgress?.invoke(-1)
                    downloading.set(false)
                    return@thread
                }

                // 101 separates "verified and installing" from a plain 100% download.
                onProgress?.invoke(101) // signal full completion
                activity.runOnUiThread {
                    installApk(cacheFile)
                }
            } catch (e: Exception) {
                Log.e("AppUpdater", "Download failed: ${e.message}")
                onProgress?.invoke(-1)
            }
            // Reached after success or after a caught exception; the early returns above clear the
            // flag themselves.
            downloading.set(false)
        }
    }

    private fun installApk(apkFile: File) {
        // Never pull the app out from under an active player; retry later.
        if (busy()) {
            Log.i("AppUpdater", "update ready; waiting for playback to end")
            // Retries on the main looper every 30 seconds, with no limit, until busy() returns
            // false.
            Handler(Looper.getMainLooper())
                .postDelayed({ installApk(apkFile) }, 30_000)
            return
        }
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK allows starting from this context, and the read grant lets the installer open
        // the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }
}
