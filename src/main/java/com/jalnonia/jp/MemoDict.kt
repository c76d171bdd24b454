/*
 * Memoizes inner lookups per term under a lock on the map and clears the whole map once it reaches
 * maxEntries.
 */
package com.jalnonia.jp

/**
 * 同一語の照合結果をメモ化する辞書ラッパー。
 * キャッシュ件数が maxEntries に達したら丸ごと破棄してから追加する。
 */
class MemoDict(private val inner: Dict, private val maxEntries: Int = 200_000) : Dict {
    private val cache = HashMap<String, List<DictEntry>>(65536)

    override fun candidates(term: String): List<DictEntry> {
        synchronized(cache) { cache[term]?.let { return it } }
        // The inner lookup runs outside the lock, so two threads that miss on the same term may
        // both query inner, and the later write wins.
        val v = inner.candidates(term)
        synchronized(cache) {
            if (cache.size >= maxEntries) cache.clear()
            cache[term] = v
        }
        return v
    }

    /** キャッシュ中の語数。 */
    val size: Int get() = synchronized(cache) { cache.size }
}
