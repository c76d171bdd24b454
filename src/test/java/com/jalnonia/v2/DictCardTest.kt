/*
 * Robolectric tests of the reader's dictionary card on a one-sentence folder book. Cards.openCard
 * builds the core and kanji packs into DictInstall.packsDir() from DictSourceFiles and writes a
 * readings file. It tells ReadingLayer to reload only after all three files exist, then opens the
 * book and presses SELECT on the first analysed word. Each test starts from the Driver it returns.
 * DictCardTest points Config.aiReportsUrl at its own server so that a flag report lands where
 * srv.received can read it.
 */
package com.jalnonia.v2

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalnonia.Ai
import com.jalnonia.Config
import com.jalnonia.DictInstall
import com.jalnonia.DictPacks
import com.jalnonia.ReadingLayer
import com.jalnonia.jp.builder.DictBuilder
import com.jalnonia.jp.builder.KanjidicBuilder
import com.jalnonia.local.BookInfo
import com.jalnonia.local.Library
import com.jalnonia.local.LibraryDb
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RoboConfig
import standin.DictSourceFiles
import standin.Sample
import standin.StandInServer

/** Opens the reader's word card on 食べた, with the core dictionary built from the small sources;
 *  [srv] answers the book page's lookups, and is signed in to when [connect]. */
object Cards {
    fun openCard(srv: StandInServer, connect: Boolean = false): Driver {
        BookInfo.wikipediaUrl = srv.url
        val ctx: Context = ApplicationProvider.getApplicationContext()
        // These init calls come before packsDir() is used below.
        DictInstall.init(ctx); DictPacks.init(ctx); ReadingLayer.init(ctx)
        val src = DictSourceFiles.write(File(ctx.cacheDir, "dict-src"))
        // The two-argument callback passed to DictBuilder is ignored.
        DictBuilder(src) { _, _ -> }.build(File(DictInstall.packsDir(), DictInstall.DICT))
        KanjidicBuilder.build(src, File(DictInstall.packsDir(), DictInstall.KANJI))
        // Maps each character to a list of its readings, in JSON.
        File(DictInstall.packsDir(), DictInstall.READINGS).writeText("""{"食":["しょく","た"],"肉":["にく"]}""")
        // Called once every pack file is written, so the reload sees all three.
        ReadingLayer.dictionariesChanged()
        val dir = Files.createTempDirectory("shelf").toFile()
        // Title line, author line, a blank line, then the one sentence the card is opened on.
        File(dir, "niku.txt").writeText("ひるごはん\n青木はな\n\n食べた肉はおいしい。\n")
        val d = Driver()
        d.run(200)
        // Only the AI tests sign in; the other tests use the card offline.
        if (connect) d.app.connectServer(srv.url, Sample.USER, Sample.PASSWORD)
        Library.addSource(LibraryDb.Source("folder|shelf", LibraryDb.Kind.BOOKS, "folder", "", "", dir.path,
            null, null, "Shelf"))
        // The folder is scanned in the background, so this waits for the item to appear.
        assertTrue(d.until(10000) { Library.items().any { it.id.endsWith("niku.txt") } })
        d.app.openItem(Library.items().first { it.id.endsWith("niku.txt") })
        assertTrue(d.until(10000) { d.flatText().contains("Read") })
        d.pressId("read")
        // analysed once the ruby is drawn; then SELECT opens the card on the page's first word
        assertTrue(d.lines().toString(), d.until(20000) { d.flatText().contains("食べた肉はおいしい") && d.flatText().contains("にく") })
        // ENTER is the SELECT key that opens the card.
        d.key("ENTER")
        // The book_mine focusable shows that the card is open.
        assertTrue(d.lines().toString(), d.until { "book_mine" in d.focusables() })
        return d
    }
}

/** The last frame's text, spaces dropped. */
fun Driver.flatText() = lines().joinToString("\n") { it.replace(" ", "") }

