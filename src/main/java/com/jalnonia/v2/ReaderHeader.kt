package com.jalnonia.v2

/**
 * What a doc prints above its text.
 *  - [imageOf]: an image source paired with a label.
 *  - [audioOf]/[audioSeconds]: an audio source paired with a label, and its length.
 *  - [byline]: a text line shown in the header.
 */
class ReaderHeader(val imageOf: Pair<String, String>? = null, val audioOf: Pair<String, String>? = null, val audioSeconds: Float = 0f, val byline: String = "") {
    /** A UV sub-rectangle of a texture plus its pixel size. */
    class Slot(val u0: Float, val v0: Float, val u1: Float, val v1: Float, val w: Int, val h: Int)
}
