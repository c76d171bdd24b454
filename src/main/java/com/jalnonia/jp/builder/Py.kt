/*
 * Stateless string checks and conversions: NFKC normalisation, digit, ASCII and kana tests,
 * code-point length, trimming of whitespace or a given character set, and folding katakana into
 * hiragana.
 */
package com.jalnonia.jp.builder

import java.text.Normalizer

/** String helpers in the manner of Python's str methods. */
object Py {
    fun nfkc(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFKC)

    /**
     * Besides decimal digits, accepts other-number characters whose numeric value is 0 to 9, so
     * "²" or "①" passes, while an empty string is false.
     */
    fun isDigit(s: String): Boolean {
        if (s.isEmpty()) return false
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            if (!Character.isDigit(cp)) {
                if (Character.getType(cp) != Character.OTHER_NUMBER.toInt()) return false
                val n = Character.getNumericValue(cp)
                if (n !in 0..9) return false
            }
            i += Character.charCount(cp)
        }
        return true
    }

    fun isAscii(s: String) = s.all { it.code < 128 }

    /**
     * Counts code points, so a surrogate pair counts once where s.length gives 2.
     */
    fun length(s: String) = s.codePointCount(0, s.length)

    private fun isSpace(ch: Char) = ch.isWhitespace() || Character.getType(ch) == Character.SPACE_SEPARATOR.toInt() || ch == '\u0085'

    fun strip(s: String): String {
        var a = 0
        var b = s.length
        while (a < b && isSpace(s[a])) a++
        while (b > a && isSpace(s[b - 1])) b--
        return s.substring(a, b)
    }

    fun strip(s: String, chars: String): String {
        var a = 0
        var b = s.length
        while (a < b && s[a] in chars) a++
        while (b > a && s[b - 1] in chars) b--
        return s.substring(a, b)
    }

    /** katakana ァ-ヶ to hiragana ぁ-ゖ */
    fun hira(s: String): String {
        var buf: CharArray? = null
        for (i in s.indices) {
            val c = s[i].code
            if (c in 0x30A1..0x30F6) {
                // The copy is made only at the first katakana, so a string without any comes back
                // as the same instance; each hit shifts down by 0x60, e.g. カ U+30AB becomes か
                // U+304B.
                val b = buf ?: s.toCharArray().also { buf = it }
                b[i] = (c - 0x60).toChar()
            }
        }
        return buf?.concatToString() ?: s
    }

    fun isKana(s: String): Boolean = s.isNotEmpty() && s.all { it.code in 0x3041..0x30FF || it == 'ー' || it == '々' }

    fun hasKatakana(s: String) = s.any { it.code in 0x30A1..0x30F6 }

    /**
     * Gives the number of bits needed for v: bitLength(5) is 3 and bitLength(0) is 0.
     */
    fun bitLength(v: Int) = 32 - Integer.numberOfLeadingZeros(v)
}
