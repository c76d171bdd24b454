package com.jalnonia.jp

/**
 * One written form of a [DictEntry] (kanji forms first, then kana). [info] holds the indices of
 * the readings that apply to it; empty means all.
 */
data class Form(
    val text: String,
    val kana: Boolean,
    val common: Boolean,
    val rare: Boolean,
    val searchOnly: Boolean,
    val info: List<Int> = emptyList(),
)
