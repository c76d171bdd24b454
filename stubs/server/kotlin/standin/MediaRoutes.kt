package standin

// Stand-in server, library part: items, seasons, pages, thumb atlas, covers, playback,
// subtitles, peaks, watch progress and the continue-watching list, from data/library/.

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** One library item: data/library/<id>/ with its item.json and media files. */
class Media(val id: String, val dir: File) {
    val meta: JSONObject = StandInServer.readJson(File(dir, "item.json")) ?: JSONObject()
    val type: String get() = meta.optString("type", "series")
    val episodes: List<Ep> = (dir.listFiles() ?: emptyArray()).mapNotNull { f ->
        val m = MEDIA.matchEntire(f.name) ?: return@mapNotNull null
        if (m.groupValues[3].lowercase() in NOT_MEDIA) return@mapNotNull null
        Ep(this, m.groupValues[1].toInt(), m.groupValues[2].toInt(), f)
    }.sortedWith(compareBy({ it.season }, { it.episode }))
    val seasons: List<Int> get() = episodes.map { it.season }.distinct()

    fun json(): JSONObject = JSONObject().put("id", id).put("type", type)
        .put("titleEn", meta.optString("titleEn", id)).put("titleJa", meta.optString("titleJa"))
        .put("synopsis", meta.optString("synopsis")).put("locales", meta.optJSONObject("locales") ?: JSONObject())
        .put("episodeCount", episodes.size).put("seasonCount", seasons.size)
        .put("runtimeMin", meta.optInt("runtimeMin", if (type.equals("MOVIE", true))
            (episodes.sumOf { it.durationSec } / 60).toInt() else 0))
        .put("posterPath", "")

    companion object {
        private val MEDIA = Regex("""S(\d+)E(\d+)\.(\w+)""", RegexOption.IGNORE_CASE)
        private val NOT_MEDIA = setOf("srt", "jpg", "jpeg", "png", "pk", "json")
    }
}

/** One episode's media file and its sidecars (same S01E02 base name). */
class Ep(val item: Media, val season: Int, val episode: Int, val file: File) {
    val base = file.name.substringBefore('.')
    val hash = StandInServer.sha1Hex("${item.id}/${file.name}").take(16)
    val meta: JSONObject = item.meta.optJSONObject("episodes")?.optJSONObject(base.uppercase()) ?: JSONObject()
    val durationSec: Double by lazy { meta.optDouble("durationSec", Double.NaN).takeIf { !it.isNaN() } ?: mediaSeconds(file) }
    /** S01E02.<lang>.srt and S01E02.<lang>.<k>.srt, in name order. */
    val subs: List<Pair<String, File>> get() = (item.dir.listFiles() ?: emptyArray())
        .filter { it.name.startsWith("$base.") && it.name.endsWith(".srt") }.sortedBy { it.name }
        .map { it.name.removePrefix("$base.").substringBefore('.') to it }
    fun sidecar(ext: String) = File(item.dir, "$base.$ext").takeIf { it.isFile }

    fun json(progress: JSONObject?): JSONObject {
        val p = progress?.optJSONObject(hash)
        return JSONObject().put("hash", hash).put("season", season).put("episode", episode)
            .put("filename", file.name).put("durationSec", durationSec)
            .put("watchProgressMs", p?.optLong("positionMs") ?: 0L).put("watchDurationMs", p?.optLong("durationMs") ?: 0L)
            .put("watchedAt", p?.optLong("t") ?: 0L)
            .put("openingSec", meta.optDouble("openingSec", 0.0)).put("endingSec", meta.optDouble("endingSec", 0.0))
            .put("titleEn", meta.optString("titleEn")).put("titleJa", meta.optString("titleJa"))
            .put("airDate", meta.optString("airDate")).put("synopsis", meta.optString("synopsis"))
            .put("locales", meta.optJSONObject("locales") ?: JSONObject())
            .put("subtitles", JSONArray().apply {
                subs.forEach { (lang, f) -> put(JSONObject().put("language", lang).put("label", label(lang)).put("srtFile", f.name)) }
            })
    }

    private fun label(lang: String) = when (lang) { "ja" -> "日本語"; "en" -> "English"; "fr" -> "Français"; else -> lang.uppercase() }
}

