package standin

/*
 * STAND-IN for the user's own media server, which can't be had here. The app's OrosApi, Offline,
 * AppUpdater, NewsAudio, CrashReports and Ai talk to it. It listens on 127.0.0.1 on a free port
 * and does the real work from its data folder: users, a library of media files, books, news,
 * JLPT exams, series dictionaries; it keeps what it is sent (progress, settings, answers,
 * reports) under state/ and received/. Used by the tests and the start runner.
 *
 * In-process API:
 *   val srv = StandInServer.start(dataDir)    // listening; srv.url = "http://127.0.0.1:<port>"
 *   StandInServer.seedSample(dir)             // writes the sample data folder (Sample.kt), returns dir
 *   srv.route("GET", "/api/x/([^/]+)") { c -> Reply.json(...) }   // add or override a route
 *   srv.state(user, "progress")               // a user's kept state (JSON object, see below)
 *   srv.received("crash-reports")             // what was POSTed for inspection, oldest first
 *   srv.stop()
 *
 * Data folder layout (every part optional):
 *   users.json                        {"<user>": "<password>", ...}
 *   library/<itemId>/item.json        {"type": "series"|"MOVIE"|"podcast", "titleEn", "titleJa", "synopsis",
 *                                      "locales": {"<lang>": {"title", "synopsis"}}, "runtimeMin",
 *                                      "episodes": {"S01E02": {"titleEn", "titleJa", "airDate", "synopsis",
 *                                                   "openingSec", "endingSec", "locales"}}}
 *   library/<itemId>/cover.jpg, banner.jpg
 *   library/<itemId>/S01E02.<ext>     a media file (season 1, episode 2; a film is S01E01); its hash is
 *                                      sha1("<itemId>/<file name>"), first 16 hex digits (/api/play/<hash>)
 *   library/<itemId>/S01E02.<lang>.srt, S01E02.<lang>.<k>.srt   subtitles (n-th per language in name order)
 *   library/<itemId>/S01E02.jpg       episode thumbnail, packed into atlas pages by the server
 *   library/<itemId>/S01E02.pk        waveform peaks (OPK1)
 *   books/<id>.epub | <id>.txt, books/<id>.json {"title", "author", "vertical", "chapterCount"}, books/<id>.jpg
 *   news/<sourceId>/source.json       {"name", "short", "url", "attribution"}
 *   news/<sourceId>/<newsId>.json     {"published", "link", "title": {"text", "ruby"}, "paragraphs": [{"text", "ruby"}],
 *                                      "audioSec"}; ruby = [[start, length, reading]]
 *   news/<sourceId>/<newsId>.jpg      image; <newsId>.m4a | .mp3 | .wav: audio
 *   jlpt/<examId>.json                an exam in the app's format; jlpt/<examId>/<name>: its images
 *   dict/<itemId>.json                series dictionary pack [{"term", "reading", "meaning", "pos"}]
 *   ai.json                           {"provider", "model"} (no file or null model: no AI offered)
 *   app/update.apk, app/version.json  {"version_code", "version_name"}
 *   state/<user>/<name>.json          kept per user: progress, settings, books, jlpt-progress, jlpt-attempts
 *   received/<kind>/<n>.json          crash-reports, ai-reports, flags, debug-events
 *
 *   state/sessions.json               signed-in tokens (they outlive a restart)
 *
 * Routes: a table of (method, path regex, handler(Call) -> Reply); the last added match wins, so
 * a test can override one (e.g. answer 500). Each area's routes live in its own file as an
 * extension `fun StandInServer.xxxRoutes()` listed in ROUTE_SETS below: add a file and one line
 * there. A route needs `Authorization: Bearer <token>` (else 401 {"error"}) unless added with
 * auth = false (login, the report paths, the other hosts' stand-ins). Errors are {"error": msg}.
 *   POST /api/login {username, password} -> {token}; POST /api/logout
 *   MediaRoutes:   GET /api/library[?refresh=1], /api/library/covers, /api/items/<id>/header?season=N,
 *                  /api/items/<id>/seasons/<n>, /api/items/<id>/atlas?season=N, /api/items/<id>/hero,
 *                  /api/play/<hash> (Range), /api/subs/<hash>/<lang>/<n>, /api/peaks/<hash>,
 *                  /api/progress/<itemId>, /api/continue; POST /api/progress
 *   ContentRoutes: GET /api/news/index, /api/news/<src>/<id>[/image], /api/news/audio/<src>/<id>.m4a,
 *                  /api/jlpt/exams[/<id>[/images/<name>]], GET|POST /api/jlpt/progress, /api/jlpt/attempts,
 *                  GET /api/books, /api/books/<id>/file|cover, GET|PUT /api/books/<id>/progress,
 *                  GET /api/dict/manifest, /api/dict/packs/<file>, GET /api/ai/status, POST /api/ai/explain,
 *                  PUT /api/settings, POST /api/flags, /api/debug/events, (/oros)/api/crash-reports,
 *                  (/oros)/api/ai-reports, GET /api/app/version, /api/app/update
 */

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(val dataDir: File) {

    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handler: (Call) -> Reply)

    private val routes = CopyOnWriteArrayList<Route>()
    /** Sessions (token -> user), kept in state/sessions.json so they outlive a restart. */
    private val tokens = ConcurrentHashMap<String, String>()
    private val sessions get() = File(dataDir, "state/sessions.json")
    private fun saveSessions() = synchronized(lock) {
        sessions.parentFile.mkdirs(); sessions.writeText(JSONObject(tokens as Map<*, *>).toString())
    }
    private val lock = Any()
    private var http: HttpServer? = null

    /** Base URL to type into the app, e.g. http://127.0.0.1:41234 */
    lateinit var url: String
        private set

    init {
        readJson(sessions)?.let { o -> o.keys().forEach { tokens[it] = o.getString(it) } }
        route("POST", "/api/login", auth = false) { c ->
            val o = runCatching { c.json() }.getOrNull() ?: return@route Reply.error(400, "Bad request")
            val user = o.optString("username"); val pass = o.optString("password")
            val users = readJson(File(dataDir, "users.json")) ?: JSONObject()
            if (user.isEmpty() || !users.has(user) || users.optString(user) != pass)
                return@route Reply.error(401, "Wrong user name or password")
            val token = UUID.randomUUID().toString()
            tokens[token] = user
            saveSessions()
            Reply.json(JSONObject().put("token", token).put("user", user))
        }
        route("POST", "/api/logout") { c ->
            tokens.entries.removeIf { it.value == c.user && "Bearer ${it.key}" == c.header("authorization") }
            saveSessions()
            Reply.ok()
        }
        ROUTE_SETS.forEach { it(this) }
    }

    /** Adds a route; [pattern] is a regex matched against the whole path (no query). */
    fun route(method: String, pattern: String, auth: Boolean = true, handler: (Call) -> Reply) {
        routes.add(0, Route(method, Regex(pattern), auth, handler))
    }

    /** Listens on [port] (0: a free one; a stopped server's port brings it back at its address). */
    fun start(port: Int = 0): StandInServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-http").apply { isDaemon = true } }
        s.start()
        http = s
        url = "http://127.0.0.1:${s.address.port}"
        return this
    }

    fun stop() { http?.stop(0); http = null }

    // ---------------------------------------------------------------- kept state

    /** A user's kept state [name] (a copy); empty when nothing was kept. */
    fun state(user: String, name: String): JSONObject =
        synchronized(lock) { readJson(stateFile(user, name)) ?: JSONObject() }

    /** Reads, changes and writes back a user's state [name] under one lock. */
    fun <T> updateState(user: String, name: String, change: (JSONObject) -> T): T = synchronized(lock) {
        val f = stateFile(user, name)
        val o = readJson(f) ?: JSONObject()
        change(o).also { f.parentFile.mkdirs(); f.writeText(o.toString(1)) }
    }

    private fun stateFile(user: String, name: String) = File(dataDir, "state/${safe(user)}/$name.json")

    /** Keeps a received document under received/<kind>/. */
    fun keep(kind: String, doc: Any) = synchronized(lock) {
        val d = File(dataDir, "received/$kind").apply { mkdirs() }
        File(d, "%05d.json".format(d.list()?.size ?: 0)).writeText(doc.toString())
    }

    /** Everything kept under [kind], oldest first. */
    fun received(kind: String): List<String> = synchronized(lock) {
        File(dataDir, "received/$kind").listFiles()?.sortedBy { it.name }?.map { it.readText() } ?: emptyList()
    }

    // ---------------------------------------------------------------- http

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.split('/').joinToString("/") { URLDecoder.decode(it, "UTF-8") }
        val query = ex.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        } ?: emptyMap()
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
        val body = ex.requestBody.readBytes()
        val reply = try {
            val method = ex.requestMethod.uppercase()
            val hits = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
            val (route, m) = hits.firstOrNull { it.first.method == method || (method == "HEAD" && it.first.method == "GET") }
                ?: return send(ex, if (hits.isEmpty()) Reply.error(404, "not found") else Reply.error(405, "method not allowed"))
            val user = headers["authorization"]?.removePrefix("Bearer ")?.let { tokens[it] }
            if (route.auth && user == null) Reply.error(401, "Sign in again")
            else route.handler(Call(method, path, query, headers, body, m.groupValues.drop(1), user))
        } catch (e: Exception) {
            Reply.error(500, e.toString())
        }
        send(ex, reply)
    }

    private fun send(ex: HttpExchange, r: Reply) {
        ex.responseHeaders.add("Content-Type", r.type)
        val head = ex.requestMethod.equals("HEAD", true)
        val f = r.file
        if (f == null) {
            ex.sendResponseHeaders(r.code, if (head) -1 else if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
            if (!head) ex.responseBody.write(r.bytes)
            return
        }
        // Range: bytes=N- or bytes=N-M (one range).
        val len = f.length()
        val range = Regex("""bytes=(\d*)-(\d*)""").matchEntire(ex.requestHeaders.getFirst("Range") ?: "")
        var from = 0L; var to = len - 1; var code = 200
        if (range != null) {
            val (a, b) = range.destructured
            if (a.isEmpty()) { from = (len - (b.toLongOrNull() ?: 0)).coerceAtLeast(0) }
            else { from = a.toLong(); if (b.isNotEmpty()) to = minOf(b.toLong(), len - 1) }
            if (from >= len) {
                ex.responseHeaders.add("Content-Range", "bytes */$len")
                ex.sendResponseHeaders(416, -1); return
            }
            code = 206
            ex.responseHeaders.add("Content-Range", "bytes $from-$to/$len")
        }
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val count = to - from + 1
        ex.sendResponseHeaders(code, if (head) -1 else if (count == 0L) -1 else count)
        if (head) return
        f.inputStream().use { ins -> ins.skipFully(from); copy(ins, ex.responseBody, count) }
    }

    companion object {
        /** Each area's routes (its own file); add yours here. */
        val ROUTE_SETS: List<StandInServer.() -> Unit> = listOf(
            StandInServer::mediaRoutes,
            StandInServer::contentRoutes,
            StandInServer::wikiRoutes,
            StandInServer::dictSourceRoutes,
        )

        fun start(dataDir: File): StandInServer = StandInServer(dataDir).start()

        fun seedSample(dir: File): File = Sample.write(dir)

        fun readJsonArray(f: File): JSONArray? = if (!f.isFile) null else runCatching { JSONArray(f.readText()) }.getOrNull()

        fun readJson(f: File): JSONObject? = if (!f.isFile) null else runCatching { JSONObject(f.readText()) }.getOrNull()

        fun sha1Hex(s: String): String =
            MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        fun sha256Hex(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { ins -> val buf = ByteArray(65536); while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) } }
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        fun contentType(name: String) = when (name.substringAfterLast('.').lowercase()) {
            "json" -> "application/json"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "mp4", "m4v" -> "video/mp4"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            "m4a" -> "audio/mp4"
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            "srt", "txt" -> "text/plain; charset=utf-8"
            "epub" -> "application/epub+zip"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }

        private fun safe(s: String) = s.replace(Regex("[^A-Za-z0-9._-]"), "_")

        private fun InputStream.skipFully(n: Long) { var left = n; while (left > 0) { val s = skip(left); if (s <= 0) break; left -= s } }

        private fun copy(ins: InputStream, out: java.io.OutputStream, count: Long) {
            val buf = ByteArray(65536); var left = count
            while (left > 0) {
                val n = ins.read(buf, 0, minOf(buf.size.toLong(), left).toInt()); if (n < 0) break
                out.write(buf, 0, n); left -= n
            }
        }
    }
}

/** One request: path groups from the route's regex, the signed-in user (null on open routes). */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,   // lower-case names
    val body: ByteArray,
    val groups: List<String>,
    val user: String?,
) {
    fun json() = JSONObject(String(body))
    fun array() = JSONArray(String(body))
    fun header(name: String) = headers[name.lowercase()]
}

/** An answer: bytes, or a file (served with Range support). */
class Reply(val code: Int, val type: String, val bytes: ByteArray = ByteArray(0), val file: File? = null) {
    companion object {
        fun json(o: Any, code: Int = 200) = Reply(code, "application/json", o.toString().toByteArray())
        fun error(code: Int, msg: String) = json(JSONObject().put("error", msg), code)
        fun bytes(b: ByteArray, type: String) = Reply(200, type, b)
        fun file(f: File?) = if (f != null && f.isFile) Reply(200, StandInServer.contentType(f.name), file = f)
            else error(404, "not found")
        fun ok() = json(JSONObject().put("ok", true))
    }
}
