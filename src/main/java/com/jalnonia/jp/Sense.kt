package com.jalnonia.jp

/**
 * One sense of a dictionary entry: parts of speech, glosses, marks and notes.
 * `applyForms` / `applyReadings` are the indices (into the entry's forms /
 * readings) this sense is restricted to; empty means no restriction.
 */
data class Sense(
    val pos: List<String>,
    val glosses: List<String>,
    val marks: List<String> = emptyList(),
    val info: List<String> = emptyList(),
    val applyForms: List<Int> = emptyList(),
    val applyReadings: List<Int> = emptyList(),
) {
    /** True when the marks contain "uk" (usually written in kana). */
    val usuallyKana: Boolean get() = marks.contains("uk")
}
