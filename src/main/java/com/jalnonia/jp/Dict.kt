package com.jalnonia.jp

/**
 * Swappable dictionary lookup.
 *
 * [candidates] yields the entries for a term; [lookup] is the first of them, or null.
 */
interface Dict {
    fun candidates(term: String): List<DictEntry>
    /**
     * The first candidate wins, so order matters; an empty list gives null.
     */
    fun lookup(term: String): DictEntry? = candidates(term).firstOrNull()
}
