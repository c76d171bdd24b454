/*
 * Builds Xtream Codes request and stream URLs and turns panel JSON responses into data classes.
 * The URL builders percent-encode credentials and parameter values but insert the host, action and
 * parameter keys as given, so a host is expected to pass through normaliseHost first. The parsers
 * never throw: malformed JSON yields null or an empty list, and the private field readers coerce
 * missing, null or oddly typed values to "", 0 or 0.0. The title helpers strip provider tags,
 * quality markers and years from display names.
 */
package com.jalnonia.local

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Xtream Codes JSON API.
 *
 *   GET {host}/player_api.php?username=U&password=P[&action=A][&k=v...]
 *
 * Movie content URL:  {host}/movie/U/P/streamId.ext
 * Series content URL: {host}/series/U/P/episodeId.ext
 */
object Xtream {
    data class Account(val active: Boolean, val status: String, val expiresAt: Long, val maxConnections: Int)
    data class Category(val id: String, val name: String)
    data class Vod(
        val streamId: Int, val name: String, val icon: String, val ext: String,
        val categoryId: String, val added: Long, val rating: Double,
    )
    data class Series(
        val seriesId: Int, val name: String, val cover: String, val plot: String,
        val genre: String, val year: Int, val backdrop: String,
        val categoryId: String, val lastModified: Long, val rating: Double,
    )
    data class VodInfo(
        val tmdbId: Int, val name: String, val originalName: String, val plot: String,
        val cover: String, val backdrop: String, val durationSec: Int, val year: Int, val genre: String,
    )
    data class Episode(
        val id: Int, val season: Int, val episode: Int, val title: String,
        val ext: String, val durationSec: Int, val plot: String, val image: String,
    )

    fun normaliseHost(host: String): String {
        var h = host.trim().trimEnd('/')
        if (h.endsWith("/player_api.php")) h = h.removeSuffix("/player_api.php")
        if (!h.startsWith("http://") && !h.startsWith("https://")) h = "http://$h"
        return h
    }

    /**
     * Example: api(h, "a b", "p", "get_vod_info", "vod_id" to "7") gives
     * h/player_api.php?username=a+b&password=p&action=get_vod_info&vod_id=7.
     */
    fun api(host: String, user: String, pass: String, action: String? = null,
            vararg params: Pair<String, String>): String {
        val q = StringBuilder("$host/player_api.php?username=${enc(user)}&password=${enc(pass)}")
        if (action != null) q.append("&action=").append(action)
        for ((k, v) in params) q.append('&').append(k).append('=').append(enc(v))
        return q.toString()
    }

    /**
     * streamId and ext are inserted verbatim; ext is normally the listing's container_extension.
     */
    fun movieUrl(host: String, user: String, pass: String, streamId: Int, ext: String) =
        "$host/movie/${enc(user)}/${enc(pass)}/$streamId.$ext"

    fun episodeUrl(host: String, user: String, pass: String, episodeId: Int, ext: String) =
        "$host/series/${enc(user)}/${enc(pass)}/$episodeId.$ext"

    /**
     * Uses form encoding, so a space becomes '+' rather than %20.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ---------- parsing ----------

    fun account(json: String): Account? {
        // Null when the body is not an object, lacks user_info, or auth is not 1; auth may arrive
        // as a number or a numeric string because int() coerces both.
        val ui = obj(json)?.optJSONObject("user_info") ?: return null
        if (ui.int("auth") != 1) return null
        val status = ui.str("status")
        // exp_date is kept in whatever unit the panel sends and is 0 when absent.
        return Account(
            active = status.equals("Active", ignoreCase = true),
            status = status,
            expiresAt = ui.long("exp_date"),
            maxConnections = ui.int("max_connections"),
        )
    }

    /**
     * Entries without a category_id are dropped, and an empty name falls back to the id.
     */
    fun categories(json: String): List<Category> = array(json).mapNotNull { o ->
        val id = o.str("category_id"); val name = o.str("category_name")
        if (id.isEmpty()) null else Category(id, name.ifEmpty { id })
    }

    /**
     * Items whose stream_id is missing, non-numeric or not positive are skipped.
     */
    fun vods(json: String): List<Vod> = array(json).mapNotNull { o ->
        val id = o.int("stream_id")
        if (id <= 0) null else Vod(id, o.str("name"), o.str("stream_icon"),
            o.str("container_extension"), o.str("category_id"), o.long("added"), o.double("rating"))
    }

