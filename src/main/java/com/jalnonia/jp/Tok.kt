package com.jalnonia.jp

/**
 * A data class, so equality and hashing compare all six fields.
 */
data class Tok(
    val surface: String,
    val base: String,      // dictionary form
    val reading: String,
    val pos: String,       // part of speech
    val pos2: String,
    val conj: String = "", // conjugation note, "" if none
)
