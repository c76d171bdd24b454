package com.jalnonia.v2

import com.jalnonia.Config
import java.io.File
import java.nio.file.Files
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.Sample
import standin.StandInServer
import standin.mediaSeconds

/**
 * The start runner (README "Try it"): starts the server stand-in on loopback, then MainActivity under
 * Robolectric, and plays -Dsteps: comma-separated steps, each one or more of
 *   KEY (as KeyEvent names it without KEYCODE_: DPAD_DOWN, ENTER, BACK, MENU, MEDIA_PLAY_PAUSE...),
 *   tap X Y (or tap ID: the centre of that focusable), choose N [N...], wait MS, type TEXT (the
 *   rest of the step; several fields take its words in order), jobs (runs the jobs the app
 *   scheduled, as the system does once a network is there), grant (gives the app AnkiDroid's
 *   permission, as the user does when asked). {server} is the stand-in's address.
 * After each step it prints the screen on top, the text drawn, an open dialog and the focusables
 * ([focused]); the same goes to target/start.txt.
 */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w480dp-h800dp-port-xhdpi")
class Start {
    private val out = StringBuilder()
    private fun say(s: String) { println(s); out.append(s).append('\n') }

    @Test
    fun run() {
        val data = Sample.write(Files.createTempDirectory("standin").toFile())
        val srv = StandInServer(data).start()
        Config.crashReportsUrl = "${srv.url}/api/crash-reports"
        Config.aiReportsUrl = "${srv.url}/api/ai-reports"
        com.jalnonia.jp.builder.DictSources.mirror = "${srv.url}/dict-sources"
        com.jalnonia.local.BookInfo.wikipediaUrl = srv.url
        // AnkiDroid's stand-in: "installed", its permission given by the step "grant".
        org.robolectric.Robolectric.setupContentProvider(com.ichi2.anki.api.AnkiDroidStandIn::class.java,
            com.ichi2.anki.api.AnkiDroidStandIn.AUTHORITY)
        say("server stand-in: ${srv.url}   (user ${Sample.USER}, password ${Sample.PASSWORD})")
        try {
            val d = Driver()
            // MediaPlayer is Robolectric's shadow: it plays an address it is given (news audio) for
            // the length of what the stand-in serves there.
            ShadowMediaPlayer.setMediaInfoProvider { ds ->
                val url = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String
                val f = File.createTempFile("media", ".bin")
                OkHttpClient().newCall(Request.Builder().url(url).header("Authorization", "Bearer ${d.app.api?.token ?: ""}").build())
                    .execute().use { if (!it.isSuccessful) return@setMediaInfoProvider null; f.writeBytes(it.body!!.bytes()) }
                ShadowMediaPlayer.MediaInfo((mediaSeconds(f) * 1000).toInt(), 0)
            }
            d.run(300)
            say("== start\n" + d.report())
            val steps = (System.getProperty("steps") ?: "").replace("{server}", srv.url)
            for (step in steps.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                val t = step.split(Regex("\\s+"))
                var i = 0
                while (i < t.size) {
                    when (t[i]) {
                        "type" -> { d.type(t.drop(i + 1).joinToString(" ")); i = t.size }
                        "tap" -> {
                            val x = t[i + 1].toFloatOrNull()
                            if (x == null) { val (cx, cy) = d.centre(t[i + 1]); d.tap(cx, cy); i += 2 }
                            else { d.tap(x, t[i + 2].toFloat()); i += 3 }
                        }
                        "wait" -> { d.run(t[i + 1].toLong()); i += 2 }
                        "jobs" -> { d.runJobs(); i++ }
                        "grant" -> { org.robolectric.Shadows.shadowOf(d.activity.application)
                            .grantPermissions(com.ichi2.anki.api.AddContentApi.PERMISSION); i++ }
                        "choose" -> { val ns = t.drop(i + 1).map { it.toInt() }; d.choose(ns); i = t.size }
                        else -> { d.key(t[i]); i++ }
                    }
                }
                d.run(200)
                say("== $step\n" + d.report())
            }
        } finally {
            srv.stop()
            File("target").mkdirs()
            File("target/start.txt").writeText(out.toString())
        }
    }
}
