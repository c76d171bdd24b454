/*
 * Walks the tokens left to right. At each position it tries spans of two to eight tokens, longest
 * first. A span is taken when its joined text is a dictionary word, or when it is a verb or
 * adjective head followed only by inflecting tokens and de-inflects to an entry. Otherwise the
 * single token is looked up; only verbs, adjectives and auxiliaries are de-inflected, and the
 * analyzer's base form is the fallback. Every token lands in exactly one Seg, in order.
 */
package com.jalnonia.jp

/**
 * Groups analyzer tokens into dictionary words: a verb or adjective with the auxiliaries and
 * endings that inflect it (resolved back to its dictionary form through [Deinflect]), tokens whose
 * joined text is itself a dictionary word, and every other token on its own.
 */
class Segmenter(private val dict: Dict) {

    /** One word: [surface] is the joined token text, [reading] katakana. */
    data class Seg(
        val surface: String,
        val base: String,
        val reading: String,
        val subReadings: List<String>,
        val inflections: List<String>,
        val entry: DictEntry?,
    )

    /** A surface resolved to its dictionary form; [chain] the inflections on the way, from the base out. */
    data class Res(val base: String, val entry: DictEntry?, val chain: List<String>)

    /** The dictionary form of [surface]: itself when it is a word, else the shortest de-inflection whose entry fits its word class. */
    fun resolve(surface: String): Res? = resolve(surface, null)

    private fun resolve(surface: String, lemma: String?): Res? {
        /**
         * A surface that is already a word wins outright, with an empty chain.
         */
        dict.lookup(surface)?.let { return Res(surface, it, emptyList()) }
        /**
         * Candidates without tags are not inflections and are dropped. Among the rest, the
         * analyzer's own lemma comes first, then the shortest tag list.
         */
        val c = Deinflect.deinflect(surface, dict)
            .filter { it.tags.isNotEmpty() && (it.classes == null || it.entry.pos.any { p -> p in it.classes }) }
            .minWithOrNull(compareBy<Deinflect.Candidate> { if (it.base == lemma) 0 else 1 }.thenBy { it.tags.size })
            ?: return null
        /**
         * Empty tags are removed, and the list is reversed so the chain reads from the base
         * outward.
         */
        return Res(c.base, c.entry, c.tags.filter { it.isNotEmpty() }.reversed())
    }

    fun analyze(tokens: List<Tok>): List<Seg> {
        val out = ArrayList<Seg>()
        var i = 0
        while (i < tokens.size) {
            var taken: Seg? = null
            // the longest run of tokens from i that makes one word
            for (j in minOf(tokens.size, i + MAX_TOKENS) downTo i + 2) {
                val span = tokens.subList(i, j)
                // A span holding a symbol token never forms one word.
                if (span.any { it.pos == "記号" }) continue
                val text = span.joinToString("") { it.surface }
                val res = dict.lookup(text)?.let { Res(text, it, emptyList()) }
                    ?: if (isHead(span, 0) && (1 until span.size).all { isEnding(span, it) }) resolve(text, span[0].base) else null
                // A span that doesn't resolve to an entry is skipped so a shorter one gets its
                // turn.
                if (res?.entry == null) continue
                // a word found whole may read otherwise than its parts: those readings are kept apart
                taken = Seg(text, res.base, span.joinToString("") { readingOf(it) },
                    if (res.chain.isEmpty()) span.map { readingOf(it) } else emptyList(), res.chain, res.entry)
                i = j
                break
            }
            if (taken == null) {
                // i advances here, so the loop progresses even when nothing is found.
                val t = tokens[i++]
                // only what inflects is de-inflected; other tokens are looked up as they stand
                val res = (if (t.pos == "動詞" || t.pos == "形容詞" || t.pos == "助動詞") resolve(t.surface, t.base)
                    else dict.lookup(t.surface)?.let { Res(t.surface, it, emptyList()) })
                    ?: dict.lookup(t.base)?.let { Res(t.base, it, emptyList()) }
                // Without any entry the Seg keeps the analyzer's base and an empty chain.
                taken = Seg(t.surface, res?.base ?: t.base, readingOf(t), emptyList(), res?.chain ?: emptyList(), res?.entry)
            }
            out += taken
        }
        return out
    }

    /** A token that starts an inflected word: a verb or adjective, or a verbal noun before する. */
    private fun isHead(span: List<Tok>, k: Int): Boolean {
        val t = span[k]
        // A サ変 noun is a head only when the very next token's base is する.
        return t.pos == "動詞" || t.pos == "形容詞" ||
            (t.pos == "名詞" && t.pos2 == "サ変接続" && span.getOrNull(k + 1)?.base == "する")
    }

    /** A token that inflects the word before it: an auxiliary, a dependent verb or adjective, a te/ba ending, or する. */
    private fun isEnding(span: List<Tok>, k: Int): Boolean {
        val t = span[k]
        return t.pos == "助動詞" ||
            (t.pos == "動詞" && (t.pos2 == "非自立" || t.pos2 == "接尾" || t.base == "する")) ||
            (t.pos == "形容詞" && (t.pos2 == "非自立" || t.pos2 == "接尾")) ||
            (t.pos == "助詞" && t.pos2 == "接続助詞" && t.surface in TE_BA)
    }

    /** The token's reading, or its own text when it is kana without one. */
    private fun readingOf(t: Tok): String =
        t.reading.ifEmpty { if (Furigana.isKana(t.surface)) Furigana.hiraToKata(t.surface) else "" }

    companion object {
        /**
         * With spans of at least two, this bounds the lookups per position to seven.
         */
        const val MAX_TOKENS = 8
        private val TE_BA = setOf("て", "で", "ば", "ちゃ", "じゃ")
    }
}
