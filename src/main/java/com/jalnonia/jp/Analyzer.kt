package com.jalnonia.jp

/**
 * Swappable Japanese analysis layer: splits text into [Tok]s.
 */
interface Analyzer {
    /**
     * Callers rely only on this signature; how tokens are split is left to each implementation.
     */
    fun tokenize(text: String): List<Tok>
}
