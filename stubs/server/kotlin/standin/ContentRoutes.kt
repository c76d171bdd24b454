package standin

// Stand-in server, everything but the video library: news, JLPT exams and answers, books,
// series dictionaries, AI status/explain, settings, app update, and the reports it keeps.

import java.io.File
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

fun StandInServer.contentRoutes() {
    newsRoutes(); jlptRoutes(); bookRoutes(); dictAndAiRoutes(); keptRoutes()
}

// ---------------------------------------------------------------- news

private fun StandInServer.newsDir(src: String) = File(dataDir, "news/$src").takeIf { it.isDirectory && !src.startsWith(".") }

private fun StandInServer.newsSource(src: String): JSONObject =
    (StandInServer.readJson(File(dataDir, "news/$src/source.json")) ?: JSONObject()).put("id", src)
        .let { o -> listOf("name", "short", "url", "attribution").forEach { if (!o.has(it)) o.put(it, if (it == "name") src else "") }; o }

private val AUDIO = listOf("m4a", "mp3", "wav", "ogg")
private fun newsAudio(dir: File, id: String) = AUDIO.map { File(dir, "$id.$it") }.firstOrNull { it.isFile }

private fun StandInServer.newsRoutes() {
    route("GET", "/api/news/index") {
        val sources = JSONArray(); val articles = ArrayList<JSONObject>()
        (File(dataDir, "news").listFiles() ?: emptyArray()).filter { it.isDirectory }.sortedBy { it.name }.forEach { d ->
            sources.put(newsSource(d.name))
            (d.listFiles() ?: emptyArray()).filter { it.name.endsWith(".json") && it.name != "source.json" }.forEach { f ->
                val a = StandInServer.readJson(f) ?: return@forEach
                val id = f.name.removeSuffix(".json")
                articles += JSONObject().put("id", "${d.name}/$id").put("source", d.name)
                    .put("published", a.optString("published"))
                    .put("title", a.optJSONObject("title")?.optString("text") ?: a.optString("title"))
                    .put("image", if (File(d, "$id.jpg").isFile) "$id.jpg" else JSONObject.NULL)
                    .put("audio", newsAudio(d, id)?.name ?: JSONObject.NULL)
                    .put("paragraphs", a.optJSONArray("paragraphs")?.length() ?: 0)
            }
        }
        Reply.json(JSONObject().put("sources", sources)
            .put("articles", JSONArray(articles.sortedByDescending { it.optString("published") })))
    }
    route("GET", "/api/news/([^/]+)/([^/]+)") { c ->
        val (src, id) = c.groups
        val d = newsDir(src) ?: return@route Reply.error(404, "no such source")
        val a = StandInServer.readJson(File(d, "$id.json")) ?: return@route Reply.error(404, "no such article")
        a.put("id", "$src/$id").put("source", newsSource(src))
        a.put("image", if (File(d, "$id.jpg").isFile) "$id.jpg" else JSONObject.NULL)
        a.put("audio", newsAudio(d, id)?.let { JSONObject().put("file", it.name).put("duration", a.optDouble("audioSec", mediaSeconds(it))) } ?: JSONObject.NULL)
        Reply.json(a)
    }
    route("GET", "/api/news/([^/]+)/([^/]+)/image") { c -> Reply.file(newsDir(c.groups[0])?.let { File(it, "${c.groups[1]}.jpg") }) }
    route("GET", "/api/news/audio/([^/]+)/([^/]+)\\.m4a") { c -> Reply.file(newsDir(c.groups[0])?.let { newsAudio(it, c.groups[1]) }) }
}

// ---------------------------------------------------------------- JLPT

private fun StandInServer.exam(id: String) = StandInServer.readJson(File(dataDir, "jlpt/$id.json"))

