package com.jalnonia.jp.builder

import com.atilika.kuromoji.dict.TokenInfoDictionary
import com.atilika.kuromoji.ipadic.Tokenizer
import com.atilika.kuromoji.util.SimpleResourceResolver

/**
 * Builds a JSON object mapping each kanji to the hiragana readings
 * derived from the kuromoji IPADIC dictionary.
 */
object KanjiReadingsBuilder {

    /** Returns the kanji readings as JSON, one kanji and one reading per line. */
    fun build(): String {
        val dictionary = TokenInfoDictionary.newInstance(SimpleResourceResolver(Tokenizer::class.java))
        // Readings per kanji code point.
        val singly = HashMap<Int, HashSet<String>>()
        // Two-kanji entries that are not proper nouns, with their readings.
        val pairs = ArrayList<Pair<IntArray, String>>()
        var entryId = 0
        entries@ while (true) {
            // The entry ids end where the dictionary throws.
            val features = try {
                dictionary.getAllFeaturesArray(entryId)
            } catch (e: RuntimeException) {
                break
            }
            // Incremented before any continue, so a skipped entry still advances the id.
            entryId++
            if (features.size < 8) continue
            val surface = features[6]
            val rawReading = features[7]
            if (rawReading.isEmpty() || rawReading == "*") continue
            val reading = kataToHira(rawReading)
            val cps = surface.codePoints().toArray()
            // Proper nouns are left out of the two-kanji pairs.
            val properNoun = features[0] == "名詞" && features[1] == "固有名詞"
            // A lone kanji takes the whole reading and skips the alignment, which needs kana in
            // the surface.
            if (cps.size == 1 && isKanji(cps[0])) {
                singly.getOrPut(cps[0]) { HashSet() } += reading
                continue
            } else if (!properNoun && cps.size == 2 && isKanji(cps[0]) && isKanji(cps[1])) {
                pairs += cps to reading
            }
            // Kana-anchored alignment for entries mixing kanji and kana:
            // the surface's kana anchor the reading, and a single kanji
            // before an anchor (or at the end) takes the reading up to it.
            // A mismatch drops the whole entry.
            for (kanji in cps) if (isKanji(kanji)) {
                for (kana in cps) if (isKana(kana)) {
                    // For example, the surface 食べる with the reading たべる has 食 as a lone kanji
                    // before the anchor べ. べ is found at reading index 1, so 食 gets た, and then べ
                    // and る match one for one.
                    val reps = reading.codePoints().toArray()
                    val derived = ArrayList<Pair<Int, String>>()
                    var si = 0
                    var ri = 0
                    while (si < cps.size && ri < reps.size) {
                        val sc = cps[si]
                        if (isKana(sc)) {
                            if (reps[ri] != kataToHira(sc)) continue@entries
                            si++; ri++
                        } else if (isKanji(sc)) {
                            val r0 = si
                            while (si < cps.size && isKanji(cps[si])) si++
                            if (si < cps.size && isKana(cps[si])) {
                                val anchor = kataToHira(cps[si])
                                var rj = ri
                                while (rj < reps.size && reps[rj] != anchor) rj++
                                if (rj >= reps.size) continue@entries
                                // A run of two or more kanji derives nothing but still consumes
                                // the reading up to the anchor. The anchor's first occurrence
                                // wins, and an empty share is dropped.
                                if (si - r0 == 1 && rj > ri) {
                                    derived += cps[r0] to String(reps, ri, rj - ri)
                                }
                                ri = rj
                            } else {
                                // Trailing kanji run: a single kanji takes
                                // the rest of the reading.
                                if (si - r0 == 1 && reps.size > ri) derived += cps[r0] to String(reps, ri, reps.size - ri)
                                ri = reps.size
                            }
                        } else {
                            // Any other char is taken to match exactly one reading char.
                            si++
                            ri++
                        }
                    }
                    for ((k, r) in derived) singly.getOrPut(k) { HashSet() } += r
                    break // the alignment runs once per entry
                }
                break // the alignment runs once per entry
            }
        }
        // Two-kanji entries: where a known reading (two or more kana) of
        // one kanji prefixes or suffixes the compound's reading, the short
        // remainder (at most three kana) becomes a reading of the other
        // kanji. Iterates a snapshot, since the live sets grow meanwhile.
        val snapshot = singly.mapValues { HashSet(it.value) }
        for ((cps, reading) in pairs) {
            val (a, b) = cps[0] to cps[1]
            val r = reading.codePoints().toArray()
            // For example, 漢字 read かんじ with 漢 known as かん gives 字 the reading じ. A one-kana known
            // reading never anchors, and the remainder is never empty.
            snapshot[a]?.forEach { x ->
                val xc = x.codePointCount(0, x.length)
                if (xc >= 2 && reading.startsWith(x) && r.size > xc) {
                    val tail = String(r, xc, r.size - xc)
                    if (r.size - xc <= 3) singly.getOrPut(b) { HashSet() } += tail
                }
            }
            snapshot[b]?.forEach { y ->
                val yc = y.codePointCount(0, y.length)
                if (yc >= 2 && reading.endsWith(y) && r.size > yc) {
                    val front = String(r, 0, r.size - yc)
                    if (r.size - yc <= 3) singly.getOrPut(a) { HashSet() } += front
                }
            }
        }

        val sb = StringBuilder("{")
        var first = true
        // Int keys sort in code-point order, matching the order of the readings.
        for (cp in singly.keys.sorted()) {
            // One kanji per line, each reading on its own line.
            sb.append(if (first) "\n " else ",\n ")
            first = false
            // Keys are written unescaped, which holds because every key is a kanji code point.
            sb.append('"').appendCodePoint(cp).append("\": [")
            var f = true
            // Code-point order, not UTF-16 order.
            for (r in singly.getValue(cp).sortedWith(CODE_POINT_ORDER)) {
                sb.append(if (f) "\n  " else ",\n  ")
                f = false
                sb.append('"').append(jsonEscape(r)).append('"')
            }
            sb.append("\n ]")
        }
        sb.append(if (first) "}" else "\n}")   // empty source: stay valid JSON
        return sb.toString()
    }

