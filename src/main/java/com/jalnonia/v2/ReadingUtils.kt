package com.jalnonia.v2

import com.jalnonia.OrosApi
import com.jalnonia.jp.Furigana

/** Kana conversions and the furigana forms an Anki card takes (`人気[にんき]`). */
object ReadingUtils {
    fun hira2kata(s: String): String = Furigana.hiraToKata(s)
    fun kata2hira(s: String): String = Furigana.kataToHira(s)

    private val ROMA: Map<String, String> = run {
        val m = HashMap<String, String>()
        val rows = "あいうえお:a i u e o,かきくけこ:ka ki ku ke ko,さしすせそ:sa shi su se so,たちつてと:ta chi tsu te to," +
            "なにぬねの:na ni nu ne no,はひふへほ:ha hi fu he ho,まみむめも:ma mi mu me mo,やゆよ:ya yu yo," +
            "らりるれろ:ra ri ru re ro,わをん:wa o n,がぎぐげご:ga gi gu ge go,ざじずぜぞ:za ji zu ze zo," +
            "だぢづでど:da ji zu de do,ばびぶべぼ:ba bi bu be bo,ぱぴぷぺぽ:pa pi pu pe po,ぁぃぅぇぉ:a i u e o,ゔ:vu"
        for (row in rows.split(',')) {
            val (kana, roma) = row.split(':')
            kana.toList().zip(roma.split(' ')).forEach { (k, r) -> m[k.toString()] = r }
        }
        // small ゃゅょ after an i-row kana: きゃ kya, しゃ sha, ちゃ cha, じゃ ja
        for (k in "きぎにひびぴみりしじちぢ") {
            val stem = m.getValue(k.toString()).dropLast(1)
            val glide = if (stem.endsWith("h") || stem == "j") "" else "y"
            "ゃゅょ".toList().zip(listOf("a", "u", "o")).forEach { (s, v) -> m["$k$s"] = stem + glide + v }
        }
        m
    }

    /** Hepburn romaji of kana text; other characters pass through. */
    fun toRomaji(s: String): String {
        val h = kata2hira(s)
        val sb = StringBuilder()
        var i = 0
        var double = false
        while (i < h.length) {
            val two = if (i + 1 < h.length) ROMA[h.substring(i, i + 2)] else null
            val r = two ?: ROMA[h[i].toString()]
            when {
                h[i] == 'っ' -> { double = true; i++; continue }
                h[i] == 'ー' && sb.isNotEmpty() -> sb.append(sb.last())
                r != null -> sb.append(if (double) r[0] + r else r)
                else -> sb.append(h[i])
            }
            double = false
            i += if (two != null) 2 else 1
        }
        return sb.toString()
    }

    /** [term] with each span's reading in brackets after its text (`食[た]べる`); "" without furigana. */
    fun buildFuriganaReading(term: String, furigana: List<OrosApi.FuriganaSpan>): String {
        if (furigana.isEmpty()) return ""
        val sb = StringBuilder()
        var at = 0
        for (f in furigana.sortedBy { it.charIdx }) {
            if (f.charIdx < at || f.charIdx + f.charCount > term.length) continue
            sb.append(term, at, f.charIdx)
            // Anki takes the base back to the last space or bracket
            if (sb.isNotEmpty() && sb.last() != ']') sb.append(' ')
            sb.append(term, f.charIdx, f.charIdx + f.charCount).append('[').append(f.reading).append(']')
            at = f.charIdx + f.charCount
        }
        return sb.append(term.substring(at)).toString()
    }

    /** The sentence of [words] in the same form (`彼女[かのじょ]は 人気[にんき]がある`); "" when empty. */
    fun buildFuriganaSentence(words: List<OrosApi.XRTWord>): String {
        val sb = StringBuilder()
        for (w in words) {
            val part = buildFuriganaReading(w.surface, w.furigana).ifEmpty { w.surface }
            if (part.contains('[') && sb.isNotEmpty() && sb.last() != ' ' && !part.startsWith(' ')) sb.append(' ')
            sb.append(part)
        }
        return sb.toString().trim()
    }
}