private fun StandInServer.jlptRoutes() {
    // The list: id, label, whether explanations exist, and the answer key ("<section>-m<n>-q<n>" -> choice).
    route("GET", "/api/jlpt/exams") {
        val list = (File(dataDir, "jlpt").listFiles() ?: emptyArray()).filter { it.name.endsWith(".json") }.sortedBy { it.name }
            .mapNotNull { StandInServer.readJson(it) }.map { e ->
                val key = JSONObject()
                e.optJSONArray("sections").objects().forEach { s -> s.optJSONArray("mondai").objects().forEach { m ->
                    m.optJSONArray("groups").objects().forEach { g -> g.optJSONArray("qs").objects().forEach { q ->
                        key.put("${s.getString("id")}-m${m.getInt("n")}-q${q.getInt("n")}", q.optInt("a"))
                    } }
                } }
                JSONObject().put("id", e.getString("id")).put("label", e.optString("label", e.getString("id")))
                    .put("expl", (e.optJSONObject("expl")?.length() ?: 0) > 0).put("key", key)
            }
        Reply.json(JSONArray(list))
    }
    route("GET", "/api/jlpt/exams/([^/]+)") { c -> exam(c.groups[0])?.let { Reply.json(it) } ?: Reply.error(404, "no such exam") }
    route("GET", "/api/jlpt/exams/([^/]+)/images/([^/]+)") { c -> Reply.file(File(dataDir, "jlpt/${c.groups[0]}/${c.groups[1]}")) }

    // Answers {exam: {qkey: {a, t}}} and attempts {exam: {block: {s, e, t}}}: the later t wins.
    route("GET", "/api/jlpt/progress") { c -> Reply.json(state(c.user!!, "jlpt-progress")) }
    route("GET", "/api/jlpt/attempts") { c -> Reply.json(state(c.user!!, "jlpt-attempts")) }
    route("POST", "/api/jlpt/progress") { c ->
        keepNewer(c, "jlpt-progress", "qkey") { r -> JSONObject().put("a", r.optInt("a")) }
    }
    route("POST", "/api/jlpt/attempts") { c ->
        keepNewer(c, "jlpt-attempts", "block") { r -> JSONObject().put("s", r.optLong("s")).put("e", r.optLong("e")) }
    }
}

/** Stores each sent row as {exam: {row[key]: value(row) + t}} unless what is kept there has a later t. */
private fun StandInServer.keepNewer(c: Call, state: String, key: String, value: (JSONObject) -> JSONObject): Reply {
    val rows = c.json().optJSONArray("rows").objects()
    updateState(c.user!!, state) { st -> rows.forEach { r ->
        val exam = st.optJSONObject(r.getString("exam")) ?: JSONObject().also { st.put(r.getString("exam"), it) }
        val old = exam.optJSONObject(r.getString(key))
        if (old == null || old.optLong("t") < r.optLong("t")) exam.put(r.getString(key), value(r).put("t", r.optLong("t")))
    } }
    return Reply.ok()
}

// ---------------------------------------------------------------- books

private fun StandInServer.bookFile(id: String) =
    listOf("epub", "txt").map { File(dataDir, "books/$id.$it") }.firstOrNull { it.isFile }

private fun bookJson(f: File): JSONObject {
    val id = f.name.substringBeforeLast('.')
    val meta = StandInServer.readJson(File(f.parentFile, "$id.json")) ?: JSONObject()
    val epub = f.name.endsWith(".epub")
    // Chapters: the EPUB's spine, or the TXT's 見出し lines (［＃…見出し］), at least one.
    val chapters = meta.optInt("chapterCount", if (epub) ZipFile(f).use { z ->
        z.entries().asSequence().firstOrNull { it.name.endsWith(".opf") }?.let { Regex("<itemref").findAll(z.getInputStream(it).reader().readText()).count() } ?: 1
    } else Regex("［＃「[^」]+」は[大中小]見出し］").findAll(f.readText()).count()).coerceAtLeast(1)
    return JSONObject().put("id", id).put("title", meta.optString("title", id)).put("author", meta.optString("author"))
        .put("format", if (epub) "EPUB" else "TEXT").put("chapterCount", chapters)
        .put("vertical", meta.optBoolean("vertical", !epub)).put("sizeBytes", f.length())
        .put("hasCover", File(f.parentFile, "$id.jpg").isFile)
}

private fun StandInServer.bookRoutes() {
    route("GET", "/api/books") {
        Reply.json(JSONArray((File(dataDir, "books").listFiles() ?: emptyArray())
            .filter { it.name.endsWith(".epub") || it.name.endsWith(".txt") }.sortedBy { it.name }.map { bookJson(it) }))
    }
    route("GET", "/api/books/([^/]+)/file") { c -> Reply.file(bookFile(c.groups[0])) }
    route("GET", "/api/books/([^/]+)/cover") { c -> Reply.file(File(dataDir, "books/${c.groups[0]}.jpg")) }
    // Read position {chapter, charOffset, updatedAt (epoch s)}; 404 until one was stored.
    route("GET", "/api/books/([^/]+)/progress") { c ->
        state(c.user!!, "books").optJSONObject(c.groups[0])?.let { Reply.json(it) } ?: Reply.error(404, "no progress")
    }
    route("PUT", "/api/books/([^/]+)/progress") { c ->
        if (bookFile(c.groups[0]) == null) return@route Reply.error(404, "no such book")
        val p = c.json()
        updateState(c.user!!, "books") { it.put(c.groups[0], JSONObject().put("chapter", p.optInt("chapter"))
            .put("charOffset", p.optInt("charOffset")).put("updatedAt", p.optLong("updatedAt"))) }
        Reply.ok()
    }
}

// ---------------------------------------------------------------- dictionaries and AI