/** The dictionary card: its content and slices, and the AI explanation with its report. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w480dp-h800dp-port-xhdpi")
class DictCardTest {
    private val srv = StandInServer(Sample.write(Files.createTempDirectory("standin").toFile())).start()
    /**
     * Set in init so that reports from this test go to this test's server.
     */
    init { Config.aiReportsUrl = "${srv.url}/oros/api/ai-reports" }

    @After fun stop() = srv.stop()

    @Test
    fun cardShowsTermReadingMeaningsAndStepsThroughSlices() {
        val d = Cards.openCard(srv)
        run {
            val t = d.flatText()
            // Expects the headword, its reading, the English meaning with spaces removed, and the
            // level tag.
            assertTrue(t, t.contains("食べる") && t.contains("たべる") && t.contains("toeat") && t.contains("N5"))
            // → at the right end of the slice row steps to the next slice (the kanji comes last), ← back
            fun row() = d.app.lastRc!!.focusables.first { it.id == "book_slices" }
            var n = 1
            // Taps 4 px inside the right edge of the slice row until the kanji slice shows, at
            // most five taps; n starts at 1 and counts each tap, so after two taps n is 3 and the
            // label must read [3].
            while (!d.flatText().contains("ショク") && n < 6) { d.tap(row().x + row().w - 4f, row().cy); n++ }
            assertTrue(d.flatText(), d.flatText().contains("[$n]") && d.flatText().contains("ショク、た.べる") && d.flatText().contains("eat"))
            // A tap near the left edge steps back one slice, to [n-1], where the kanji is gone.
            d.tap(row().x + 4f, row().cy)
            assertTrue(d.flatText(), d.until { d.flatText().contains("[${n - 1}]") && !d.flatText().contains("ショク") })
        }
    }

    @Test
    fun explainAsksTheServerInTheChosenLanguageAndAReportCarriesTheReason() {
        val d = Cards.openCard(srv, connect = true)
        run {
            d.pressId("book_ai")
            assertTrue(d.flatText(), d.until { d.flatText().contains("Explaining\"食べる\"(explainer-1)") })
            // The answer shows the sentence the word was taken from.
            assertTrue(d.flatText(), d.flatText().contains("Sentence:食べた肉はおいしい。"))

            // the report: flag on a shown answer, one of four reasons
            d.pressId("book_flag")
            // The flag dialog offers exactly four reasons.
            assertEquals(4, org.robolectric.Shadows.shadowOf(d.dialog()!!).items.size)
            // On a single-choice dialog, choose clicks index 2, which is the third reason; the
            // report must carry it as "wrong".
            d.choose(listOf(2))
            assertTrue(d.until { srv.received("ai-reports").isNotEmpty() })
            // single() fails unless exactly one report was posted.
            val r = JSONObject(srv.received("ai-reports").single())
            assertEquals("wrong", r.getString("reason"))
            assertEquals("食べる", r.getString("word"))
            assertTrue(r.getString("answer").startsWith("Explaining \"食べる\""))

            // Settings' language row: the next question asks in French
            d.pressId("book_ai")
            d.app.navigate(App.Nav.Settings)
            assertTrue(d.until { "ai_lang" in d.focusables() })
            // Invokes the row's action directly; one press switches to French, as the later answer
            // shows.
            d.app.lastRc!!.focusables.first { it.id == "ai_lang" }.action()
            d.key("BACK")
            // BACK from Settings returns to the reader, not to Home.
            assertEquals(Screen.READER, d.app.screen)
            d.pressId("book_ai")
            assertTrue(d.flatText(), d.until { d.flatText().contains("Explicationde«食べる»(explainer-1)") })
        }
    }

    @Test
    fun withTheModelOffTheExplainButtonIsNotOffered() {
        // Written into the server's data before openCard signs in, so the provider the app reads
        // is off.
        File(srv.dataDir, "ai.json").writeText(JSONObject().put("provider", "off").put("model", JSONObject.NULL).toString())
        val d = Cards.openCard(srv, connect = true)
        assertTrue(d.until { Ai.serverProvider == "off" })
        // More frames after the provider arrives, so the card is redrawn without the button.
        d.run(200)
        assertFalse("book_ai" in d.focusables())
    }
}
