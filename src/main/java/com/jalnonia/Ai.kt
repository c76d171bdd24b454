/*
 * Connects to the backend for AI explanations, feedback reports and AI status. report() posts a
 * JSON sample to Config.aiReportsUrl through the shared OkHttp client and returns whether the HTTP
 * response succeeded. explain() builds a similar body and hands it to OrosApi.aiExplain.
 * serverReady() answers from the cached provider and model fields. It refreshes them on a
 * background thread when they belong to another api or are older than five minutes, so its first
 * call for a server returns false. The explanation language comes from a stored preference and
 * falls back to Lang.current.
 */
package com.jalnonia

import android.content.Context
import android.os.Build

import com.jalnonia.v2.CardAi

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The device's link to the backend's AI explanations and reports. */
object Ai {
    /** Backend failure carrying its message. */
    class Failure(message: String) : Exception(message)
    /** Feedback-report reasons in display order: id to label. */
    val REPORT_REASONS = listOf(
        "offensive" to "Offensive or hateful",
        "harmful" to "Harmful or dangerous",
        "wrong" to "Wrong or misleading",
        "other" to "Something else",
    )

    /** Files a feedback report through the backend: the reviewed sample plus the app/model envelope. */
    @Throws(IOException::class, JSONException::class)
    fun report(ctx: Context, reason: String, sentence: String, word: String?, title: String, answer: String): Boolean {
        /**
         * A null provider or model becomes an empty string, so every key is present in the JSON.
         */
        val body = JSONObject()
            .put("app_version", "0.284")
            .put("provider", serverProvider ?: "")
            .put("model", serverModel ?: "")
            .put("language", explanationLanguage(ctx))
            .put("reason", reason)
            .put("book", title)
            .put("word", word ?: "")
            .put("sentence", sentence)
            .put("answer", answer)
            .toString()
        val req = Request.Builder()
            .url(Config.aiReportsUrl)
            .post(body.toRequestBody("application/json".toMediaTypeOrNull())).build()
        /**
         * use closes the response. A non-2xx status returns false instead of throwing, while
         * network errors from execute still propagate as IOException.
         */
        return client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) Diag.report("ai:report", null, "HTTP ${resp.code}")
            resp.isSuccessful
        }
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private const val PREFS = "player_prefs"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun lang(ctx: Context): String =
        prefs(ctx).getString("ai_lang", "") ?: ""
    fun setLang(ctx: Context, l: String) =
        prefs(ctx).edit().putString("ai_lang", l).apply()

    /**
     * A blank preference falls back to the app language. For example, "ja" gives Japanese, and any
     * code other than fr or ja gives English.
     */
    fun explanationLanguage(ctx: Context): String =
        when (lang(ctx).ifBlank { Lang.current }) { "fr" -> "French"; "ja" -> "Japanese"; else -> "English" }

    /** Cached server AI status for the capability check */
    @Volatile var serverProvider: String? = null
        private set
    @Volatile var serverModel: String? = null
        private set
    @Volatile private var statusFor: OrosApi? = null; @Volatile private var statusAt = 0L
    private const val STATUS_TTL_MS = 5 * 60_000L
    private val checking = AtomicBoolean(false)

    /** Whether the server's AI is usable; refresh the status in the background when stale or the server changed */
    fun serverReady(api: OrosApi?): Boolean {
        if (api == null) return false
        // Identity comparison: a different OrosApi instance counts as a new server, so the cached
        // status is not used for it.
        val same = statusFor === api
        if (!same || System.currentTimeMillis() - statusAt > STATUS_TTL_MS) {
            // compareAndSet lets only one refresh thread run at a time. Callers during a refresh
            // just get the current cached answer.
            if (checking.compareAndSet(false, true)) thread(name = "ai-status") {
                try {
                    val st = api.aiStatus()
                    // A null status clears both fields, so serverReady stays false until a later
                    // refresh names a model.
                    serverProvider = st?.first; serverModel = st?.second
                    statusFor = api; statusAt = System.currentTimeMillis()
                } finally { checking.set(false) }
            }
        }
        // Usable only from a cached status for this server that names a model
        return same && serverModel != null
    }

    enum class Source(val id: String) { BOOK("book"), ARTICLE("article"), VIDEO("video") }

    /** Server-brokered explanation */
    @Throws(Failure::class, IOException::class, JSONException::class)
    fun explain(ctx: Context, api: OrosApi, ask: CardAi.Ask): String {
        // A null ask.word is sent as an empty string. The language is chosen the same way as in
        // report().
        val body = JSONObject().put("sentence", ask.sentence).put("context", ask.context)
            .put("word", ask.word ?: "").put("source", ask.source.id)
            .put("title", ask.title).put("synopsis", ask.synopsis)
            .put("names", JSONArray(ask.names)).put("language", explanationLanguage(ctx))
            // Per-install id
            .put("device_id", SettingsSync.deviceId(ctx))
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("app_version", "0.284")
        return api.aiExplain(body)
    }
}
