/*
 * Drives the app from Home into series and film pages against a local StandInServer, plus one
 * local folder source. It checks a server series' seasons and episodes, its cut thumbnails, the
 * remembered season and a row's progress after partial play. It checks a local series grouped by
 * season with its folder dictionary. It checks a film's backdrop crop, its cover surviving a GL
 * re-init, and Play turning into Resume at the stopped position. Each server test signs in with
 * the API token and waits for Home's library before pressing anything.
 */
package com.jalnonia.v2

import com.jalnonia.Config
import com.jalnonia.OrosApi
import com.jalnonia.local.Library
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.LibraryFs
import com.jalnonia.local.press
import com.jalnonia.local.sees
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config as RoboConfig
import standin.Images
import standin.Sample
import standin.StandInServer

/** Series and film pages, opened from Home: seasons and episodes, Play and Resume. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w480dp-h800dp-port-xhdpi")
class PagesTest {
    private val srv = StandInServer(Sample.write(Files.createTempDirectory("standin").toFile())).start()
    private val api = OrosApi.login(srv.url, Sample.USER, Sample.PASSWORD)

    @After fun stop() = srv.stop()

    /** Starts the app with the session a sign-in keeps, once Home shows the library. */
    private fun signedIn() = Driver.signedIn(srv.url, Sample.USER, api.token)
        .also { it.homeLoaded() }

    @Test
    fun aServerSeriesShowsASeasonsEpisodesRemembersTheChosenSeasonAndARowPlaysIt() {
        val d = signedIn()
        // The first card of the first row opens "Star Journey", whose first season lists Nights 1
        // to 3.
        d.press("f0-0")
        d.sees("Star Journey")
        assertEquals(Screen.SERIES, d.app.screen)
        d.sees("01 Night 1"); d.sees("03 Night 3")
        // each row's thumbnail is cut from the season's atlas page
        assertTrue(d.app.coverCache.resident("thumb_hoshi_1_2"))
        d.press("season_2")
        d.sees("01 Night 4")
        assertFalse(d.lines().any { "Night 1" in it })
        // the chosen season is where the series opens again
        d.key("BACK")
        assertEquals(Screen.HOME, d.app.screen)
        // Reopening the series shows season 2 (Night 5 as its episode 02) rather than season 1.
        d.press("f0-0")
        d.sees("02 Night 5")
        d.press("ep_2")
        assertTrue(d.until { d.app.state is PlayerState })
        val p = d.app.state as PlayerState
        // Row ep_2 of the chosen season plays season 2, episode 2.
        assertEquals(2 to 2, p.page.episode.let { it.season to it.episode })
        // played part-way, then back: the row shows how far
        assertTrue(d.until(10_000) { p.positionMs > 3_000 })
        d.key("BACK")
        // The row shows whole percent, 100 × position / duration with integer division; for
        // example, 3,500 of 10,000 ms shows 35%.
        d.sees("${100 * p.positionMs / p.durationMs}%")
    }

    @Test
    fun aLocalSeriesListsEachSeasonWithItsEpisodes() {
        val root = Files.createTempDirectory("shows").toFile()
        // Lays out two seasons in Season folders with SxxEyy names; the files only need to exist,
        // so each holds one character.
        for (p in listOf("Kaze/Season 1/Kaze.S01E01.mkv", "Kaze/Season 1/Kaze.S01E02.mkv", "Kaze/Season 2/Kaze.S02E01.mkv"))
            File(root, p).apply { parentFile!!.mkdirs(); writeText("x") }
        // the series folder's own dictionary
        File(root, "Kaze/oros-dict.json").writeText("""[{"term":"風","reading":"かぜ","meaning":"wind"}]""")
        val d = Driver()
        // Registers the temp root as a folder source of series; scanning runs in the background,
        // hence the wait for a series item.
        Library.addSource(LibraryDb.Source("t1", LibraryDb.Kind.SERIES, LibraryFs.FOLDER_TYPE, "", "", root.path, null, null, "Shows"))
        assertTrue(d.until(10_000) { Library.items().any { it.type == "series" } })
        d.app.openItem(Library.items().first { it.type == "series" })
        assertTrue(d.app.state is LocalSeriesState)
        d.sees("3 episodes · 2 seasons · local · dictionary: 1 terms")
        val text = { d.lines().joinToString("\n") }
        // Seasons must come in order, each followed by its own episodes numbered 01, 02.
        assertTrue(d.until { Regex("Season 1\n01 .*\n02 .*\nSeason 2\n01 ").containsMatchIn(text()) })
        assertEquals(3, d.focusables().count { it.startsWith("ep_") })
    }

    @Test
    fun aFilmOpensWithPlayAndBackFromThePlayerOffersResumeWhereItStopped() {
        // a banner larger than the cover texture (2048 px) both ways
        File(srv.dataDir, "library/umi/banner.jpg").writeBytes(Images.placeholder(4096, 2304, 0x14213d, 0xfca311))
        val d = signedIn()
        d.press("f1-0")
        d.sees("Afternoon by the Sea")
        d.sees("▶ Play")
        val page = d.app.state as MovieDisplayState
        // it is scaled down whole, so the backdrop crops it at its own 16:9
        val bg = d.app.batch.quads().first { it.layer == -2f && it.w == d.w.toFloat() }
        // Scaled whole to 2048×1152, the image covers 1152/2048 = 2304/4096 = 0.5625 of the
        // texture's height, and the full-width backdrop samples all of that.
        assertEquals(2304f / 4096f, bg.v1 - bg.v0, 0.01f)
        // a GL re-init runs init again: the page keeps its cover to upload it again
        d.activity.renderer.onSurfaceCreated(null, null)
        d.run(64)
        assertFalse(page.page.coverBmp!!.isRecycled)

        // part of the film watched, then back: Resume there, and the player starts there
        d.press("play")
        assertTrue(d.until { d.app.state is PlayerState })
        val p = d.app.state as PlayerState
        assertTrue(d.until(15_000) { p.positionMs > 6_000 })
        d.key("BACK")
        val at = p.positionMs
        // The Resume label shows the stopped second as two digits; for example, 6,400 ms shows
        // "0:06".
        d.sees("▶ Resume · 0:%02d".format(at / 1000))
        assertFalse(page.page.coverBmp!!.isRecycled)
        d.press("play")
        // Play from the page must make a new PlayerState, not keep the old one, and it must start
        // within 300 ms of where playback stopped.
        assertTrue(d.until { d.app.state is PlayerState && d.app.state !== p })
        assertTrue(d.until { (d.app.state as PlayerState).positionMs >= at - 300 })
    }
}
