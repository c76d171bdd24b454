/*
 * Exercises the settings screen through a Driver. The screen is opened from the home screen's
 * focusable settings; focus then moves row by row with DPAD_DOWN, and ENTER steps a row's value.
 * Assertions read the drawn lines, the app's state (einkMode, Lang.current, focus and scroll) and,
 * in the first test, the settings a StandInServer stored for the signed-in user. Lang.current is
 * global, so it is set back to English after each test.
 */
package com.jalnonia.v2

import com.jalnonia.Config
import com.jalnonia.Lang
import com.jalnonia.OrosApi
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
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
class SettingsTest {
    @After fun english() { Lang.current = "en" }

    private fun settings(): Driver {
        val d = Driver()
        d.run(200)
        // The centre of the focusable settings on the home screen.
        val (x, y) = d.centre("settings")
        d.tap(x, y)
        assertEquals(Screen.SETTINGS, d.app.screen)
        d.run(100)
        return d
    }

    /** Moves focus down to row [id]. */
    private fun Driver.focus(id: String) {
        // At most 40 presses, and none once the row has focus; the assertion fails if the row was
        // not reached in that many.
        repeat(40) { if (app.focusManager.focusedId != id) key("DPAD_DOWN") }
        assertEquals(id, app.focusManager.focusedId)
    }

    private fun Driver.select(id: String) { focus(id); key("ENTER") }

    /**
     * Lines joined as drawn, with spaces kept.
     */
    private fun Driver.text() = lines().joinToString("\n")

    @Test
    fun rowsChangeWhatTheyShowKeepItAfterARestartAndReachTheServer() {
        val srv = StandInServer(Sample.write(Files.createTempDirectory("standin").toFile())).start()
        try {
            val ctx = RuntimeEnvironment.getApplication()
            Config.setServerUrl(ctx, srv.url)
            // A token from a login against the server is stored with the user, so the app has
            // credentials for sending its settings.
            ctx.getSharedPreferences("player_prefs", 0).edit().putString("login_user", Sample.USER)
                .putString("login_token", OrosApi.login(srv.url, Sample.USER, Sample.PASSWORD).token).apply()
            val d = settings()
            assertTrue(d.text(), d.text().contains(PlayerPrefs.FONTS[0]))
            // Each ENTER steps a row once: the font from FONTS[0] to FONTS[1], the size to 28sp,
            // the card tail to +0.6s.
            d.select("font")
            assertTrue(d.text(), d.text().contains(PlayerPrefs.FONTS[1]))
            d.select("font_size")
            assertTrue(d.text(), d.text().contains("28sp"))
            d.select("card_tail")
            assertTrue(d.text(), d.text().contains("+0.6s"))
            d.select("eink_mode")
            assertTrue(d.app.einkMode)
            // E-ink mode shows at once in the drawn background: bgR of the last frame is 1.
            assertEquals(1f, d.app.lastRc!!.bgR)
            d.select("language")
            assertTrue(d.text(), d.text().contains("Réglages") && d.text().contains("Français"))

            // Lang is reset before a new Driver, so French can only come back from the saved
            // settings, not from the global.
            Lang.current = "en"
            val again = settings()
            assertEquals("fr", Lang.current)
            assertTrue(again.app.einkMode)
            val t = again.text()
            assertTrue(t, t.contains(PlayerPrefs.FONTS[1]) && t.contains("28sp") && t.contains("+0.6s"))
            // Polls the server's stored settings for the user until they hold eink_mode, language
            // fr and sub_font_size 28.
            assertTrue(d.until {
                val s = srv.state(Sample.USER, "settings")
                s.optBoolean("eink_mode") && s.optString("language") == "fr" && s.optInt("sub_font_size") == 28
            })
        } finally { srv.stop() }
    }

    @Test
    fun languageRowCyclesEveryStringThroughFrenchAndJapanese() {
        val d = settings()
        d.focus("language")
        // Lets the screen settle before the English lines are kept as the baseline.
        d.run(500)
        val en = d.lines()
        d.key("ENTER")
        val fr = d.lines()
        assertTrue(fr.toString(), fr.any { it.contains("Réglages") } && fr.any { it.contains("SOUS-TITRES") })
        d.key("ENTER")
        assertTrue(d.text(), d.text().contains("設定") && d.text().contains("字幕"))
        // Three presses cycle en → fr → ja → en, and every line must be as it was at the start.
        d.key("ENTER")
        assertEquals(en, d.lines())
    }

    @Test
    fun rowsSpanTheScreenAgainAfterItTurns() {
        val d = settings()
        d.activity.renderer.onSurfaceChanged(null, d.h, d.w)
        d.run(100)
        // the row's right margin matches its left one on the wider screen
        val row = d.app.lastRc!!.focusables.first { it.id == "font" }
        // The right margin, d.h − (x + w), equals the left one, x, within 2: with a new width of
        // 1600 and x = 32, x + w must be 1568.
        assertEquals(d.h - row.x, row.x + row.w, 2f)
    }

    @Test
    fun creditsListScrollsWithFocus() {
        val d = settings()
        d.select("credits")
        assertEquals(Screen.CREDITS, d.app.screen)
        d.run(100)
        assertTrue(d.text(), d.text().contains("Credits") && d.text().contains("AndroidX Media3"))
        // Credit rows are the focusables whose ids start with credit_; more than ten are expected.
        val rows = d.focusables().filter { it.startsWith("credit_") }
        assertTrue(rows.size > 10)
        assertEquals(rows.first(), d.app.focusManager.focusedId)
        // Focus starts on the first row, and size − 1 presses land on the last; the list must have
        // scrolled (scrollY > 0), bringing KANJIDIC2 into the drawn text.
        repeat(rows.size - 1) { d.key("DPAD_DOWN") }
        d.run(500)
        assertEquals(rows.last(), d.app.focusManager.focusedId)
        assertTrue(d.app.scrollY > 0f)
        assertTrue(d.text(), d.text().contains("KANJIDIC2"))
        d.key("BACK")
        assertEquals(Screen.SETTINGS, d.app.screen)
    }
}
