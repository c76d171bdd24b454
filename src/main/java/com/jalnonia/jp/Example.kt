package com.jalnonia.jp

/**
 * One bilingual example sentence attached to an entry. [ja] may carry keyword
 * and ruby markup (see the companion's marker characters), [en] is the
 * translation and [sense] the index of the sense it illustrates.
 */
data class Example(val sense: Int, val ja: String, val en: String) {
    /**
     * U+FFF9..U+FFFB are Unicode's interlinear annotation anchor, separator and terminator.
     */
    companion object {
        /** Keyword span markers. */
        const val KW_START = '\u0001'
        const val KW_END = '\u0002'
        /** Ruby markers: start, base text, reading, end. */
        const val RB_START = '\uFFF9'
        const val RB_MID = '\uFFFA'
        const val RB_END = '\uFFFB'
    }

    /**
     * Plain Japanese text with all furigana/keyword markup and ruby readings
     * stripped.
     */
    fun getPlain(): String {
        val sb = StringBuilder()
        var inReading = false
        for (c in ja) {
            when (c) {
                RB_START, KW_START, KW_END -> continue
                RB_MID -> inReading = true
                RB_END -> inReading = false
                else -> if (!inReading) sb.append(c)
            }
        }
        return sb.toString()
    }
}
