/*
 * Holds one paragraph's text and its ruby spans, which default to none.
 */
package com.jalnonia.book

data class Paragraph(
    val text: String,
    val ruby: List<Ruby> = emptyList(),
) {
    val isBlank get() = text.isBlank()
}
