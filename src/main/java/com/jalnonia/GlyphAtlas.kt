package com.jalnonia

// Decode a String to Unicode code points, keeping 4-byte (emoji / supplementary
// plane) characters as ONE element since the atlas keys on code points, not
// UTF-16 units (a surrogate pair read as two units would never match a glyph).
fun String.toCodePoints(): IntArray {
    val out = ArrayList<Int>()
    var i = 0
    while (i < this.length) {
        val cp = Character.codePointAt(this, i)
        out.add(cp)
        // Steps two units past a surrogate pair and one otherwise; an unpaired surrogate counts as
        // one.
        i += Character.charCount(cp)
    }
    return out.toIntArray()
}
