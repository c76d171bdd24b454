/*
 * Drives the player in landscape through local and server episodes. It covers embedded and
 * side-by-side subtitles, pause, seek by tap, saved positions, the next episode starting at the
 * end, and a server stream's progress and reconnect notice. The last test builds the reading
 * engine's packs and registers an AnkiDroid provider. It then selects a word, opens the card
 * editor, widens the clip and cue span with held buttons, and checks the note and media the editor
 * adds. localShow supplies a two-episode folder series, and open waits until the player state is
 * up.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import android.media.MediaFormat
import android.view.KeyEvent
import com.ichi2.anki.api.AddContentApi
import com.ichi2.anki.api.AnkiDroidStandIn
import com.jalnonia.DictInstall
import com.jalnonia.DictPacks
import com.jalnonia.OrosApi
import com.jalnonia.ReadingLayer
import com.jalnonia.jp.builder.DictBuilder
import com.jalnonia.jp.builder.KanjidicBuilder
import com.jalnonia.local.Library
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.LibraryFs
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import standin.DictSourceFiles
import standin.Sample
import standin.StandInServer

/** The player: local and server episodes, transport, progress, auto-next; word cards and mining. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land-xhdpi")
class PlayerTest {

    /** A local series folder: E01 carries its Japanese track inside the MKV, E02 beside it. */
    private fun localShow(d: Driver, e2Srt: String): Pair<OrosApi.LibraryItem, File> {
        // Both episodes copy the same bundled MKV. Only E02 gets a Japanese .srt beside it, so
        // each episode's cues show which track source the player used.
        val show = File(Files.createTempDirectory("shows").toFile(), "Hoshi").apply { mkdirs() }
        val mkv = javaClass.getResourceAsStream("ep.mkv")!!.readBytes()
        File(show, "Hoshi S01E01.mkv").writeBytes(mkv)
        File(show, "Hoshi S01E02.mkv").writeBytes(mkv)
        File(show, "Hoshi S01E02.ja.srt").writeText(e2Srt)
        // The source's root is the folder holding the series folder, so "Hoshi" is scanned as one
        // series.
        Library.addSource(LibraryDb.Source("t1", LibraryDb.Kind.SERIES, LibraryFs.FOLDER_TYPE, "", "", show.parent, null, null, "Shows"))
        assertTrue(d.until(10_000) { Library.items().any { it.type == "series" } })
        return Library.items().first { it.type == "series" } to show
    }

    private fun Driver.player() = app.state as PlayerState
    private fun Driver.open(item: OrosApi.LibraryItem, ep: OrosApi.Episode) {
        app.navigate(App.Nav.Player(item, ep))
        assertTrue(until { app.state is PlayerState })
    }
    private fun Driver.shows(text: String, ms: Long = 5000) =
        assertTrue(lines().toString(), until(ms) { lines().any { it.contains(text) } })

    @Test
    fun localEpisodeShowsItsCuesPausesSeeksResumesAndGoesOnToTheNext() {
        val d = Driver()
        d.run(200)
        // E02's side-by-side track has one cue, from 0.2 to 1.5 s.
        val (item, _) = localShow(d, "1\n00:00:00,200 --> 00:00:01,500\n肉を食べる。\n")
        d.open(item, Library.season(item.id, 1).episodes.first { it.episode == 1 })
        // the embedded track, at its cue's time
        d.shows("今日はいい天気ですね。")
        val p = d.player()
        // By the time the embedded cue shows, playback is between 0.5 and 2 s.
        assertTrue(p.positionMs in 500..2000)
        assertEquals("今日はいい天気ですね。", p.currentCue?.text)

        d.key("MEDIA_PLAY_PAUSE")
        val at = p.positionMs
        d.run(500)
        assertFalse(p.playing)
        // Over 500 ms while paused, the position moves less than 100 ms.
        assertTrue(p.positionMs - at < 100)
        // a tap three quarters along the seek bar lands in the second cue
        val (sx, sy) = d.centre("seek")
        val bar = d.app.lastRc!!.focusables.first { it.id == "seek" }
        // The tap lands at 65% of the seek bar's width and must put the position in 2.2..3 s,
        // inside the second embedded cue.
        d.tap(bar.x + bar.w * 0.65f, sy)
        d.shows("星がきれいに見えます。")
        assertTrue(p.positionMs in 2200..3000)

        // leaving saves the position; the episode opens there again
        val saved = p.positionMs
        d.key("BACK")
        // (the saves at the start and on pausing come first: wait for the one made on leaving)
        fun kept() = Library.season(item.id, 1).episodes.first { it.episode == 1 }.watchProgressMs
        // Earlier saves also exist, so the wait ends only when the stored progress is within 300
        // ms of the position at leaving.
        assertTrue("${kept()} for $saved", d.until { kotlin.math.abs(kept() - saved) <= 300 })
        d.open(item, Library.season(item.id, 1).episodes.first { it.episode == 1 })
        // The reopened episode starts no more than 300 ms before the saved position.
        assertTrue(d.until { d.player().positionMs >= saved - 300 })
        assertEquals(d.player().page.episode.episode, 1)

        // at the end, the next episode starts with its own subtitles
        // (the next episode loads in a PlayerLoadingState first)
        assertTrue(d.until(20_000) { (d.app.state as? PlayerState)?.page?.episode?.episode == 2 })
        d.shows("肉を食べる。")
    }

    @Test
    fun serverEpisodeStreamsWithItsCuesAndSavesItsPositionOnTheServer() {
        val data = Sample.write(Files.createTempDirectory("standin").toFile())
        // a video file in place of the generated tone (raw PCM is played out at once by the test's
        // AudioTrack)
        File(data, "library/hoshi").listFiles()!!.filter { it.extension == "wav" }.forEach {
            javaClass.getResourceAsStream("ep.mkv")!!.copyTo(File(it.parentFile, it.nameWithoutExtension + ".mkv").outputStream())
            it.delete()
        }
        val srv = StandInServer(data).start()
        // The finally block stops the server even when an assertion fails partway.
        try {
            val d = Driver()
            d.run(200)
            d.app.connectServer(srv.url, Sample.USER, Sample.PASSWORD)
            val api = d.app.api!!
            val item = api.fetchLibrary().first { it.id == "hoshi" }
            val ep = api.fetchSeason("hoshi", 1)!!.episodes.first { it.episode == 1 }
            d.open(item, ep)
            assertEquals(PlayerState.Source.SERVER, d.player().page.source)
            d.shows("今日はいい天気ですね。")
            d.key("MEDIA_PLAY_PAUSE")
            // Records the position right after pausing; the server's saved position is later
            // compared against it within 100 ms.
            val at = d.player().positionMs
            // the settings panel lists the subtitle tracks
            d.key("MENU")
            d.shows("日本語 1")
            d.key("BACK")
            // The first BACK closes the settings panel and the second leaves the player, which
            // triggers the save.
            d.key("BACK")
            // Server progress is keyed by the episode's hash, with the position in positionMs.
            fun kept() = srv.state(Sample.USER, "progress").optJSONObject(ep.hash)?.optLong("positionMs")
            assertTrue("${kept()} for $at", d.until { kept()?.let { kotlin.math.abs(it - at) <= 100 } == true })

            // with the server gone the stream is retried, and says so
            srv.stop()
            d.open(item, ep)
            // With the server stopped, reopening the episode shows the retry notice with its first
            // attempt count.
            d.shows("Reconnecting… (1)")
        } finally { srv.stop() }
    }

    @Test
    fun aSelectedWordPausesOnItsCardAndMineMakesACardFromAWidenedSpan() {
        // the reading engine's packs, built from small sources; AnkiDroid there and allowed
        val ctx = RuntimeEnvironment.getApplication()
        // Initializes the packs' location before building the dictionary, the kanji pack and a
        // small readings table into it.
        DictInstall.init(ctx); DictPacks.init(ctx); ReadingLayer.init(ctx)
        val src = DictSourceFiles.write(File(ctx.cacheDir, "dict-src"))
        DictBuilder(src) { _, _ -> }.build(File(DictInstall.packsDir(), DictInstall.DICT))
        KanjidicBuilder.build(src, File(DictInstall.packsDir(), DictInstall.KANJI))
        File(DictInstall.packsDir(), DictInstall.READINGS).writeText("""{"食":["しょく","た"],"肉":["にく"]}""")
        // Registers the AnkiDroid content provider and grants the permission to add notes, so
        // mining can write a note.
        val anki = Robolectric.setupContentProvider(AnkiDroidStandIn::class.java, AnkiDroidStandIn.AUTHORITY)
        shadowOf(ctx).grantPermissions(AddContentApi.PERMISSION)

        val d = Driver()
        d.run(200)
        val (item, show) = localShow(d, "1\n00:00:00,200 --> 00:00:01,800\n肉を食べる。\n\n" +
            "2\n00:00:02,000 --> 00:00:03,000\nアニメを見る。\n")
        // what the device's media framework reads from the file: an audio track and a frame
        val video = File(show, "Hoshi S01E02.mkv").path
        // Gives the extractor an 8 kHz mono AAC track with 400 bytes of data, and the retriever a
        // 64×36 frame at 1,000,000 µs (1 s), for the clip and screenshot.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1), ByteArray(400) { it.toByte() })
        ShadowMediaMetadataRetriever.addFrame(video, 1_000_000L, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888))
        d.open(item, Library.season(item.id, 1).episodes.first { it.episode == 2 })
        // The word tokens of the current cue become focusables w0, w1, …, and waiting for w2 waits
        // until the cue is split into words.
        assertTrue(d.until { "w2" in d.focusables() })

        d.pressId("w2")
        val p = d.player()
        assertEquals(PlayerState.Mode.WORD, p.mode)
        assertFalse(p.playing)
        d.shows("to eat")

        d.key("BUTTON_X")
        assertEquals(PlayerState.Mode.CARD, p.mode)
        d.shows("肉を食べる。")
        // Holds a button down while pressing a D-pad key several times, then releases it. The 64
        // ms run lets the app see the hold before the first key.
        fun held(button: Int, key: String, times: Int) {
            d.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, button))
            d.run(64)
            repeat(times) { d.key(key) }
            d.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, button))
        }
        // L1 + left pulls the start back past the video's start, R1 + left pulls the end in: the
        // clip keeps its 300 ms from where it really starts, so the start handle still drags
        held(KeyEvent.KEYCODE_BUTTON_L1, "DPAD_LEFT", 5)
        held(KeyEvent.KEYCODE_BUTTON_R1, "DPAD_LEFT", 12)
        val ed = p.cardEditor!!
        assertTrue("${ed.startMs}..${ed.endMs}", ed.startMs == 0L && ed.endMs >= 300)
        val strip = ed.stripRect
        // stripRect is read as x, y, width and height. The drag goes from just inside the strip's
        // left edge to one eighth of its width, at mid-height.
        d.drag(strip[0] + 2f, strip[1] + strip[3] / 2, strip[0] + strip[2] / 8, strip[1] + strip[3] / 2)
        // R2 held + D-pad right takes in the next cue
        held(KeyEvent.KEYCODE_BUTTON_R2, "DPAD_RIGHT", 1)
        // With R2 held, one right press adds the next cue, so the card spans two cues.
        assertEquals(2, p.cardEditor!!.cueCount)
        d.shows("アニメを見る。")

        d.pressId("ce_create")
        assertTrue(d.until(10_000) { anki.notes.isNotEmpty() })
        val f = anki.notes.values.single().fields
        assertEquals("食べる", f[0])
        assertEquals("to eat", f[1])
        // The note's fields carry the dictionary form, the gloss, both cue sentences joined by a
        // space, a reading containing た, an image tag and a sound tag.
        assertEquals("肉を食べる。 アニメを見る。", f[3])
        assertTrue(f[5], f[5].contains("た"))
        val shot = Regex("<img src=\"(.+)\" ?/?>").find(f[7])!!.groupValues[1]
        val clip = Regex("\\[sound:(.+)]").find(f[8])!!.groupValues[1]
        // The image and sound names in the fields must match non-empty files stored through the
        // provider.
        assertTrue(anki.media.getValue(shot).isNotEmpty())
        assertTrue(anki.media.getValue(clip).isNotEmpty())
        // Once the note is made, the player leaves card mode.
        assertTrue(d.until { p.mode != PlayerState.Mode.CARD })
    }
}