private fun StandInServer.packs() = (File(dataDir, "dict").listFiles() ?: emptyArray()).filter { it.name.endsWith(".json") }.sortedBy { it.name }

private fun StandInServer.dictAndAiRoutes() {
    // Series packs: id "dict-<itemId>", the item's title as label, url relative to the server.
    route("GET", "/api/dict/manifest") {
        Reply.json(JSONObject().put("packs", JSONArray(packs().map { f ->
            val itemId = f.name.removeSuffix(".json")
            JSONObject().put("id", "dict-$itemId").put("kind", "series")
                .put("label", item(itemId)?.meta?.optString("titleEn")?.ifEmpty { null } ?: itemId)
                .put("bytes", f.length()).put("unpacked", f.length())
                .put("url", "/api/dict/packs/${f.name}").put("sha256", StandInServer.sha256Hex(f))
                .put("version", f.lastModified() / 1000)
        })))
    }
    route("GET", "/api/dict/packs/([^/]+)") { c -> Reply.file(File(dataDir, "dict/${c.groups[0]}")) }

    route("GET", "/api/ai/status") {
        val o = StandInServer.readJson(File(dataDir, "ai.json")) ?: JSONObject()
        Reply.json(JSONObject().put("provider", o.opt("provider") ?: JSONObject.NULL).put("model", o.opt("model") ?: JSONObject.NULL))
    }
    // Explains the asked word in its sentence, from the series dictionaries, in the asked language.
    route("POST", "/api/ai/explain") { c ->
        val model = StandInServer.readJson(File(dataDir, "ai.json"))?.optString("model")?.ifEmpty { null }
            ?: return@route Reply.error(503, "No model is set up on this server")
        val q = c.json()
        val sentence = q.optString("sentence"); val word = q.optString("word")
        if (sentence.isBlank()) return@route Reply.error(400, "Nothing to explain")
        val hit = packs().asSequence().flatMap { StandInServer.readJsonArray(it).objects().asSequence() }
            .firstOrNull { word.isNotEmpty() && (it.optString("term") == word || it.optString("reading") == word) }
        val lang = q.optString("language", "English")
        val lines = ArrayList<String>()
        val w = word.ifEmpty { sentence }
        lines += when (lang) { "French" -> "Explication de « $w »"; "Japanese" -> "「$w」の説明"; else -> "Explaining \"$w\"" } + " ($model)"
        if (hit != null) lines += "${hit.optString("term")} (${hit.optString("reading")}): ${hit.optString("meaning")}" +
            (hit.optString("pos").ifEmpty { null }?.let { " [$it]" } ?: "")
        else if (word.isNotEmpty()) lines += when (lang) { "French" -> "Pas dans le dictionnaire de la série."; "Japanese" -> "作品の辞書にはありません。"; else -> "Not in the series dictionary." }
        lines += when (lang) { "French" -> "Phrase : $sentence"; "Japanese" -> "文：$sentence"; else -> "Sentence: $sentence" }
        q.optString("title").ifEmpty { null }?.let { lines += when (lang) { "French" -> "Source : $it"; "Japanese" -> "出典：$it"; else -> "From: $it" } }
        Reply.json(JSONObject().put("answer", lines.joinToString("\n")))
    }
}

// ---------------------------------------------------------------- kept: settings, reports, app

private fun StandInServer.keptRoutes() {
    route("PUT", "/api/settings") { c ->
        val o = c.json()
        updateState(c.user!!, "settings") { st -> o.keys().forEach { st.put(it, o.get(it)) } }
        Reply.ok()
    }
    route("POST", "/api/flags") { c -> keep("flags", c.json().put("user", c.user)); Reply.ok() }
    route("POST", "/api/debug/events") { c -> keep("debug-events", c.array()); Reply.ok() }
    // The two report hosts' paths (Config.crashReportsUrl, Config.aiReportsUrl); no sign-in.
    route("POST", "(/oros)?/api/crash-reports", auth = false) { c -> keep("crash-reports", c.json()); Reply.json(JSONObject().put("ok", true), 201) }
    route("POST", "(/oros)?/api/ai-reports", auth = false) { c -> keep("ai-reports", c.json()); Reply.json(JSONObject().put("ok", true), 201) }

    route("GET", "/api/app/version") {
        val apk = File(dataDir, "app/update.apk").takeIf { it.isFile } ?: return@route Reply.error(404, "no update")
        val v = StandInServer.readJson(File(dataDir, "app/version.json")) ?: JSONObject()
        Reply.json(JSONObject().put("version_code", v.optInt("version_code")).put("version_name", v.optString("version_name"))
            .put("size", apk.length()).put("sha256", StandInServer.sha256Hex(apk)))
    }
    route("GET", "/api/app/update") { Reply.file(File(dataDir, "app/update.apk")) }
}

fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
