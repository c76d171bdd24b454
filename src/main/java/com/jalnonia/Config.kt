package com.jalnonia

import android.content.Context
import android.net.Uri
import java.io.File
import org.json.JSONObject

object Config {
    private const val OROS_URL = "https://oros.example/oros"
    const val privacyUrl = "https://oros.example/oros/privacy"
    /** Where crash reports go; runs and tests point it at a loopback stand-in. */
    @Volatile var crashReportsUrl = "https://oros.example/oros/api/crash-reports"
    /** Where AI answer reports go; runs and tests point it at a loopback stand-in. */
    @Volatile var aiReportsUrl = "https://oros.example/oros/api/ai-reports"

    @Volatile
    var serverUrl: String = ""
        private set

    val hasServer: Boolean get() = serverUrl.isNotEmpty()

    fun load(context: Context) {
        val f = file(context)
        if (f.exists()) {
            val obj = runCatching {
                JSONObject(f.readText())
            }.onFailure { Diag.report("config:read", it) }.getOrNull()
            if (obj != null) {
                serverUrl = obj.optString("serverUrl", serverUrl).trimEnd('/')
            }
        }
    }

    fun setServerUrl(context: Context, url: String) {
        serverUrl = normalize(url)
        try {
            file(context).writeText(
                JSONObject().put("serverUrl", serverUrl).toString()
            )
        } catch (e: Exception) {
            Diag.report("config:write", e)
        }
    }

    /** Prepends a scheme picked by host type; an existing scheme is kept. */
    fun normalize(input: String): String {
        val url = input.trim().trimEnd('/')
        if (url.isEmpty() || url.contains("://")) return url
        val host = url.substringBefore('/').substringBefore(':')
        // localhost, dotless names, IP-like hosts and local suffixes get
        // plain HTTP; other hostnames get HTTPS.
        val ipLike = Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(host)
        val scheme = if (host != "localhost" &&
                host.contains('.') && !ipLike &&
                    listOf(".local", ".lan", ".home").none { host.endsWith(it) }
            ) "https://" else "http://"
        return "$scheme$url"
    }

    /** Display host of the configured server URL. */
    val serverHost: String get() = if (serverUrl.isEmpty()) "" else {
        runCatching { Uri.parse(serverUrl).host ?: serverUrl }.getOrDefault(serverUrl)
    }

    private fun file(context: Context) = File(context.filesDir, "config.json")
}
