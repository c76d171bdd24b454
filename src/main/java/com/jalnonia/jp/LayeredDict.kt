/*
 * Looks a term up in the series dictionary first and falls back to the base dictionary, caching
 * base results per term.
 */
package com.jalnonia.jp

/**
 * 作品別辞書 + 汎用辞書の多段ルックアップ。作品辞書を先に引き、無ければ汎用へフォールバック。
 * 汎用辞書の結果はキャッシュする。
 */
class LayeredDict(private val series: Dict?, private val base: Dict) : Dict {
    private val cache = HashMap<String, List<DictEntry>>()

    override fun candidates(term: String): List<DictEntry> {
        // An empty series result counts as a miss and falls through to the base.
        series?.candidates(term)?.let { if (it.isNotEmpty()) return it }
        cache[term]?.let { return it }
        val v = base.candidates(term)
        cache[term] = v
        return v
    }
}