    fun series(json: String): List<Series> = array(json).mapNotNull { o ->
        val id = o.int("series_id")
        if (id <= 0) null else Series(
            id, o.str("name"), o.str("cover"), o.str("plot"), o.str("genre"),
            yearOf(o.str("releaseDate").ifEmpty { o.str("release_date") }),
            o.opt("backdrop_path").firstImage(), o.str("category_id"),
            o.long("last_modified"), o.double("rating"),
        )
    }

    /**
     * Requires an info object; movie_data is consulted only as a fallback for the name.
     */
    fun vodInfo(json: String): VodInfo? {
        val root = obj(json) ?: return null
        val info = root.optJSONObject("info") ?: return null
        val md = root.optJSONObject("movie_data")
        val tmdb = info.int("tmdb_id")
        val name = info.str("name").ifEmpty { md?.str("name").orEmpty() }
        return VodInfo(
            tmdbId = tmdb,
            name = name,
            originalName = info.str("o_name"),
            plot = info.str("plot").ifEmpty { info.str("description") },
            cover = info.str("cover_big").ifEmpty { info.str("movie_image") },
            backdrop = info.opt("backdrop_path").firstImage(),
            durationSec = info.int("duration_secs").takeIf { it > 0 }
                ?: hms(info.str("duration")),
            year = yearOf(info.str("releasedate").ifEmpty { info.str("release_date") }),
            genre = info.str("genre"),
        )
    }

    fun episodes(json: String): List<Episode> {
        val root = obj(json) ?: return emptyList()
        val out = mutableListOf<Episode>()
        // "episodes": { "1": [ {...}, ... ], "2": [...] }  (season -> array)
        // Some panels emit an array of seasons instead; handle both.
        val eps = root.opt("episodes")
        // In object form the season hint comes from the key, and a non-numeric key gives hint 0.
        if (eps is JSONObject) eps.keys().forEach { k ->
            val arr = eps.optJSONArray(k) ?: return@forEach
            addEpisodes(out, arr, k.toIntOrNull() ?: 0)
        } else if (eps is JSONArray) {
            for (s in 0 until eps.length())
                // The continue inside the argument skips a null season without shifting the
                // numbering, so a season at index 2 still gets hint 3 after a null at index 1.
                addEpisodes(out, eps.optJSONArray(s) ?: continue, s + 1)
        }
        // Sorting by season, then episode, then id as a tie-break makes the output independent of
        // key or array order.
        return out.sortedWith(compareBy({ it.season }, { it.episode }, { it.id }))
    }