/** Atlas geometry: thumbs per page = COLS x ROWS, row-major in the season's episode order. */
const val THUMB_W = 160
const val THUMB_H = 90
const val ATLAS_COLS = 4
const val ATLAS_ROWS = 4

fun StandInServer.library(): List<Media> =
    (File(dataDir, "library").listFiles() ?: emptyArray()).filter { it.isDirectory }.sortedBy { it.name }
        .map { Media(it.name, it) }

fun StandInServer.item(id: String): Media? = File(dataDir, "library/$id").takeIf { it.isDirectory }?.let { Media(id, it) }

fun StandInServer.episodeByHash(hash: String): Ep? =
    library().asSequence().flatMap { it.episodes.asSequence() }.firstOrNull { it.hash == hash }

fun StandInServer.mediaRoutes() {
    route("GET", "/api/library") { Reply.json(JSONArray(library().map { it.json() })) }

    route("GET", "/api/library/covers") {
        val o = JSONObject()
        library().forEach { m -> File(m.dir, "cover.jpg").takeIf { it.isFile }?.let { o.put(m.id, Base64.getEncoder().encodeToString(it.readBytes())) } }
        Reply.json(o)
    }

    route("GET", "/api/items/([^/]+)/header") { c ->
        val m = item(c.groups[0]) ?: return@route Reply.error(404, "no such item")
        val season = c.query["season"]?.toIntOrNull() ?: 1
        val eps = m.episodes.filter { it.season == season }
        val meta = JSONObject().put("titleEn", m.meta.optString("titleEn", m.id))
            .put("locales", m.meta.optJSONObject("locales") ?: JSONObject())
            .put("episodeCount", eps.size)
            .put("episodes", JSONArray(eps.map { e ->
                JSONObject().put("episode", e.episode).put("titleEn", e.meta.optString("titleEn"))
                    .put("locales", e.meta.optJSONObject("locales") ?: JSONObject())
                    .put("durationSec", e.durationSec.toInt()).put("airDate", e.meta.optString("airDate"))
            }))
        val cover = File(m.dir, "cover.jpg").takeIf { it.isFile }?.readBytes()
        val banner = File(m.dir, "banner.jpg").takeIf { it.isFile }?.readBytes()
        val (bw, bh) = banner?.let { Images.size(it) } ?: (0 to 0)
        val b64 = Base64.getEncoder()
        Reply.json(JSONObject().put("metadata", meta)
            .put("cover", cover?.let { b64.encodeToString(it) } ?: JSONObject.NULL)
            .put("banner", banner?.let { b64.encodeToString(it) } ?: JSONObject.NULL)
            .put("bannerW", bw).put("bannerH", bh).put("thumbW", THUMB_W).put("thumbH", THUMB_H)
            .put("atlasCols", ATLAS_COLS).put("rowsPerPage", ATLAS_ROWS))
    }

    route("GET", "/api/items/([^/]+)/seasons/(\\d+)") { c ->
        val m = item(c.groups[0]) ?: return@route Reply.error(404, "no such item")
        val season = c.groups[1].toInt()
        val progress = state(c.user!!, "progress")
        val eps = m.episodes.filter { it.season == season }
        Reply.json(JSONObject().put("season", season).put("count", eps.size)
            .put("episodes", JSONArray(eps.map { it.json(progress) })))
    }

    route("GET", "/api/items/([^/]+)/atlas") { c ->
        val m = item(c.groups[0]) ?: return@route Reply.error(404, "no such item")
        val season = c.query["season"]?.toIntOrNull() ?: 1
        val thumbs = m.episodes.filter { it.season == season }.map { it.sidecar("jpg") }
        if (thumbs.all { it == null }) return@route Reply.error(404, "no thumbnails")
        val pages = Images.atlasPages(thumbs, THUMB_W, THUMB_H, ATLAS_COLS, ATLAS_ROWS).take(16)
        // u32 LE count, then per page u32 LE length + JPEG.
        val out = ByteArrayOutputStream()
        fun u32(v: Int) = out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array())
        u32(pages.size)
        pages.forEach { u32(it.size); out.write(it) }
        Reply.bytes(out.toByteArray(), "application/octet-stream")
    }

    route("GET", "/api/items/([^/]+)/hero") { c ->
        val m = item(c.groups[0]) ?: return@route Reply.error(404, "no such item")
        Reply.json(JSONObject().put("seasons", JSONArray(m.seasons.map { s ->
            JSONObject().put("season", s).put("episodeCount", m.episodes.count { it.season == s }).put("label", "Season $s")
        })))
    }

    route("GET", "/api/play/([0-9a-f]+)") { c -> Reply.file(episodeByHash(c.groups[0])?.file) }

    route("GET", "/api/subs/([0-9a-f]+)/([^/]+)/(\\d+)") { c ->
        val e = episodeByHash(c.groups[0]) ?: return@route Reply.error(404, "no such episode")
        Reply.file(e.subs.filter { it.first == c.groups[1] }.getOrNull(c.groups[2].toInt())?.second)
    }

    route("GET", "/api/peaks/([0-9a-f]+)") { c -> Reply.file(episodeByHash(c.groups[0])?.sidecar("pk")) }

    route("POST", "/api/progress") { c ->
        val o = c.json()
        val hash = o.getString("hash")
        if (episodeByHash(hash) == null) return@route Reply.error(404, "no such episode")
        updateState(c.user!!, "progress") {
            it.put(hash, JSONObject().put("positionMs", o.optLong("positionMs")).put("durationMs", o.optLong("durationMs"))
                .put("t", System.currentTimeMillis() / 1000))
        }
        Reply.ok()
    }

    route("GET", "/api/progress/([^/]+)") { c ->
        val m = item(c.groups[0]) ?: return@route Reply.error(404, "no such item")
        val progress = state(c.user!!, "progress")
        Reply.json(JSONObject().put("episodes", JSONArray(m.episodes.mapNotNull { e ->
            progress.optJSONObject(e.hash)?.let {
                JSONObject().put("season", e.season).put("episode", e.episode)
                    .put("positionMs", it.optLong("positionMs")).put("durationMs", it.optLong("durationMs"))
            }
        })))
    }

    // Per item, its most recently watched episode; a finished one (95 %) hands on to the next.
    route("GET", "/api/continue") { c ->
        val progress = state(c.user!!, "progress")
        val rows = library().mapNotNull { m ->
            val (e, p) = m.episodes.mapNotNull { e -> progress.optJSONObject(e.hash)?.let { e to it } }
                .maxByOrNull { it.second.optLong("t") } ?: return@mapNotNull null
            val pos = p.optLong("positionMs"); val dur = p.optLong("durationMs")
            val entry = if (dur > 0 && pos >= dur * 0.95) {
                val next = m.episodes.getOrNull(m.episodes.indexOf(e) + 1) ?: return@mapNotNull null
                JSONObject().put("itemId", m.id).put("season", next.season).put("episode", next.episode)
                    .put("positionMs", 0).put("durationMs", (next.durationSec * 1000).toLong()).put("resumed", false)
            } else JSONObject().put("itemId", m.id).put("season", e.season).put("episode", e.episode)
                .put("positionMs", pos).put("durationMs", dur).put("resumed", true)
            p.optLong("t") to entry
        }.sortedByDescending { it.first }.map { it.second }
        Reply.json(JSONArray(rows))
    }
}

/** Length in seconds of a WAV (header) or MP4 (mvhd box) file; 0 when unknown. */
fun mediaSeconds(f: File): Double = try {
    RandomAccessFile(f, "r").use { r ->
        val head = ByteArray(minOf(f.length(), 1L shl 20).toInt()).also { r.readFully(it) }
        val le = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        if (String(head, 0, 4) == "RIFF" && head.size >= 44) {
            val byteRate = le.getInt(28)
            if (byteRate > 0) (f.length() - 44).toDouble() / byteRate else 0.0
        } else {
            val i = String(head, Charsets.ISO_8859_1).indexOf("mvhd")
            if (i < 0) 0.0 else {
                val be = ByteBuffer.wrap(head)
                val v1 = head[i + 4].toInt() == 1
                val scale = be.getInt(i + if (v1) 24 else 16)
                val dur = if (v1) be.getLong(i + 28) else be.getInt(i + 20).toLong() and 0xffffffffL
                if (scale > 0) dur.toDouble() / scale else 0.0
            }
        }
    }
} catch (e: Exception) { 0.0 }
