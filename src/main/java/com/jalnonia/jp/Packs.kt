package com.jalnonia.jp

/**
 * Converts pack JSON resources into the runtime inputs [SeriesDict] and
 * [KuromojiAnalyzer] accept.
 */
object Packs {

    /**
     * `{ "熱": ["ね","ねつ"] }` → map of kanji key → reading list. Non-string list items
     * are dropped; a non-object root yields an empty map.
     */
    fun kanjiReadings(json: String): Map<String, List<String>> {
        val root = Json.parse(json) as? Map<*, *> ?: return emptyMap()
        val out = HashMap<String, List<String>>(root.size * 2)
        for ((k, v) in root) {
            // A non-String key throws ClassCastException instead of being skipped.
            val key = k as String
            (v as? List<*>)?.let { lst -> out[key] = lst.mapNotNull { (it as? String) } }
        }
        return out
    }

    /**
     * List of `{term, reading, pos}` objects → Kuromoji user-dictionary CSV body
     * (`表層,分割,読み,品詞`) for [KuromojiAnalyzer]. Returns null when no entry is usable.
     */
    fun kuromojiUserDict(json: String): String? {
        val arr = Json.parse(json) as? List<*> ?: return null
        val sb = StringBuilder()
        val seen = HashSet<String>()
        for (e in arr) {
            val o = e as? Map<*, *> ?: continue
            val term = (o["term"] as? String)?.trim() ?: continue
            // Duplicates are compared after trimming, and the first occurrence wins.
            if (term.isEmpty() || !seen.add(term)) continue
            if (term.contains(',') || term.contains('"')) continue // CSV-escape skip
            val reading = (o["reading"] as? String)?.takeIf { it.isNotEmpty() } ?: term
            val pos = (o["pos"] as? String)?.takeIf { it.isNotEmpty() } ?: "名詞"
            // Surface and segmentation are the same term, so it stays one unsplit token. Example:
            // {"term":"東京駅"} with no reading or pos gives "東京駅,東京駅,東京駅,名詞".
            sb.append(term).append(',').append(term).append(',').append(reading).append(',')
                .append(pos).append('\n')
        }
        // No usable entries gives null, so the analyzer gets no user dictionary.
        return sb.toString().takeIf { it.isNotEmpty() }
    }

    /**
     * 作品辞書 JSON（{term, reading, meaning} の配列）を [SeriesDict] に変換する。
     * term の無い要素は飛ばし、reading / meaning が無ければ空文字とする。
     */
    fun seriesDict(json: String): SeriesDict {
        val arr = Json.parse(json) as? List<*> ?: return SeriesDict(emptyMap())
        val triples = ArrayList<Triple<String, String, String>>(arr.size)
        for (e in arr) {
            val o = e as? Map<*, *> ?: continue
            // Terms are neither trimmed nor deduplicated here. Duplicates reach fromEntries
            // unchanged.
            val term = o["term"] as? String ?: continue
            val reading = o["reading"] as? String ?: ""
            val meaning = o["meaning"] as? String ?: ""
            triples.add(Triple(term, reading, meaning))
        }
        return SeriesDict.fromEntries(triples)
    }
}
