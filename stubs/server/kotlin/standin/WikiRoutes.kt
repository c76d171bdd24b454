/*
 * Answers Wikipedia-style search and summary requests from JSON files in the data folder's wiki
 * directory, which Wiki.sample fills.
 */
package standin

// STAND-IN for Japanese Wikipedia, the two calls local/BookInfo makes for a book without a blurb
// (BookInfo.wikipediaUrl points at this server). Articles are the data folder's
// wiki/<title>.json {"extract"}; no sign-in.
//   GET /w/api.php?action=query&list=search&srsearch=<q>&srlimit=N  {"query":{"search":[{"title"}]}}
//   GET /api/rest_v1/page/summary/<title>                            {"title","extract"} or 404

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

fun StandInServer.wikiRoutes() {
    route("GET", "/w/api.php", auth = false) { c ->
        val q = c.query["srsearch"].orEmpty().trim()
        val limit = c.query["srlimit"]?.toIntOrNull() ?: 10
        val articles = (File(dataDir, "wiki").listFiles() ?: emptyArray()).filter { it.name.endsWith(".json") }
            .map { it.name.removeSuffix(".json") to (StandInServer.readJson(it)?.optString("extract") ?: "") }
        // Titles holding the query rank before articles that only mention it; the shorter title first.
        val hits = if (q.isEmpty()) emptyList() else articles
            .filter { (t, x) -> t.contains(q) || x.contains(q) }
            .sortedWith(compareBy({ !it.first.contains(q) }, { it.first.length }, { it.first }))
            .take(limit)
        Reply.json(JSONObject().put("query", JSONObject().put("search",
            JSONArray(hits.map { JSONObject().put("title", it.first) }))))
    }
    route("GET", "/api/rest_v1/page/summary/(.+)", auth = false) { c ->
        val o = StandInServer.readJson(File(dataDir, "wiki/${c.groups[0].replace('/', '_')}.json"))
            ?: return@route Reply.error(404, "not found")
        // Only title and extract are returned, whereas Wikipedia's summary also gives fields such
        // as type and pageid.
        Reply.json(JSONObject().put("title", c.groups[0]).put("extract", o.optString("extract")))
    }
}

object Wiki {
    /** Sample articles: the built-in shelf's TXT book (it has no blurb of its own) and a neighbour. */
    fun sample(dir: File) {
        val d = File(dir, "wiki").apply { mkdirs() }
        fun article(title: String, extract: String) =
            File(d, "$title.json").writeText(JSONObject().put("extract", extract).toString())
        article("雨の日の図書館", "『雨の日の図書館』は、山川みどりによる短編小説。雨の日に町の図書館を訪れた少女ハルが、" +
            "司書の森から古い本「星の地図」を手渡され、名前のない星に名前をつけるまでを描く。")
        article("雨の日の図書館 (映画)", "『雨の日の図書館』を原作とする短編アニメーション映画。")
        article("図書館", "図書館は、図書や記録などの資料を収集・保存し、利用者に提供する施設である。")
        article("小さな駅の猫", "『小さな駅の猫』は、青木はなによる童話。山の中の小さな駅に住む白い猫と駅長の物語。")
    }
}
