package com.jalnonia.jp

/**
 * One kana reading of a [DictEntry], with its frequency values from several sources
 * and its pitch-accent data.
 */
data class Reading(
    val kana: String,
    val common: Boolean,
    val freqCorpus: Int = 0,
    val freqJpdb: Int = 0,
    val freqNovel: Int = 0,
    val freqAnime: Int = 0,
    val kanaRank: Int = 0,
    val pitch: List<Int> = emptyList(),
)
