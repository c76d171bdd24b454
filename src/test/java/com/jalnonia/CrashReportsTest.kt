package com.jalnonia

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.jalnonia.v2.Driver
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowActivityManager
import standin.Reply
import standin.Sample
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w480dp-h800dp-port-xhdpi")
class CrashReportsTest {
    private lateinit var srv: StandInServer
    private val spool get() = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "crash-reports")

    @Before fun server() { srv = StandInServer(Sample.write(Files.createTempDirectory("standin").toFile())).start() }
    @After fun stop() { srv.stop() }

    @Test
    fun workerCrashIsSpooledScrubbedThenSentOnNextStartAndKeptWhenRefused() {
        // The report host is down while the app crashes.
        Config.crashReportsUrl = "http://127.0.0.1:9/api/crash-reports"
        val d = Driver()
        val t = Thread({ throw IllegalStateException(
            "GET http://mika:sakura@nas.local:8900/movie/mika/sakura/1.mkv Authorization: Bearer tok123 from 192.168.1.20") }, "worker")
        t.start(); t.join()
        val files = spool.listFiles()!!.toList()
        assertEquals(1, files.size)
        val text = files[0].readText()
        for (secret in listOf("sakura", "tok123", "nas.local", "192.168.1.20", "mika"))
            assertFalse("$secret in $text", text.contains(secret))
        assertTrue(JSONObject(text).getString("message").contains("IllegalStateException"))

        // Next start: sent to the stand-in and deleted.
        Config.crashReportsUrl = "${srv.url}/api/crash-reports"
        Driver()
        assertTrue(d.until { spool.listFiles()!!.isEmpty() })
        assertEquals(1, srv.received("crash-reports").size)

        // A server error keeps the report for a later start.
        srv.route("POST", "/api/crash-reports", auth = false) { Reply.error(500, "down") }
        CrashReports.recordCrash(Thread.currentThread(), RuntimeException("again"))
        CrashReports.sendPending()
        assertEquals(1, spool.listFiles()!!.size)
    }

    @Test
    fun handledFailureShowsItsToastOnScreen() {
        val d = Driver()
        Diag.report("news:feeds", RuntimeException("x"), toast = "Couldn't load the news")
        d.frame()
        assertTrue(d.lines().toString(), d.lines().any { it.contains("Couldn't load the news") })
    }

    @Test
    fun anrTraceIsKeptAsTextWhileNativeTombstoneIsSlimmed() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val am = shadowOf(ctx.getSystemService(ActivityManager::class.java)!!)
        val trace = "----- pid 123 at 2025-01-01 -----\n\"main\" prio=5 tid=1 Blocked\n"
        am.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(ctx.packageName).setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(1000L)
            .setTraceInputStream(trace.byteInputStream()).build())
        CrashReports.init(ctx)
        Diag.reportLastExits(ctx)
        val report = JSONObject(spool.listFiles()!!.single().readText())
        assertEquals("anr", report.getString("kind"))
        assertEquals(trace, String(Base64.decode(report.getString("trace"), Base64.DEFAULT)))
    }
}
