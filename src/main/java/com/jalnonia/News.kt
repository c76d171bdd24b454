/*
 * Turns the app's JSON content files into immutable data classes using org.json, and formats
 * publish timestamps as display labels. parseIndex reads the article list and parseArticle reads
 * one article's body, and both share the private helpers source, block, audio and stringOrNull.
 * Missing arrays become empty lists and missing strings become defaults. A root that isn't a JSON
 * object, or an array entry that isn't an object, throws JSONException and the whole parse fails.
 */
package com.jalnonia

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the app's content: an index of articles and one article's body.
 */
object News {

    /** A publisher. */
    data class Source(
        val id: String,
        val name: String,
        val short: String,
        val url: String,
        val attribution: String,
    )

    /** One row of the home screen. */
    data class Brief(
        val id: String,
        val sourceId: String,
        val published: String,
        val title: String,
        val image: String?,
        val hasAudio: Boolean,
        val paragraphs: Int,
    ) {
        /** The id's article part, after the first '/'. */
        val newsId get() = id.substringAfter('/')
    }

    data class Index(val sources: List<Source>, val articles: List<Brief>)

    /** Furigana: a reading for the `length` characters starting at `start`. */
    data class Ruby(val start: Int, val length: Int, val reading: String)

    /** One sentence with its readings. */
    data class Block(val text: String, val ruby: List<Ruby>)

    /**
     * seconds is 0 when the article gives a bare audio string or omits duration.
     */
    data class Audio(val file: String, val seconds: Float)

    data class Article(
        val id: String,
        val source: Source?,
        val published: String,
        val link: String?,
        val title: Block,
        val paragraphs: List<Block>,
        val image: String?,
        val audio: Audio?,
    ) {
        /**
         * With no '/' in the id, both getters return the whole id, because substringAfter and
         * substringBefore fall back to the full string.
         */
        val newsId get() = id.substringAfter('/')
        val sourceId get() = id.substringBefore('/')
    }

    /**
     * Parse index.json. Unknown fields are ignored.
     */
    @Throws(JSONException::class)
    fun parseIndex(json: String): Index {
        val root = JSONObject(json)

        val sources = buildList {
            val arr = root.optJSONArray("sources") ?: JSONArray()
            // getJSONObject throws on a non-object entry, aborting the index rather than skipping
            // that source.
            for (i in 0 until arr.length()) add(source(arr.getJSONObject(i)))
        }

        val articles = buildList {
            val arr = root.optJSONArray("articles") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val a = arr.getJSONObject(i)
                // Entries without an id are skipped.
                val id = a.optString("id")
                // optString returns "" for a missing or null id, so such entries never reach the
                // list.
                if (id.isEmpty()) continue
                // sourceId falls back to the id's prefix. hasAudio is true for any non-null audio
                // value, even one that parseArticle's audio() would turn into null, such as an
                // empty string.
                add(Brief(
                    id = id,
                    sourceId = a.optString("source", id.substringBefore('/')),
                    published = a.optString("published"),
                    title = a.optString("title"),
                    image = a.stringOrNull("image"),
                    hasAudio = !a.isNull("audio"),
                    paragraphs = a.optInt("paragraphs"),
                ))
            }
        }

        return Index(sources, articles)
    }

    /** Parse a single article file. */
    @Throws(JSONException::class)
    fun parseArticle(json: String): Article {
        val root = JSONObject(json)

        val paragraphs = buildList {
            val arr = root.optJSONArray("paragraphs") ?: JSONArray()
            // Paragraphs whose text is missing or empty come back null from block and are left
            // out.
            for (i in 0 until arr.length()) block(arr.getJSONObject(i))?.let { add(it) }
        }

        // A missing or empty title still yields an empty Block, so title is never null.
        return Article(
            id = root.optString("id"),
            source = root.optJSONObject("source")?.let { source(it) },
            published = root.optString("published"),
            link = root.stringOrNull("link"),
            title = block(root.optJSONObject("title")) ?: Block("", emptyList()),
            paragraphs = paragraphs,
            image = root.stringOrNull("image"),
            audio = audio(root),
        )
    }

    // -- reading labels ------------------------------------------------------

    /** "2026-07-10T18:48:00+09:00" -> "7月10日 18:48" */
    fun publishedLabel(iso: String): String {
        // The regex is anchored at the start, so any non-matching string yields "" instead of
        // throwing.
        val m = STAMP.find(iso) ?: return ""
        // groupValues[0] is the whole match and is discarded. Month, day and "HH:mm" are
        // destructured.
        val (_, mo, d, hm) = m.groupValues
        // Leading zeros go, so "07" and "10" give "7月10日". The time zone suffix is ignored and the
        // clock time stays as written.
        return "${mo.trimStart('0')}月${d.trimStart('0')}日 $hm"
    }

    /** "2026-07-10T18:48:00+09:00" -> "2026-07-10", for the day headings. */
    fun dayOf(iso: String): String = if (iso.length >= 10) iso.substring(0, 10) else ""

    private val STAMP = Regex("""^\d{4}-(\d{2})-(\d{2})T(\d{2}:\d{2})""")

    // -- internals -----------------------------------------------------------

    private fun source(o: JSONObject) = Source(
        id = o.optString("id"),
        name = o.optString("name"),
        short = o.optString("short"),
        url = o.optString("url"),
        attribution = o.optString("attribution"),
    )

    /** { text, ruby } -> Block, dropping ruby that doesn't fit the text. */
    private fun block(o: JSONObject?): Block? {
        if (o == null) return null
        val text = o.optString("text")
        // Empty text makes the whole block null, along with any ruby it carried.
        if (text.isEmpty()) return null

        val ruby = buildList {
            val arr = o.optJSONArray("ruby") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // Entries that aren't arrays, or have fewer than three items, are skipped.
                val r = arr.optJSONArray(i) ?: continue
                if (r.length() < 3) continue
                val start = r.optInt(0)
                val len = r.optInt(1)
                // A reading pointing outside the text is dropped.
                if (start < 0 || len <= 0 || start + len > text.length) continue
                add(Ruby(start, len, r.optString(2)))
            }
        }
        return Block(text, ruby)
    }

    private fun audio(o: JSONObject): Audio? {
        val a = o.optJSONObject("audio")
        if (a != null) {
            // An audio object without a file gives null and does not fall through to the
            // bare-string form.
            val file = a.stringOrNull("file") ?: return null
            return Audio(file, a.optDouble("duration", 0.0).toFloat())
        }
        // A bare string is also accepted.
        val file = o.stringOrNull("audio") ?: return null
        return Audio(file, 0f)
    }

    /**
     * Treats a JSON null and an empty string alike as absent.
     */
    private fun JSONObject.stringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key).ifEmpty { null }
}
