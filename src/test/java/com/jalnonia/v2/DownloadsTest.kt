/*
 * Robolectric tests of offline episode copies. The data directory swaps each generated wav in the
 * hoshi library for the ep.mkv resource, and the fields then log in through OrosApi once to fetch
 * the item and its season-1 episodes. Each episode's hash names its folder under the offline
 * directory and is the key passed to Offline. The first test downloads from the player's settings
 * panel, resuming a partial file, then lists the copies and deletes one in Settings. The second
 * plays a finished copy with the server stopped, then checks that the saved position reaches the
 * server after it starts again on the same port.
 */
package com.jalnonia.v2

import com.jalnonia.Config
import com.jalnonia.Offline
import com.jalnonia.OrosApi
import com.jalnonia.local.press
import com.jalnonia.local.sees
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config as RoboConfig
import standin.Reply
import standin.Sample
import standin.StandInServer
import standin.episodeByHash

/** Offline copies of server episodes: queued in the player, listed, played and deleted in
 *  Downloads, watched while the server is away. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w480dp-h800dp-port-xhdpi")
class DownloadsTest {
    private val data = Sample.write(Files.createTempDirectory("standin").toFile()).also { data ->
        // a video file in place of each generated tone (as in PlayerTest)
        File(data, "library/hoshi").listFiles()!!.filter { it.extension == "wav" }.forEach {
            // Each video keeps the tone's base name, with .mkv in place of .wav.
            javaClass.getResourceAsStream("ep.mkv")!!.copyTo(File(it.parentFile, it.nameWithoutExtension + ".mkv").outputStream())
            it.delete()
        }
    }
    private val srv = StandInServer(data).start()
    /**
     * The fields run in order, so the server is already running when this login is made.
     */
    private val api = OrosApi.login(srv.url, Sample.USER, Sample.PASSWORD)
    private val item = api.fetchLibrary().first { it.id == "hoshi" }
    private val season1 = api.fetchSeason("hoshi", 1)!!.episodes
    private val e1 = season1.first { it.episode == 1 }
    /**
     * Getters, so each use reads the current application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The episode folders the tests read and write, under the external files directory, or under
     * filesDir when that is null.
     */
    private val offline get() = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "offline")

    @After fun stop() = srv.stop()

    /**
     * Starts the app with this session and lets startup settle.
     */
    private fun signedIn() = Driver.signedIn(srv.url, Sample.USER, api.token).also { it.run(200) }

    /** The player's settings row labelled [label] (the panel draws its rows in order). */
    private fun Driver.row(label: String): String {
        // The rows drawn after the "Settings" line; the index of the first row starting with the
        // label and " |" gives the id, so a label on the third row returns set_2.
        val rows = lines().dropWhile { it != "Settings" }.drop(1)
        return "set_" + rows.indexOfFirst { it.startsWith("$label |") }.also { assertTrue(report(), it >= 0) }
    }

    @Test
    fun anEpisodeAndItsSeasonQueuedInThePlayerDownloadAPartResumesAndDownloadsListsAndDeletesThem() {
        // what okhttp asks of /api/play (the player's own requests left out)
        val ranges = CopyOnWriteArrayList<String>()
        // Records the Range header only for requests whose user-agent starts with okhttp, which
        // separates download requests from the player's streaming.
        srv.route("GET", "/api/play/([0-9a-f]+)") { c ->
            if (c.header("user-agent")?.startsWith("okhttp") == true) ranges.add(c.header("range") ?: "")
            Reply.file(srv.episodeByHash(c.groups[0])?.file)
        }
        // a download of E1 that stopped part-way
        val video = srv.episodeByHash(e1.hash)!!.file.readBytes()
        // The first 2000 bytes in video.bin.part stand for a download that stopped part-way.
        File(offline, "${e1.hash}/video.bin.part").apply { parentFile!!.mkdirs(); writeBytes(video.copyOf(2000)) }

        val d = signedIn()
        d.app.navigate(App.Nav.Player(item, e1))
        assertTrue(d.until { (d.app.state as? PlayerState)?.playing == true })
        d.key("MEDIA_PLAY_PAUSE")
        d.key("MENU")
        d.sees("Download | Start")
        d.press(d.row("Download"))
        assertTrue(d.until(10_000) { Offline.state(e1.hash) == "done" })
        // Exactly one download request so far, resuming at byte 2000, the length of the .part
        // file.
        assertEquals(listOf("bytes=2000-"), ranges)
        // The resumed file must equal the served video byte for byte.
        assertArrayEquals(video, File(offline, "${e1.hash}/video.bin").readBytes())
        for (f in listOf("sub_ja_0.srt", "sub_en_0.srt", "peaks.pk", "meta.json")) assertTrue(f, File(offline, "${e1.hash}/$f").isFile)
        // the panel opened again shows the episode kept
        d.key("BACK"); d.key("MENU")
        d.sees("Download | Delete")
        // E1 is already done; the season row queues the rest of season 1.
        d.press(d.row("Download season 1"))
        assertTrue(d.until(15_000) { season1.all { Offline.state(it.hash) == "done" } })

        // Settings → downloaded episodes
        d.key("BACK"); d.key("BACK")
        d.press("settings")
        d.press("downloaded_episodes")
        for (e in 1..3) d.sees("Star Journey S1E$e")
        // Sizes are shown in GB to one decimal, so these small files read 0.0.
        d.sees("0.0 GB")
        val e2 = season1.first { it.episode == 2 }
        // The dlx_ id deletes a copy, while dl_ (used in the next test) plays it.
        d.press("dlx_${e2.hash}")
        assertFalse(d.lines().any { "S1E2" in it })
        assertEquals("none", Offline.state(e2.hash))
        assertFalse(File(offline, e2.hash).exists())
    }

    @Test
    fun aDownloadPlaysFromItsFileWithItsSubtitlesWhileTheServerIsAwayAndItsPositionReachesTheServerLater() {
        val d = signedIn()
        Offline.enqueue(item, e1)
        assertTrue(d.until(10_000) { Offline.state(e1.hash) == "done" })
        // The port is kept so that the server can come back at the same URL the app stored.
        val port = srv.url.substringAfterLast(':').toInt()
        srv.stop()

        d.press("settings")
        d.press("downloaded_episodes")
        d.press("dl_${e1.hash}")
        assertTrue(d.until { d.app.state is PlayerState })
        val p = d.app.state as PlayerState
        // The page reads from the local file, since the server is down.
        assertEquals(PlayerState.Source.OFFLINE, p.page.source)
        d.sees("今日はいい天気ですね。")
        d.key("MEDIA_PLAY_PAUSE")
        d.key("BACK")
        // the position it left at (the saves at the start and on pausing come first)
        val at = p.positionMs
        // Waits until the locally saved position is nonzero and equals the player's last position.
        assertTrue("${Offline.localWatchPos(e1.hash)} for $at", d.until { at > 0 && Offline.localWatchPos(e1.hash) == at })

        // the server back at its address; the app started again
        srv.start(port)
        // A new Driver is a fresh app start, and on that start the kept position is sent.
        val d2 = Driver()
        assertTrue(d2.until(8000) { srv.state(Sample.USER, "progress").has(e1.hash) })
        // The server must hold exactly the position that was saved locally.
        assertEquals(at, srv.state(Sample.USER, "progress").getJSONObject(e1.hash).getLong("positionMs"))
    }
}
