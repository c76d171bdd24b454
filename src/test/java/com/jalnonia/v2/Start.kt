package com.jalnonia.v2

import com.jalnonia.Config
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RoboConfig
import standin.Sample
import standin.StandInServer

/**
 * The start runner (README "Try it"): starts the server stand-in on loopback, then MainActivity under
 * Robolectric, and plays -Dsteps: comma-separated steps, each one or more of
 *   KEY (as KeyEvent names it without KEYCODE_: DPAD_DOWN, ENTER, BACK, MENU, MEDIA_PLAY_PAUSE...),
 *   tap X Y (or tap ID: the centre of that focusable), choose N [N...], wait MS, type TEXT (the
 *   rest of the step; several fields take its words in order), jobs (runs the jobs the app
 *   scheduled, as the system does once a network is there). {server} is the stand-in's address.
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
        say("server stand-in: ${srv.url}   (user ${Sample.USER}, password ${Sample.PASSWORD})")
        try {
            val d = Driver()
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
