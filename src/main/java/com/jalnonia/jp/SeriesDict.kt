package com.jalnonia.jp

/**
 * A small dictionary keyed by exact term, with one entry per term.
 */
class SeriesDict(private val terms: Map<String, DictEntry>) : Dict {

    override fun candidates(term: String): List<DictEntry> =
        terms[term]?.let { listOf(it) } ?: emptyList()

    override fun lookup(term: String): DictEntry? = terms[term]

    val size: Int get() = terms.size

    companion object {
        /** Build from raw (term, reading, gloss) rows; a later row for the same term replaces an earlier one. */
        fun fromEntries(entries: List<Triple<String, String, String>>): SeriesDict {
            val m = LinkedHashMap<String, DictEntry>()
            for ((term, reading, gloss) in entries) {
                // A later row for a known term replaces its reading and gloss but keeps the term's
                // first position in the LinkedHashMap; every built entry is marked common.
                m[term] = DictEntry(
                    reading,
                    listOf(gloss),
                    common = true,
                    term = term,
                )
            }
            return SeriesDict(m)
        }
    }
}
