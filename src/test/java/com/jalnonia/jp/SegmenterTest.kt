/*
 * Tests Segmenter's two jobs and Furigana.compute. Segmenter.resolve turns an inflected surface
 * into a dictionary entry plus a chain of inflection labels, and Segmenter.analyze groups
 * tokenizer tokens into words with surface, base, reading and inflections. Furigana.compute lines
 * a katakana reading up against a spelling. Every Segmenter here except the one built inside the
 * first test shares `dict`. That Dict answers only exact headwords of `words`, each with one entry
 * whose pos set is that word's classes.
 */
package com.jalnonia.jp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SegmenterTest {
    /**
     * Word classes for each dictionary form. The expected chains only hold when the class fits the
     * inflection, e.g. 勉強 carries "vs" so it can take した.
     */
    private val words = mapOf(
        "食べる" to setOf("v1"), "書く" to setOf("v5k"), "勉強" to setOf("n", "vs"), "高い" to setOf("adj-i"),
        "肉" to setOf("n"), "東京駅" to setOf("n"), "から" to setOf("prt"), "来る" to setOf("vk"),
    )
    private val dict = object : Dict {
        // Any term not in `words` gives an empty list, so every intermediate form resolve tries
        // that is not a headword finds nothing.
        override fun candidates(term: String) =
            words[term]?.let { listOf(DictEntry(term, listOf(term), form = term, pos = it)) } ?: emptyList()
    }
    private val seg = Segmenter(dict)

    /**
     * Pairs base with chain so one assertEquals checks both; null when resolve finds no entry.
     */
    private fun res(s: String) = seg.resolve(s)?.let { it.base to it.chain }

    @Test
    fun resolvesInflectedFormsToTheirDictionaryFormWithinTheirWordClass() {
        // Negative and past come back as one label, negative+past, not two steps.
        assertEquals("食べる" to listOf("negative+past"), res("食べなかった"))
        // The te form and the ている auxiliary are two separate steps of the chain.
        assertEquals("食べる" to listOf("te", "ている"), res("食べている"))
        // 書ける resolves to the godan verb 書く as its potential form, though it also looks like a v1
        // dictionary form.
        assertEquals("書く" to listOf("potential"), res("書ける"))
        assertEquals("高い" to listOf("past"), res("高かった"))
        // The noun takes する as its own chain step, and past follows it.
        assertEquals("勉強" to listOf("する", "past"), res("勉強した"))
        // `dict` only answers the kanji spelling 来る, so resolve must ask for 来る itself when it
        // undoes the kana form きました.
        assertEquals("来る" to listOf("polite+past"), res("きました"))
        assertEquals("肉" to emptyList<String>(), res("肉"))
        // いた only comes back from a く godan verb: a v1 entry under that spelling is not taken
        assertNull(Segmenter(object : Dict {
            override fun candidates(term: String) =
                if (term == "書く") listOf(DictEntry("かく", listOf("x"), pos = setOf("v1"))) else emptyList()
        }).resolve("書いた"))
    }

    /**
     * pos2 defaults to "*" for tokens given no subclass, as with the た token below.
     */
    private fun tok(s: String, base: String, reading: String, pos: String, pos2: String = "*") = Tok(s, base, reading, pos, pos2)

    @Test
    fun groupsTokensIntoWords() {
        // Ten tokens become six words. 食べ+た join into 食べた, 東京+駅 join into the headword 東京駅, and
        // 勉強+し+て join into 勉強して, whose base stays the noun 勉強.
        val out = seg.analyze(listOf(
            tok("肉", "肉", "ニク", "名詞", "一般"), tok("を", "を", "ヲ", "助詞", "格助詞"),
            tok("食べ", "食べる", "タベ", "動詞", "自立"), tok("た", "た", "タ", "助動詞"),
            tok("から", "から", "カラ", "助詞", "接続助詞"),
            tok("東京", "東京", "トウキョウ", "名詞", "固有名詞"), tok("駅", "駅", "エキ", "名詞", "接尾"),
            tok("勉強", "勉強", "ベンキョウ", "名詞", "サ変接続"), tok("し", "する", "シ", "動詞", "自立"), tok("て", "て", "テ", "助詞", "接続助詞"),
        ))
        assertEquals(listOf("肉", "を", "食べた", "から", "東京駅", "勉強して"), out.map { it.surface })
        assertEquals(listOf("肉", "を", "食べる", "から", "東京駅", "勉強"), out.map { it.base })
        // A joined word's reading is its tokens' readings in order: タベ + タ.
        assertEquals("タベタ", out[2].reading)
        assertEquals(listOf("past"), out[2].inflections)
        // を is not in `words`, so it stands as a word of its own with a null entry.
        assertNull(out[1].entry)
        // a word found whole keeps the readings of its parts apart
        assertEquals(listOf("トウキョウ", "エキ"), out[4].subReadings)
        // A word joined by inflection, like 食べた, has no sub-readings.
        assertEquals(emptyList<String>(), out[2].subReadings)
    }

    @Test
    fun furiganaFollowsTheKanaAndSplitsCompoundsByKnownReadings() {
        // Kanji readings in hiragana. 日 has none, so 今日 cannot be split kanji by kanji.
        val kr = mapOf("食" to listOf("た", "しょく"), "肉" to listOf("にく"), "人" to listOf("ひと"), "今" to listOf("いま"))
        // Ruby is (start, length, text). The kana べる in the spelling anchors ベル in the reading,
        // which leaves た over 食 at start 0, length 1.
        assertEquals(listOf(Furigana.Ruby(0, 1, "た")), Furigana.compute("食べる", "タベル", kr))
        // ニクショク splits into にく + しょく because both are readings listed in kr for 肉 and 食.
        assertEquals(listOf(Furigana.Ruby(0, 1, "にく"), Furigana.Ruby(1, 1, "しょく")), Furigana.compute("肉食", "ニクショク", kr))
        // 々 repeats the kanji before it, voiced
        assertEquals(listOf(Furigana.Ruby(0, 1, "ひと"), Furigana.Ruby(1, 1, "びと")), Furigana.compute("人々", "ヒトビト", kr))
        // no split by kanji: one ruby over the run
        assertEquals(listOf(Furigana.Ruby(0, 2, "きょう")), Furigana.compute("今日", "キョウ", kr))
        // A reading whose kana cannot be lined up with the spelling gives null, not a partial
        // list.
        assertNull(Furigana.compute("食べる", "ノム", kr))
        // A spelling with no kanji gives an empty list, which differs from the null returned for a
        // mismatch.
        assertEquals(emptyList<Furigana.Ruby>(), Furigana.compute("たべる", "タベル", kr))
    }
}