    /** Orders strings by code point; a prefix sorts before the longer string. */
    private val CODE_POINT_ORDER = Comparator<String> { a, b ->
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val ca = a.codePointAt(i)
            val cb = b.codePointAt(j)
            // A surrogate pair compares as its full code point, so U+20000 sorts after U+F900,
            // where UTF-16 order would put it first.
            if (ca != cb) return@Comparator ca.compareTo(cb)
            i += Character.charCount(ca)
            j += Character.charCount(cb)
        }
        (a.length - i).compareTo(b.length - j)
    }

    /** Minimal JSON string escaping; other control characters become hex escapes. */
    private fun jsonEscape(s: String): String {
        val sb = StringBuilder()
        for (c in s) when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            else -> if (c.code < 0x20) sb.append("\\u%04x".format(c.code)) else sb.append(c)
        }
        return sb.toString()
    }

    private fun kataToHira(s: String): String {
        val out = s.codePoints().map(::kataToHira).toArray()
        // The per-code-point map keeps the count, so the input's code point count sizes the
        // result.
        return String(out, 0, s.codePointCount(0, s.length))
    }

    private fun isKana(cp: Int): Boolean =
        cp in 0x3040..0x309F || cp in 0x30A0..0x30FF   // ひらがな・カタカナ

    /**
     * CJK unified ideographs, extension A, compatibility ideographs and
     * extension B.
     */
    private fun isKanji(cp: Int): Boolean =
        cp in 0x4E00..0x9FFF   // CJK unified ideographs
                || cp in 0x3400..0x4DBF   // ext A
                || cp in 0xF900..0xFAFF   // compatibility ideographs
                || cp in 0x20000..0x2A6DF // ext B

    /**
     * Shifts katakana ァ..ヶ down by 0x60 to hiragana, e.g. カ U+30AB to か U+304B. ー and other marks
     * stay as they are.
     */
    private fun kataToHira(cp: Int): Int = if (cp in 0x30A1..0x30F6) cp - 0x60 else cp
}
