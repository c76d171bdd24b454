package com.jalnonia.book

/**
 * One chapter of content, ready to paginate.
 */
data class Chapter(
    val index: Int,
    val title: String,
    val paragraphs: List<Paragraph>,
) {
    /**
     * Counts UTF-16 units of paragraph text only; ruby readings are not included.
     */
    val charCount get() = paragraphs.sumOf { it.text.length }
}
