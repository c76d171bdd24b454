package com.jalnonia

import androidx.test.core.app.ApplicationProvider
import com.jalnonia.v2.Driver
import com.jalnonia.v2.Screen
import java.io.IOException
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RoboConfig
import standin.Sample
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w480dp-h800dp-port-xhdpi")
class OrosApiTest {
    private lateinit var srv: StandInServer
    private val cache get() = ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir

    @Before fun server() { srv = StandInServer(Sample.write(Files.createTempDirectory("standin").toFile())).start() }
    @After fun stop() { srv.stop() }

    @Test
    fun wrongPasswordShowsTheServersRefusal() {
        val d = Driver()
        d.signIn(srv.url, Sample.USER, "wrong")
        assertTrue(d.until { d.lines().any { it.contains("Wrong user name or password") } })
        assertNull(d.app.api)
    }

    @Test
    fun aSettingsChangeReachesTheServer() {
        val d = Driver()
        d.app.connectServer(srv.url, Sample.USER, Sample.PASSWORD)
        d.app.navigate(com.jalnonia.v2.App.Nav.Settings)
        d.run(200)
        repeat(40) { if (d.app.focusManager.focusedId != "eink_mode") d.key("DPAD_DOWN") }
        d.key("ENTER")
        assertTrue(d.until { srv.state(Sample.USER, "settings").optBoolean("eink_mode") })
        assertEquals(SettingsSync.deviceId(d.app.context), srv.state(Sample.USER, "settings").getString("device_id"))
    }

    @Test
    fun savedWatchProgressComesBackAsTheResumePointAndPeaksAreCached() {
        val api = OrosApi.login(srv.url, Sample.USER, Sample.PASSWORD, cache)
        val ep = api.fetchSeason("hoshi", 2)!!.episodes.first()
        assertTrue(api.saveWatchProgress(ep.hash, 2500, 6000))
        assertEquals(2500L, api.fetchProgress("hoshi").episodes.single { it.season == 2 && it.episode == ep.episode }.positionMs)
        assertEquals(2500L, api.fetchSeason("hoshi", 2)!!.episodes.first().watchProgressMs)
        val entry = api.fetchContinue().single()
        assertEquals("hoshi" to 2, entry.itemId to entry.season)
        assertEquals(2500f / 6000, entry.fraction(), 0.001f)

        // Loud cues and the quiet gaps between them (sample: a cue from 0.1 s to 1.7 s).
        val peaks = api.fetchPeaks(ep.hash)!!
        assertTrue(peaks.maxIn(500, 1000) > 0.3f)
        assertEquals(0f, peaks.maxIn(1800, 1950), 0f)
        assertTrue(api.peaksCacheFile(ep.hash)!!.isFile)
    }

    @Test
    fun failuresGiveNullOrFalseWhereCallersCantTakeAThrowAndTheServersMessageElsewhere() {
        val api = OrosApi.login(srv.url, Sample.USER, Sample.PASSWORD, cache)
        val stale = OrosApi(srv.url, "expired", cache)
        try { stale.fetchLibrary(); fail() } catch (e: OrosApi.HttpError) { assertEquals(401, e.code); assertEquals("Sign in again", e.message) }
        srv.stop()
        assertNull(api.fetchPageHeader("hoshi", 1))
        assertNull(api.fetchNewsImage("machi", "a001"))
        assertNull(api.fetchJlptProgress())
        assertFalse(api.saveWatchProgress("x", 1, 2))
        assertFalse(api.postJlptProgress(listOf(Jlpt.Row("n5-sample", "moji-m1-q1", 1, 1))))
        assertNull(api.aiStatus())
        try { api.fetchLibrary(); fail() } catch (_: IOException) {}
    }

    @Test
    fun typedAddressesGetTheirSchemeAndLoseTheTrailingSlash() {
        assertEquals("http://192.168.1.10:8900", Config.normalize("192.168.1.10:8900/"))
        assertEquals("http://nas.lan:8900", Config.normalize("nas.lan:8900"))
        assertEquals("http://nas:8900", Config.normalize("nas:8900"))
        assertEquals("https://media.example.org", Config.normalize(" media.example.org/ "))
        assertEquals("http://127.0.0.1:1234", Config.normalize("http://127.0.0.1:1234/"))
    }
}
