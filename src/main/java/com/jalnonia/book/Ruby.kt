package com.jalnonia.book

/**
 * A furigana/reading range over [Paragraph.text]: `text[start until end]` is rendered with
 * [reading] above it. [start]/[end] are char offsets into [Paragraph.text].
 */
data class Ruby(val start: Int, val end: Int, val reading: String)
