package com.jalnonia

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalnonia.jp.builder.DictBuilder
import com.jalnonia.jp.builder.KanjidicBuilder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.DictSourceFiles

@RunWith(RobolectricTestRunner::class)
class ReadingLayerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val stages = LinkedHashSet<String>()

    /** The core packs, built by jp/builder from the small handmade sources into a packs folder not made yet. */
    @Before
    fun installDictionary() {
        DictInstall.init(ctx); DictPacks.init(ctx); ReadingLayer.init(ctx)
        val src = DictSourceFiles.write(File(ctx.cacheDir, "dict-src"))
        val packs = DictInstall.packsDir()
        DictBuilder(src) { stage, _ -> stages += stage }.build(File(packs, DictInstall.DICT))
        KanjidicBuilder.build(src, File(packs, DictInstall.KANJI))
        File(packs, DictInstall.READINGS).writeText("""{"食":["しょく","た"],"肉":["にく"]}""")
        ReadingLayer.dictionariesChanged()
    }

    @Test
    fun annotatesWordsWithReadingsBaseFormsAndMeanings() {
        assertEquals(listOf("examples", "frequency", "entries", "index"), stages.toList())
        assertTrue(ReadingLayer.active())
        val xrt = ReadingLayer.analyzeParagraphs(listOf("肉を食べた"), "i1")!!
        val words = xrt.cues[0].words
        assertEquals(listOf("肉", "を", "食べた"), words.map { it.surface })
        val ate = words[2]
        assertEquals("タベタ", ate.reading)
        assertEquals("past", ate.inflection)
        assertEquals(listOf(OrosApi.FuriganaSpan(0, 1, "た")), ate.furigana)
        val e = xrt.dict[ate.dictIdx]
        assertEquals("食べる" to "たべる", e.term to e.reading)
        assertEquals(listOf("to eat"), e.meanings)
        assertEquals("N5", e.jlpt)
        assertEquals("eat meat", e.examples.single().en)
        assertEquals(listOf("meat"), xrt.dict[words[0].dictIdx].meanings)
        assertEquals(-1, words[1].dictIdx)

        // a tap on 食 offers the kanji, then the inflected word around it; a tap on 肉 the word and its kanji
        val slices = ReadingLayer.slices("i1")!!
        val (eat, ate2) = slices.enumerate("肉を食べた", 2, 3)
        assertEquals(listOf("eat"), eat.kanji!!.meanings)
        assertEquals(Triple("食べた", "食べる", listOf("past")), Triple(ate2.surface, ate2.base, ate2.inflections))
        val meat = slices.enumerate("肉を食べた", 0, 1).first()
        assertEquals(listOf("meat"), meat.entry!!.meanings)
        assertEquals(listOf("ニク"), meat.kanji!!.on)

        ReadingLayer.enabled = false
        assertNull(ReadingLayer.analyzeParagraphs(listOf("肉を食べた"), "i1"))
        ReadingLayer.enabled = true
    }

    @Test
    fun seriesDictionaryWordsComeFirstAndAreMarkedAsTheSeries() {
        ReadingLayer.registerSeriesDicts("s1", listOf(
            """[{"term":"魔王","reading":"マオウ","meaning":"demon king"}]""",
            """[{"term":" 魔王 ","meaning":"repeat"},{"term":"勇者","reading":"ユウシャ","meaning":"hero"}]"""))
        assertEquals(2, ReadingLayer.seriesDictTerms("s1"))
        val xrt = ReadingLayer.analyzeParagraphs(listOf("魔王が肉を食べた"), "s1")!!
        val words = xrt.cues[0].words
        assertEquals("魔王", words[0].surface)
        val e = xrt.dict[words[0].dictIdx]
        assertEquals(listOf("demon king"), e.meanings)
        assertTrue(e.series)
        assertEquals(false, xrt.dict[words.first { it.surface == "食べた" }.dictIdx].series)
    }
}