    private fun addEpisodes(out: MutableList<Episode>, arr: JSONArray, seasonHint: Int) {
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.int("id")
            if (id <= 0) continue
            val info = o.optJSONObject("info")
            // An episode's own positive season and episode_num win; otherwise the season hint and
            // the 1-based position in the array are used.
            val season = o.int("season").takeIf { it > 0 } ?: seasonHint
            val epNum = o.int("episode_num").takeIf { it > 0 } ?: (i + 1)
            out.add(
                Episode(
                    id = id, season = season, episode = epNum,
                    title = o.str("title"), ext = o.str("container_extension"),
                    durationSec = info?.int("duration_secs")?.takeIf { it > 0 }
                        ?: hms(info?.str("duration").orEmpty()),
                    plot = info?.str("plot").orEmpty(),
                    image = info?.str("movie_image").orEmpty(),
                )
            )
        }
    }

    /** A provider's tag before a title: "|EN| ", "[FR] ", "UK-DE: ". */
    private const val PROVIDER_TAG = """^\s*(?:\|[^|]{1,12}\||\[[^\]]{1,12}]|[A-Z0-9]{2,4}(?:[-+][A-Z0-9]{2,4})*\s*[-:|]\s)\s*"""

    /**
     * Cleans a title and returns it with the number taken from its matched
     * group (0 if there is no match).
     */
    fun cleanTitle(name: String): Pair<String, Int> {
        // Example: "|EN| The Matrix [4K] (1999)" loses the tag, then the bracket, and the trailing
        // year is split off, giving ("The Matrix", 1999).
        var s = name.trim()
        s = s.replace(Regex(PROVIDER_TAG), "")
        // Bracketed text, stars, pipes and whole-word quality markers become spaces; the spaces
        // are collapsed later.
        s = s.replace(Regex("""\[[^\]]*]|[★☆|]+|\b(?:4K|UHD|FHD|HEVC|MULTI(?:-SUB)?)\b"""), " ").trim()
        var year = 0
        // Accepts only a 19xx or 20xx year at the very end, written as "(1999)" or "- 1999".
        val m = Regex("""\s*(?:\(|-\s*)((?:19|20)\d{2})\)?\s*$""").find(s)
        if (m != null) { year = m.groupValues[1].toInt(); s = s.substring(0, m.range.first).trim() }
        s = s.replace(Regex("""\s+"""), " ")
        // If cleaning removed everything, the trimmed original is returned so a title is never
        // empty.
        return (s.ifEmpty { name.trim() }) to year
    }

    /**
     * Cleans an episode title and strips the series-name prefix from it.
     */
    fun episodeTitle(raw: String, seriesName: String): String {
        var t = raw.trim()
        // Removes a leading provider tag and any SxxEyy marker with its trailing separators,
        // wherever that marker appears.
        t = t.replace(Regex(PROVIDER_TAG + """|(?i:\bS\d{1,3}\s*E\d{1,4}\b[\s\-–:|]*)"""), "")
        val sn = cleanTitle(seriesName).first
        if (sn.isNotEmpty() && t.startsWith(sn, ignoreCase = true))
            // Example: raw "S01E02 - Lost: Pilot" with series "Lost (2004)" becomes "Lost: Pilot",
            // then the cleaned series name "Lost" and the ": " after it are stripped, leaving
            // "Pilot".
            t = t.substring(sn.length).trimStart(' ', '-', '–', ':', '|', '.', '_').trim()
        return t
    }

    // ---------- json helpers ----------

    private fun obj(json: String): JSONObject? = try { JSONObject(json) } catch (_: Exception) { null }

    /**
     * Non-object elements are skipped, and text that fails to parse as an array yields an empty
     * list.
     */
    private fun array(json: String): List<JSONObject> = try {
        val a = JSONArray(json)
        buildList { for (i in 0 until a.length()) a.optJSONObject(i)?.let(::add) }
    } catch (_: Exception) { emptyList() }

    private fun JSONObject.str(k: String): String {
        if (!has(k) || isNull(k)) return ""
        // Numbers and booleans are stringified; nested objects and arrays give "".
        return when (val v = opt(k)) { is String -> v.trim(); is Number, is Boolean -> v.toString(); else -> "" }
    }

    private fun JSONObject.long(k: String): Long {
        if (!has(k) || isNull(k)) return 0L
        // Numeric strings are parsed as doubles and then truncated, so "4.9" gives 4 and "1.7e9"
        // is also accepted.
        return when (val v = opt(k)) {
            is Number -> v.toLong()
            is String -> v.trim().toDoubleOrNull()?.toLong() ?: 0L
            else -> 0L
        }
    }
    /**
     * Shares long's coercion, so "12.0" gives 12.
     */
    private fun JSONObject.int(k: String): Int = long(k).toInt()

    private fun JSONObject.double(k: String): Double {
        if (!has(k) || isNull(k)) return 0.0
        return when (val v = opt(k)) {
            is Number -> v.toDouble()
            is String -> v.trim().toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /** backdrop_path can be a url string or a [urls] array. */
    private fun Any?.firstImage(): String = when (this) {
        is JSONArray -> (0 until length()).map { optString(it, "") }.firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        is String -> trim()
        else -> ""
    }

    /**
     * Takes the first 19xx or 20xx run anywhere in the text, e.g. "2012-05-03" gives 2012; no
     * match gives 0.
     */
    private fun yearOf(date: String) = Regex("""((?:19|20)\d{2})""").find(date)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    private fun hms(duration: String): Int {
        // A single non-numeric part makes the whole result 0, and that includes an empty string,
        // because splitting it yields one empty part.
        val p = duration.split(':').map { it.trim().toIntOrNull() ?: return 0 }
        // Example: "1:02:03" gives (1*60+2)*60+3 = 3723, while "45:10" is read as minutes and
        // seconds, giving 2710.
        return p.fold(0) { acc, n -> acc * 60 + n }  // h*3600 + m*60 + s
    }
}
