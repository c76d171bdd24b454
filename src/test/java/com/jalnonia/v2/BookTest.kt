/*
 * Robolectric tests of book pages and the reader, for the three places a book can come from: the
 * built-in shelf, a folder source added through Library.addSource, and the signed-in server's book
 * list. Each test starts a Driver, opens a page with openPage, checks the metadata the page draws,
 * then reads a little and backs out with readAndContinue. The Driver helpers flatten the last
 * frame's text with spaces removed, so expected strings are written without spaces. The server is
 * started on freshly written Sample data and is stopped after each test.
 */
package com.jalnonia.v2

import com.jalnonia.local.BookInfo
import com.jalnonia.local.Books
import com.jalnonia.local.Library
import com.jalnonia.local.LibraryDb
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.Sample
import standin.StandInServer

/** Book pages (built-in shelf, a device folder, the server) and reading from them, through the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp-port-xhdpi")
class BookTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server over its own
     * temp directory.
     */
    private val srv = StandInServer(Sample.write(Files.createTempDirectory("standin").toFile())).start()
    /**
     * Set in init so it is in place before any Driver starts the app and a page asks for a
     * synopsis.
     */
    init { BookInfo.wikipediaUrl = srv.url }

    @After fun stop() = srv.stop()

    /** The last frame's text, spaces dropped. */
    private fun Driver.text() = lines().joinToString("\n") { it.replace(" ", "") }
    /**
     * Polls for up to ten seconds, because text such as the synopsis arrives after the page is
     * first drawn.
     */
    private fun Driver.shows(s: String) = until(10000) { text().contains(s) }
    /** The reader's "page/pages · percent" as "page percent". */
    private fun Driver.page() = Regex("(\\d+)/\\d+·(\\d+)%").find(text())?.let { "${it.groupValues[1]} ${it.groupValues[2]}" }

    /** Opens [item]'s page from Home once Home has its cover, as a tap on its card does. */
    private fun Driver.openPage(item: () -> com.jalnonia.OrosApi.LibraryItem?): String {
        // The item lambda runs again on each poll, because a folder source may still be scanning;
        // the wait ends once the item exists and its cover is resident under the key cover_<id>.
        assertTrue(until(10000) { item()?.let { app.coverCache.resident("cover_${it.id}") } == true })
        // Fetched again after the wait, since the first calls may have returned null.
        val it = item()!!
        app.openItem(it)
        assertEquals(Screen.BOOK, app.screen)
        // The Read label shows that the page has been laid out.
        assertTrue(text(), shows("Read"))
        // the cover is drawn (cover cache quads), not the empty panel
        assertTrue(app.batch.quads().any { q -> q.layer == -2f })
        return it.id
    }

    /** Read from the start, a page or two on, back: the page offers Continue with the percent. */
    private fun Driver.readAndContinue(opening: String, turns: Int): Int {
        pressId("read")
        assertEquals(Screen.READER, app.screen)
        assertTrue(text(), shows(opening))
        // A fresh read starts at "1 0", meaning page 1 at 0 percent; page() returns null until a
        // counter is drawn, so this also fails if the reader shows none.
        assertEquals(text(), "1 0", page())
        repeat(turns) { key("DPAD_RIGHT") }
        // Each DPAD_RIGHT turns one page, so with turns = 2 the counter must read page 3.
        assertEquals(text(), turns + 1, page()!!.substringBefore(' ').toInt())
        key("BACK")
        assertEquals(Screen.BOOK, app.screen)
        assertTrue(text(), shows("Continuereading·"))
        // Returns the percent from the Continue label, so "Continuereading·12%" gives 12 for
        // callers to compare.
        return Regex("Continuereading·(\\d+)%").find(text())!!.groupValues[1].toInt()
    }

    @Test
    fun builtInEpubShowsItsMetadataReadsFromTheStartAndContinues() {
        val d = Driver()
        d.openPage { Library.items().firstOrNull { it.id.endsWith("toudaimori_no_neko.epub") } }
        val t = d.text()
        // Each expected string is written with no spaces, to match text().
        for (s in listOf("灯台守の猫", "海野そら", "みどり書房·2024-05-01", "epub·縦書き·ja", "約"))
            assertTrue("$s in $t", t.contains(s))
        // the book's own blurb is the synopsis
        assertTrue(t, t.contains("岬の古い灯台で") && t.contains("book"))
        // Two turns from the opening line must leave a nonzero percent to continue from.
        assertTrue(d.readAndContinue("岬のはずれに", 2) > 0)
    }

    @Test
    fun deviceFolderTxtAndEpubOpenTheirPagesWithMetadataAndCovers() {
        val dir = Files.createTempDirectory("books").toFile()
        // Aozora-style UTF-8 text, long enough that the encoding sample ends inside a character
        val body = (1..60).joinToString("\n") { "　駅《えき》のベンチで、白い猫が${it}回目のひなたぼっこをしていた。" }
        // The title is on the first line, the author on the second, then a blank line and the
        // body, with a closing block of colon-labelled lines; the page is expected to show those
        // lines with the colons dropped.
        File(dir, "eki.txt").writeText("小さな駅の猫（2）\n青木はな\n\n［＃「一」は中見出し］\n$body\n\n" +
            "底本：「小さな駅の猫」スタンドイン文庫\n　　2026（令和8）年7月1日初版発行\n初出：「駅だより」第1号\n")
        // the built-in EPUB, with a comment opening its first chapter as exported books often have
        val assets = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().assets
        // Copies the bundled EPUB entry by entry; only entries ending in ch1.xhtml are changed,
        // with a comment inserted after <body>, and all others are written byte for byte.
        ZipInputStream(assets.open("books/toudaimori_no_neko.epub")).use { zin ->
            ZipOutputStream(File(dir, "neko.epub").outputStream()).use { out ->
                generateSequence { zin.nextEntry }.forEach { e ->
                    out.putNextEntry(ZipEntry(e.name))
                    // readBytes reads only to the end of the current zip entry.
                    val b = zin.readBytes()
                    out.write(if (e.name.endsWith("ch1.xhtml")) String(b).replace("<body>", "<body>\n<!-- 第一章 -->").toByteArray() else b)
                }
            }
        }
        val d = Driver()
        // Lets the app finish starting before the source is added.
        d.run(200)
        // Folder item ids end with "|" and the file name, which the lookups below match on.
        Library.addSource(LibraryDb.Source("folder|shelf", LibraryDb.Kind.BOOKS, "folder", "", "", dir.path,
            null, null, "Shelf"))
        d.openPage { Library.items().firstOrNull { it.id.endsWith("|eki.txt") } }
        // (the synopsis comes from the Wikipedia stand-in a moment later)
        for (s in listOf("小さな駅の猫（2）", "青木はな", "2026（令和8）年7月1日初版発行", "底本「小さな駅の猫」スタンドイン文庫",
                "初出「駅だより」第1号", "text·ja", "青木はなによる童話", "Wikipedia·小さな駅の猫"))
            // shows() polls, so strings that arrive from the server's lookup a moment later still
            // pass.
            assertTrue("$s in ${d.text()}", d.shows(s))
        // Back to the list, so the next openPage starts from there.
        d.key("BACK")
        d.openPage { Library.items().firstOrNull { it.id.endsWith("|neko.epub") } }
        // The copied EPUB still yields its author despite the inserted comment.
        assertTrue(d.text().contains("海野そら"))
        d.pressId("read")
        // Reading reaches the first chapter's opening text, so the comment does not stop the
        // chapter from rendering.
        assertTrue(d.text(), d.shows("岬のはずれに"))
    }

    @Test
    fun serverBookDownloadsOpensAndSyncsItsPlaceNewerWins() {
        val d = Driver()
        d.run(200)
        // Signing in fills serverBooks, which the lookup below waits on.
        d.app.connectServer(srv.url, Sample.USER, Sample.PASSWORD)
        // Books.item turns the first server book into a library item; its id is checked at the
        // end.
        val id = d.openPage { d.app.serverBooks.firstOrNull()?.let { Books.item(it) } }
        assertTrue(d.text().contains("青木はな"))
        val pct = d.readAndContinue("山の中に小さな駅", 1)
        // the place went to the server too
        assertTrue(d.until { srv.state(Sample.USER, "books").optJSONObject("eki-no-neko")?.optInt("charOffset", 0) ?: 0 > 0 })
        // a newer place from another device wins when the page opens again
        val whole = srv.state(Sample.USER, "books").getJSONObject("eki-no-neko")
        // Writes a place 40 characters further, with an updatedAt 60 greater than the one the app
        // saved, so the server's copy is the newer one.
        srv.updateState(Sample.USER, "books") { it.put("eki-no-neko", JSONObject().put("chapter", 0)
            .put("charOffset", whole.getInt("charOffset") + 40).put("updatedAt", whole.getLong("updatedAt") + 60)) }
        d.key("BACK")
        // Opened directly, without waiting for the cover again.
        d.app.openItem(d.app.serverBooks.first().let { Books.item(it) })
        assertTrue(d.shows("Continuereading·"))
        // The later offset must give a higher percent than the one read before.
        assertTrue(d.text(), Regex("Continuereading·(\\d+)%").find(d.text())!!.groupValues[1].toInt() > pct)
        // Server book ids are the server's key with the prefix srv:.
        assertEquals("srv:eki-no-neko", id)
    }
}
