/*
 * Drives the reader end to end through a Driver on a Robolectric 480×800dp portrait device, with a
 * StandInServer on loopback serving the sample data and answering the book pages' Wikipedia
 * lookups. Each test opens a built-in book from its library item's page and the focusable read.
 * Results are then read back from the text the Driver reports (the page counter and the sheet's
 * values), from the Library database's saved progress, from ReaderPrefs, and from what AnkiDroid's
 * provider and the server received.
 */
package com.jalnonia.v2

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ichi2.anki.api.AnkiDroidStandIn
import com.jalnonia.DictInstall
import com.jalnonia.DictPacks
import com.jalnonia.ReadingLayer
import com.jalnonia.jp.builder.DictBuilder
import com.jalnonia.jp.builder.KanjidicBuilder
import com.jalnonia.local.Library
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.DictSourceFiles
import standin.Sample
import standin.StandInServer

/** The reader on the built-in shelf's books: pages, place, settings sheet, word card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp-port-xhdpi")
class ReaderTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit makes a new instance for each test, so every test gets its own started server, and
     * stop() ends it after that test.
     */
    private val srv = StandInServer(Sample.write(Files.createTempDirectory("standin").toFile())).start()
    // The book pages look up Wikipedia: on the stand-in, never the real host.
    init { com.jalnonia.local.BookInfo.wikipediaUrl = srv.url }

    @After fun stop() = srv.stop()

    /**
     * Spaces are dropped from every line so that matches do not depend on how drawn runs are
     * spaced; this is why expected strings such as "Continuereading·" and "toeat" have none.
     */
    private fun Driver.text() = lines().joinToString("\n") { it.replace(" ", "") }
    /**
     * Returns whether the joined text came to contain s within until's bound of 10000 rather than
     * throwing, so callers wrap it in assertTrue.
     */
    private fun Driver.shows(s: String) = until(10000) { text().contains(s) }
    /** The page number of "page/pages · percent". */
    private fun Driver.page() = Regex("(\\d+)/\\d+·\\d+%").find(text())?.groupValues?.get(1)?.toInt()
    /**
     * Drags horizontally through the centre from w/2 − dx/2 to w/2 + dx/2, so a negative dx moves
     * the finger left: on a width of 1000, dx = −600 drags from 800 to 200.
     */
    private fun Driver.swipe(dx: Float) = drag(w / 2f - dx / 2f, h / 2f, w / 2f + dx / 2f, h / 2f)

    /** Opens the built-in [book] in the reader, from its page's Read. */
    private fun Driver.read(book: String, opening: String) {
        assertTrue(until(10000) { Library.items().any { it.id.endsWith(book) } })
        app.openItem(Library.items().first { it.id.endsWith(book) })
        // Read must be on screen before its focusable is pressed; the assertion message is the
        // current text, to show what was drawn instead.
        assertTrue(shows("Read"))
        pressId("read")
        assertTrue(text(), shows(opening))
    }

    /** Where the reader's place is kept: its saved character offset. */
    private fun savedOffset(book: String) = Library.db().bookProgress("device|builtin|$book")!!.charOffset

    @Test
    fun turnsPagesBothWaysAndKeepsItsPlaceAcrossRotationAndLeaving() {
        val d = Driver()
        d.read("ame_no_hi_no_toshokan.txt", "朝から雨が降っていた")
        assertEquals(1, d.page())
        // Each DPAD_RIGHT advances one page and DPAD_LEFT goes back one, so 1 → 3 → 2.
        d.key("DPAD_RIGHT"); d.key("DPAD_RIGHT")
        assertEquals(3, d.page())
        d.key("DPAD_LEFT")
        assertEquals(2, d.page())
        // a swipe to the left turns forward, to the right back
        d.swipe(-d.w * 0.6f)
        assertEquals(3, d.page())
        d.swipe(d.w * 0.6f)
        assertEquals(2, d.page())
        // Taken on page 2, so the saved place must be past the start.
        val at = savedOffset("ame_no_hi_no_toshokan.txt")
        assertTrue(at > 0)

        // the app left and come back to: its new GL context starts the screen again, at the same
        // page with its ruby
        d.activity.renderer.onSurfaceCreated(null, null)
        // Frames must run after the surface is re-created before the page and the ruby can be read
        // again.
        d.run(300)
        assertEquals(2, d.page())
        assertTrue(d.text(), d.shows("せいざ"))

        // rotated: laid out again around the same place, not back at the first page
        d.activity.renderer.onSurfaceChanged(null, d.h, d.w)
        d.run(200)
        // The rotated layout breaks pages differently, so only "past page 1" is checked here.
        assertTrue(d.text(), d.page()!! > 1)
        d.key("BACK")
        val rotated = savedOffset("ame_no_hi_no_toshokan.txt")
        // After relayout the saved place may fall back to the start of the page now holding it, so
        // it may lie up to 600 characters before the old offset but never after it.
        assertTrue("$rotated of $at", rotated in (at - 600)..at)

        // left and opened again: the same place
        assertEquals(Screen.BOOK, d.app.screen)
        // Back returns to the book's page, whose button now reads Continue reading.
        assertTrue(d.shows("Continuereading·"))
        d.pressId("read")
        // Waits only for the page counter, then leaves at once: reopening and leaving must not
        // move the saved place.
        assertTrue(d.until { d.page() != null })
        d.key("BACK")
        assertEquals(rotated, savedOffset("ame_no_hi_no_toshokan.txt"))
    }

    @Test
    fun sheetChangesApplyPersistAndVerticalTextTurnsBothWays() {
        val d = Driver()
        d.read("ame_no_hi_no_toshokan.txt", "朝から雨が降っていた")
        d.key("MENU")
        assertTrue(d.shows("文字サイズ"))
        // the sheet's geometry (ReaderSheet): a panel at the right under the top bar, rows of 58dp
        val rc = d.app.lastRc!!
        // Mirrors the sheet's layout: 16dp padding; a panel as wide as the smaller of the screen
        // less padding and 440dp, set 8dp from the right edge; content starting 16dp below the
        // 44dp top bar.
        val pad = rc.dp(16f); val ph = minOf(rc.w - pad, rc.dp(440f)); val px = rc.w - rc.dp(8f) - ph
        val top = rc.dp(44f) + pad
        // The "+" sits 20dp inside the panel's inner right edge, 38dp into the first row; one
        // press makes the size 19sp.
        d.tap(px + ph - pad - rc.dp(20f), top + rc.dp(38f))           // 文字サイズ "+"
        assertTrue(d.shows("19sp"))
        // First chip width: 横書き measured at 14sp plus 20dp. 縦書き is taken as an equally wide second
        // chip after an 8dp gap, tapped at its centre in the fifth row (four 58dp rows down, 39dp
        // in).
        val chip0 = rc.measureText("横書き", rc.sp(14)) + rc.dp(20f)
        d.tap(px + pad + chip0 + rc.dp(8f) + chip0 / 2f, top + 4 * rc.dp(58f) + rc.dp(39f))   // 文字方向 縦書き
        // Both changes are already saved for the BOOK kind while the sheet is still open.
        assertEquals(ReaderPrefs(fontSize = 19, vertical = true), ReaderPrefs.load(ctx, ReaderPrefs.Kind.BOOK))
        d.key("BACK")
        // the articles keep their own set
        assertEquals(ReaderPrefs(), ReaderPrefs.load(ctx, ReaderPrefs.Kind.ARTICLE))

        // vertical columns: keys turn both ways, and swipes run right to left
        assertEquals(1, d.page())
        assertTrue(d.text(), !d.text().contains("朝から雨が"))   // no longer a row of text
        d.key("DPAD_RIGHT")
        assertEquals(2, d.page())
        d.key("DPAD_LEFT")
        assertEquals(1, d.page())
        // Swipes are reversed from horizontal text: a swipe to the right now turns forward.
        d.swipe(d.w * 0.6f)
        assertEquals(2, d.page())
        d.swipe(-d.w * 0.6f)
        assertEquals(1, d.page())

        // left and opened again: the reader comes back with the changed set
        d.key("BACK")
        // MENU after reopening must show the 19sp kept in the book's prefs.
        d.pressId("read")
        d.key("MENU")
        assertTrue(d.shows("19sp"))
    }

    @Test
    fun tappedWordShowsReadingAndMeaningMinesToTheChosenDeckAndFlags() {
        // the core dictionary, built on the device from the sources
        DictInstall.init(ctx); DictPacks.init(ctx); ReadingLayer.init(ctx)
        // The sources are built into the packs directory under DictInstall's names; the readings
        // file is written by hand with only 食 and 肉.
        val src = DictSourceFiles.write(File(ctx.cacheDir, "dict-src"))
        val packs = DictInstall.packsDir()
        DictBuilder(src).build(File(packs, DictInstall.DICT))
        KanjidicBuilder.build(src, File(packs, DictInstall.KANJI))
        File(packs, DictInstall.READINGS).writeText("""{"食":["しょく","た"],"肉":["にく"]}""")
        // AnkiDroid installed with its permission granted; the deck chosen in the Anki setup
        Robolectric.setupContentProvider(AnkiDroidStandIn::class.java, "com.ichi2.anki.flashcards")
        // Without this permission AddContentApi throws SecurityException on every call.
        shadowOf(ctx).grantPermissions("com.ichi2.anki.permission.READ_WRITE_DATABASE")
        // The deck named in player_prefs is where the mined note must land, as checked against the
        // card's deck below.
        ctx.getSharedPreferences("player_prefs", 0).edit().putString("anki_deck", "灯台の本").commit()

        val d = Driver()
        d.run(200)
        // Signed in so that the flag can reach the server's flags endpoint.
        d.app.connectServer(srv.url, Sample.USER, Sample.PASSWORD)
        d.read("toudaimori_no_neko.epub", "岬のはずれに")
        // a tap on 食 of 食べた, once the page is analysed, opens its card
        assertTrue(d.until(10000) { val (x, y) = d.glyph('食'); d.tap(x, y); d.text().contains("toeat") })
        // The card shows the dictionary form 食べる on a line of its own.
        assertTrue(d.text(), d.text().lines().contains("食べる"))

        d.pressId("book_mine")
        val anki = AnkiDroidStandIn.find(ctx)!!
        assertTrue(d.until { anki.notes.isNotEmpty() })
        // single() fails unless exactly one note was made.
        val (noteId, note) = anki.notes.entries.single().toPair()
        // the word with its reading, the sentence it was met in
        assertTrue(note.fields.toList().toString(), note.fields.any { it.contains("食[た]べる") } &&
            note.fields.any { it.contains("肉を焼いて") })
        // The note's card is looked up by noteId, and its deck id is mapped to a name.
        assertEquals("灯台の本", anki.decks[anki.cards.first { it.noteId == noteId }.did])

        d.pressId("book_flag")
        assertTrue(d.until { srv.received("flags").isNotEmpty() })
        // The flag's body is JSON: the tapped surface, its base form and reading, and the item's
        // id prefixed with local:.
        val flag = JSONObject(srv.received("flags").single())
        assertEquals(listOf("食べた", "食べる", "たべる"), listOf("surface", "base", "reading").map { flag.getString(it) })
        assertEquals("local:device|builtin|toudaimori_no_neko.epub", flag.getString("item_id"))
    }

    /** Centre of the first glyph [c] drawn in the last frame. */
    private fun Driver.glyph(c: Char): Pair<Float, Float> {
        // glyphs is keyed by code point; !! fails if 食 is not in the atlas.
        val g = app.sdfAtlas!!.glyphs[c.code]!!
        // Glyph quads are those on layer −3, as RenderTest checks; matching the glyph's u0 and v0
        // picks the first 食 in the batch.
        val q = app.batch.quads().first { it.layer == -3f && it.u0 == g.u0 && it.v0 == g.v0 }
        return (q.x + q.w / 2f) to (q.y + q.h / 2f)
    }
}
