/*
 * Holds a book's descriptive metadata, including its chapter count and whether it lays out
 * vertically.
 */
package com.jalnonia.book

data class BookMeta(
    val title: String,
    val author: String,
    val language: String,
    val chapterCount: Int,
    val vertical: Boolean,
    val publisher: String = "",
    val date: String = "",
    val description: String = "",
    val identifier: String = "",
    val edition: String = "",
    val firstPublished: String = "",
)
