package com.jalnonia.jp

import com.atilika.kuromoji.ipadic.SharedIpadic
import com.atilika.kuromoji.ipadic.Tokenizer
import java.io.IOException

/**
 * [Analyzer] backed by the Kuromoji IPADIC tokenizer.
 *
 * The dictionary is held by [SharedIpadic], so constructing multiple
 * [KuromojiAnalyzer]s reuses it. Call [preload] to load it ahead of first use.
 */
class KuromojiAnalyzer @Throws(IOException::class) constructor(userDictionaryCsv: String? = null) : Analyzer {

    // A blank user dictionary is treated as none.
    private val tokenizer: Tokenizer =
        SharedIpadic.tokenizer(userDictionaryCsv?.takeUnless { it.isBlank() }?.byteInputStream())

    override fun tokenize(text: String): List<Tok> {
        // Empty input returns without calling the tokenizer.
        if (text.isEmpty()) return emptyList()
        val toks = tokenizer.tokenize(text)
        // IPADIC marks an absent field with "*". A missing base form falls back to the surface; a
        // missing reading or conjugation becomes "". pos2 is part-of-speech level 2.
        return toks.map { t ->
            Tok(
                surface = t.surface,
                base = t.baseForm.orStar() ?: t.surface,
                reading = t.reading.orStar() ?: "",
                pos = t.partOfSpeechLevel1.orEmpty(),
                pos2 = t.partOfSpeechLevel2.orEmpty(),
                conj = t.conjugationForm.orStar() ?: "",
            )
        }
    }

    private fun String?.orStar(): String? = if (this == null || this == "*") null else this

    companion object {
        /** 共有辞書がロード済みか。ロード済みなら preload() は何もしない。 */
        val dictionaryLoaded: Boolean get() = SharedIpadic.loaded

        /**
         * Loads the shared IPADIC dictionary if it is not loaded yet.
         */
        @Throws(IOException::class)
        fun preload() {
            if (dictionaryLoaded) return
            // Construction goes through SharedIpadic, which holds the dictionary. The instance
            // itself is discarded.
            KuromojiAnalyzer(null)
        }
    }
}
