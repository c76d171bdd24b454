/*
 * Drives the signed-in app through news served by a local StandInServer. It goes from Home's row
 * of sources to a source's article list, newest first, and to an article in the reader with its
 * ruby lines and photo. It then checks the reader's audio bar: play, pause, seek by tapping the
 * track, and stop on leaving. For audio, Robolectric's MediaPlayer shadow is given the served
 * clip's real length and made to fail calls in states a device refuses, so the app's player calls
 * must keep their order.
 */
package com.jalnonia.v2

import com.jalnonia.Config
import com.jalnonia.NewsAudio
import com.jalnonia.OrosApi
import java.io.File
import java.nio.file.Files
import kotlin.math.abs
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.Sample
import standin.StandInServer
import standin.mediaSeconds

/** News from the server: Home's row of sources, a source's articles, an article in the reader and
 *  its audio. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w480dp-h800dp-port-xhdpi")
class NewsTest {
    private val srv = StandInServer(Sample.write(Files.createTempDirectory("standin").toFile())).start()
    private val api = OrosApi.login(srv.url, Sample.USER, Sample.PASSWORD)

    @After fun stop() = srv.stop()

    /** Starts the app with the session a sign-in keeps (server URL and token). */
    private fun signedIn() = Driver.signedIn(srv.url, Sample.USER, api.token)


    @Test
    fun homeRowOpensASourceNewestFirstAndAnArticleWithItsRubyAndImage() {
        val d = signedIn()
        d.homeLoaded()
        // The focused card's label shows under it: one card per source.
        repeat(8) { if ("まち" !in d.lines()) d.key("DPAD_DOWN") }
        assertTrue(d.lines().toString(), "まち" in d.lines())
        d.key("DPAD_RIGHT")
        assertTrue(d.lines().toString(), "かがく" in d.lines())
        d.key("DPAD_LEFT")
        d.key("ENTER")
        assertEquals(Screen.NEWS_FEED, d.app.screen)
        assertTrue(d.until { d.lines().any { it.startsWith("まちのニュース · 2 articles") } })
        val rows = d.lines()
        // The festival article must be listed before the library article, which shows the
        // newest-first order.
        assertTrue(rows.toString(), rows.indexOf("夏祭りの花火") in 0 until rows.indexOf("駅前に新しい図書館ができました"))
        d.key("DPAD_DOWN")
        d.key("ENTER")
        assertEquals(Screen.NEWS_ARTICLE, d.app.screen)
        assertTrue(d.until(8000) { "毎日午後八時まで開いています。" in d.lines() })
        val text = d.lines()
        // Besides the title and sentences, the reader shows ruby as reading lines such as "えきまえ |
        // としょかん" and a line with the article's time and source.
        for (l in listOf("駅前に新しい図書館ができました", "駅前に新しい図書館ができました。", "図書館には子どもの本がたくさんあります。",
                "えきまえ | としょかん", "まいにち ごご", "7月9日 09:30 · まちのニュース")) assertTrue(text.toString(), l in text)
        // The article's photo (640×360) above the text, from the cover texture.
        assertTrue(d.until { d.app.batch.quads().any { it.layer == -2f && abs(it.w / it.h - 16f / 9f) < 0.02f } })
    }

    @Test
    fun audioBarPlaysPausesAndSeeksTheArticlesAudio() {
        val url = "${srv.url}/api/news/audio/machi/a001.m4a"
        // MediaPlayer is Robolectric's shadow: it plays a source for the length it is told, here
        // the length of what the stand-in serves at the address the app is to play.
        val served = OkHttpClient().newCall(Request.Builder().url(url).header("Authorization", "Bearer ${api.token}").build())
            .execute().use { assertEquals(200, it.code); it.body!!.bytes() }
        val audio = File.createTempFile("a001", ".audio").apply { writeBytes(served) }
        // Registers the clip's length in milliseconds for that URL and a 300 ms preparation delay,
        // so the player stays preparing for a moment after the first tap.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo((mediaSeconds(audio) * 1000).toInt(), 300))
        // A call in a state a device's player refuses fails there as it does on the device.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE) }
        val d = signedIn()
        d.app.navigate(App.Nav.NewsArticle("machi", "a001", "駅前に新しい図書館ができました"))
        // The bar shows the length as 0:06, which comes from the registered duration before any
        // playback.
        assertTrue(d.until(8000) { "0:00 / 0:06" in d.lines() })

        d.pressId("reader_audio")
        // A second tap while the clip is still preparing leaves it to start once prepared.
        assertEquals(NewsAudio.State.LOADING, NewsAudio.state)
        // The second tap arrives while the clip is still preparing.
        d.pressId("reader_audio")
        assertTrue(d.until { NewsAudio.state == NewsAudio.State.PLAYING })
        d.run(1500)
        // After 1.5 s of playing, the position reads 0:01.
        assertTrue(d.lines().toString(), "0:01 / 0:06" in d.lines())
        d.pressId("reader_audio")
        assertEquals(NewsAudio.State.PAUSED, NewsAudio.state)
        val at = NewsAudio.positionMs
        d.run(500)
        // While paused, the position does not advance over 500 ms.
        assertEquals(at, NewsAudio.positionMs)

        // The track's 30 zones: the 16th seeks to its middle, 15.5/30 of 6 s.
        val play = d.app.lastRc!!.focusables.first { it.id == "reader_audio" }
        // The track spans the width left after the margin on both sides (play.x each), the play
        // button's width and a 14 dp gap.
        val trackW = d.w - play.x * 2 - play.w - 14f * d.app.density
        // Tapping 15.5/30 along the track hits the 16th zone's middle. That gives 15.5 / 30 ×
        // 6,000 ms = 3,100 ms.
        d.tap(play.x + play.w + trackW * 15.5f / 30f, play.cy)
        assertEquals(3100, NewsAudio.positionMs)
        assertTrue(d.lines().toString(), "0:03 / 0:06" in d.lines())
        // Playing again goes on from there.
        d.pressId("reader_audio")
        d.run(500)
        assertEquals(NewsAudio.State.PLAYING, NewsAudio.state)
        // Half a second of play from 3,100 ms should give about 3,600 ms; the window 3,300..4,000
        // allows for timing slack.
        assertTrue("${NewsAudio.positionMs}", NewsAudio.positionMs in 3300..4000)
        d.key("BACK")
        // Leaving the reader stops the audio and returns it to IDLE.
        assertEquals(NewsAudio.State.IDLE, NewsAudio.state)
    }
}
