/*
 * Drives the signed-in app against a local StandInServer to check Home. It covers the library's
 * rows and D-pad moves between their cards, and Home restoring its state on the way back from a
 * page. It also covers the pull-to-refresh threshold, the Continue watching row with its resume,
 * and the round trip of saved row scrolls. Each test gets a fresh data folder and a running server
 * from the fields, and stops the server afterwards.
 */
package com.jalnonia.v2

import com.jalnonia.Config
import com.jalnonia.OrosApi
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config as RoboConfig
import standin.Sample
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w480dp-h800dp-port-xhdpi")
class HomeTest {
    /**
     * JUnit builds a new instance per test, so each test writes its own sample data into a new
     * temp folder; later steps add files to it while the server runs.
     */
    private val data = Sample.write(Files.createTempDirectory("standin").toFile())
    private val srv = StandInServer(data).start()
    /**
     * Signs in once over the API; the token it returns seeds the app's session, and the same
     * client saves progress directly in one test.
     */
    private val api = OrosApi.login(srv.url, Sample.USER, Sample.PASSWORD)

    @After fun stop() = srv.stop()

    /** Starts the app with the session a sign-in keeps (server URL and token). */
    private fun signedIn() = Driver.signedIn(srv.url, Sample.USER, api.token)

    @Test
    fun rowsOfTheLibraryWhereKeysMoveBetweenCardsAndSelectOpensTheItem() {
        val d = signedIn()
        // Series, movies, podcasts, the JLPT exam, two news sources, the book.
        assertTrue(d.until(8000) { "f4-1" in d.focusables() && "f5-0" in d.focusables() })
        val text = d.lines().joinToString("\n")
        for (row in listOf("Series", "Movies", "Podcasts", "News", "Books")) assertTrue(text, text.contains(row))
        assertEquals("f0-0", d.app.focusManager.focusedId)
        d.key("DPAD_DOWN")
        assertEquals("f1-0", d.app.focusManager.focusedId)
        assertTrue(d.lines().any { it.contains("Afternoon by the Sea") })
        d.key("ENTER")
        assertTrue(d.until { d.app.screen == Screen.MOVIE })
        d.key("BACK")
        assertEquals(Screen.HOME, d.app.screen)
        // Home puts back its scroll and focuses a card of the first row on screen.
        repeat(6) { if (d.app.focusManager.focusedId != "f4-0") d.key("DPAD_DOWN") }
        assertEquals("f4-0", d.app.focusManager.focusedId)
        d.key("DPAD_RIGHT")
        assertEquals("f4-1", d.app.focusManager.focusedId)
        d.key("ENTER")
        assertEquals(Screen.NEWS_FEED, d.app.screen)
    }

    @Test
    fun pullPastTheThresholdFetchesTheLibraryAgain() {
        val d = signedIn()
        assertTrue(d.until(8000) { d.app.library.isNotEmpty() && "f0-0" in d.focusables() })
        // The new item folder appears only after Home's first load, so its absence shows that a
        // short pull did not reload.
        File(data, "library/neko").mkdirs()
        File(data, "library/neko/item.json").writeText(JSONObject().put("type", "series").put("titleEn", "Cat Town").toString())
        // A short pull does nothing; a pull past 72 dp refreshes.
        d.drag(d.w / 2f, d.h * 0.3f, d.w / 2f, d.h * 0.3f + 60f)
        d.run(500)
        assertFalse(d.app.library.any { it.id == "neko" })
        d.drag(d.w / 2f, d.h * 0.3f, d.w / 2f, d.h * 0.3f + 400f)
        assertTrue(d.until(8000) { d.app.library.any { it.id == "neko" } && !d.app.refreshing })
        // Once the reload finishes, the new series adds a second card to the first row.
        assertTrue(d.until { "f0-1" in d.focusables() })
    }

    @Test
    fun continueWatchingListsWhatWasWatchedWithItsPositionAndResumesIt() {
        // Saves progress for episode 2 of "hoshi" at 30 s of 600 s and for the film at 125 s of
        // 5,400 s. The film's 125 s shows as "2 min in".
        val ep2 = api.fetchSeason("hoshi", 1)!!.episodes.first { it.episode == 2 }
        val film = api.fetchSeason("umi", 1)!!.episodes.first()
        assertTrue(api.saveWatchProgress(ep2.hash, 30_000, 600_000))
        assertTrue(api.saveWatchProgress(film.hash, 125_000, 5_400_000))
        val d = signedIn()
        assertTrue(d.until(8000) { "cw-1" in d.focusables() && d.app.library.isNotEmpty() })
        val text = d.lines().joinToString("\n")
        assertTrue(text, text.contains("Continue watching"))
        assertTrue(text, text.contains("E02") && text.contains("2 min in"))
        // the series card shows its episode's frame (the film has no thumbnails)
        assertTrue(d.until { d.app.batch.quads().count { it.layer == 5f } == 1 })
        // The row came after the first focus (on the first card below it).
        if (d.app.focusManager.focusedId?.startsWith("cw-") != true) d.key("DPAD_UP")
        assertEquals("cw-0", d.app.focusManager.focusedId)
        // The row's order comes from the app, so the test looks up the series' index and moves
        // right that many times.
        val series = d.app.continueEntries.indexOfFirst { it.itemId == "hoshi" }
        repeat(series) { d.key("DPAD_RIGHT") }
        assertEquals("cw-$series", d.app.focusManager.focusedId)
        d.key("ENTER")
        assertTrue(d.until(8000) { d.app.screen == Screen.PLAYER })
    }

    @Test
    fun rowScrollOfSourcesWhoseIdsHoldBarsComesBack() {
        val ctx = RuntimeEnvironment.getApplication()
        // The keys contain "|" and a trailing bar, so saving and loading must keep such keys
        // intact alongside the page scroll of 120.
        val rows = mapOf("src-device|builtin" to 250f, "src-smb|nas|films|" to 40f, "srv-series" to 30f)
        HomeScroll.save(ctx, HomeScroll(120f, rows))
        assertEquals(HomeScroll(120f, rows), HomeScroll.load(ctx))
    }
}
