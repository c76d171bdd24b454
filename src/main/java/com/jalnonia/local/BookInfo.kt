package com.jalnonia.local

import com.jalnonia.Diag
import com.jalnonia.book.BookMeta
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Web enrichment for a local book's detail page: synopsis (the book's
 * own blurb where present, else Japanese Wikipedia's lead paragraph), plus
 * how large it is. Results are disk-cached next to the book, and a failed
 * lookup simply leaves the page without extras.
 */
object BookInfo {

    data class Info(
        /** Blurb text, when found (book-embedded or Wikipedia). */
        val synopsis: String,
        /** Where the synopsis came from: "book" or "Wikipedia"; empty if none. */
        val synopsisSource: String,
        /** Matched Wikipedia article title, when the synopsis came from there. */
        val wikiTitle: String,
        val publisher: String,
        val date: String,
        val identifier: String,
        val edition: String,
        val firstPublished: String,
        val charCount: Int,
    )

    /** Japanese Wikipedia; runs and tests point it at a loopback stand-in. */
    @Volatile var wikipediaUrl = "https://ja.wikipedia.org"

    /**
     * Short timeouts keep a slow lookup from holding the detail page long.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * The cache sits in BookFiles.dir under the local file's base name, for example "x.epub" gives
     * "x.info.json".
     */
    fun cacheFile(ref: Books.Ref) = File(
        BookFiles.dir,
        BookFiles.localFile(ref.key, ref.format).nameWithoutExtension + ".info.json",
    )

    /** Cached detail for a book if we have one; else build (and cache) it. */
    fun load(ref: Books.Ref, meta: BookMeta, charCount: Int, refresh: Boolean = false): Info {
        val file = cacheFile(ref)
        /**
         * refresh skips the cache but still rewrites it.
         */
        if (!refresh && file.exists()) {
            try {
                val c = JSONObject(file.readText())
                return Info(
                    synopsis = c.optString("synopsis"),
                    synopsisSource = c.optString("synopsisSource"),
                    wikiTitle = c.optString("wikiTitle"),
                    publisher = c.optString("publisher"),
                    date = c.optString("date"),
                    identifier = c.optString("identifier"),
                    edition = c.optString("edition"),
                    firstPublished = c.optString("firstPublished"),
                    charCount = c.optInt("charCount", charCount),
                )
            } catch (e: Exception) {
                // An unreadable cache is reported and rebuilt, and the write below overwrites it.
                Diag.report("books:info-cache", e, ref.title)
            }
        }
        val bookBlurb = meta.description
        var synopsis = bookBlurb
        var source = if (bookBlurb.isNotEmpty()) "book" else ""
        var wikiTitle = ""
        /**
         * Wikipedia is consulted only when the book has no blurb. A failed or empty lookup is
         * still cached below, so it is not retried until refresh.
         */
        if (synopsis.isEmpty()) {
            try {
                wikipedia(ref.title)?.let {
                    wikiTitle = it.first
                    synopsis = it.second
                    source = "Wikipedia"
                }
            } catch (e: Exception) {
                Diag.report("books:wikipedia", e, ref.title)
            }
        }
        val info = Info(
            synopsis, source, wikiTitle,
            meta.publisher, meta.date, meta.identifier,
            edition = meta.edition, firstPublished = meta.firstPublished,
            charCount = charCount,
        )
        try {
            BookFiles.dir.mkdirs()
            file.writeText(JSONObject()
                .put("synopsis", info.synopsis).put("synopsisSource", info.synopsisSource)
                .put("wikiTitle", info.wikiTitle).put("publisher", info.publisher)
                .put("date", info.date).put("identifier", info.identifier)
                .put("edition", info.edition).put("firstPublished", info.firstPublished)
                .put("charCount", info.charCount)
                .toString())
        } catch (e: Exception) {
            Diag.report("books:info-write", e, ref.title)
        }
        return info
    }

    /**
     * Best-effort Japanese Wikipedia lead for the title. Strips volume
     * numbers ("…1巻", trailing digits) and parenthesised notes before
     * searching, and walks the search results for a hit whose title doesn't
     * end in a parenthesised qualifier. Returns the matched article title
     * alongside the summary.
     */
    private fun wikipedia(rawTitle: String): Pair<String, String>? {
        // Order matters: parenthesised notes go first so a trailing number inside them can't
        // survive, then trailing digits, then "第N巻" anywhere. For example "タイトル（上）12" becomes
        // "タイトル".
        var name = rawTitle.replace(Regex("[（(][^）)]*[）)]"), "")
            .replace(Regex("\\s*\\d+\\s*$"), "")
            .replace(Regex("第?\\d+巻"), "")
            .trim()
        if (name.isEmpty()) return null

        val search = get("$wikipediaUrl/w/api.php?action=query&list=search" +
            "&format=json&srlimit=5&srsearch=" + URLEncoder.encode(name, "UTF-8")) ?: return null
        val hits = JSONObject(search).getJSONObject("query").getJSONArray("search")
        if (hits.length() == 0) return null
        // Prefers the first hit not ending in a parenthesised qualifier, falling back to the top
        // hit when all have one.
        val title = (0 until hits.length()).map { hits.getJSONObject(it).getString("title") }
            .firstOrNull { !it.contains(Regex("[（(].*[）)]$")) }
            ?: hits.getJSONObject(0).getString("title")

        // URLEncoder form-encodes spaces as "+", which a path segment would keep literally, so
        // they become %20.
        val summary = get("$wikipediaUrl/api/rest_v1/page/summary/" +
            URLEncoder.encode(title, "UTF-8").replace("+", "%20")) ?: return null
        val extract = JSONObject(summary).optString("extract").trim()
        return if (extract.isEmpty()) null else title to extract
    }

    private fun get(url: String): String? {
        val resp = client.newCall(Request.Builder().url(url)
            .header("User-Agent", "Oros/1.0 (Japanese reader; contact: none)")
            .build()).execute()
        // Non-2xx responses yield null, and use closes the response either way.
        return resp.use { if (it.isSuccessful) it.body?.string() else null }
    }
}
