/*
 * Drives the signed-in app through the JLPT mock exam "n5-sample" against a local StandInServer.
 * It checks the marks and explanations shown for answers and the answers' sync to the server and
 * back after the app's data is cleared. It also covers a timed block's hidden marks, sealing,
 * retake and expiry; the map keeping its place in the texture; and answers queued while the server
 * is down. Server-side state is read with srv.state under the keys "jlpt-progress" and
 * "jlpt-attempts"; local state is read through JlptSync.
 */
package com.jalnonia.v2

import com.jalnonia.Config
import com.jalnonia.JlptSync
import com.jalnonia.OrosApi
import com.jalnonia.QuadBatch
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

/** JLPT mock exams: Home's row, the exam list, answering, timed blocks and the answers' sync. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w480dp-h800dp-port-xhdpi")
class JlptTest {
    private val srv = StandInServer(Sample.write(Files.createTempDirectory("standin").toFile())).start()
    private val api = OrosApi.login(srv.url, Sample.USER, Sample.PASSWORD)
    private val exam = "n5-sample"

    @After fun stop() = srv.stop()

    /** Starts the app with the session a sign-in keeps (server URL and token). */
    private fun signedIn() = Driver.signedIn(srv.url, Sample.USER, api.token)

    private fun Driver.shows(line: String) = until { line in lines() }
    /**
     * Reads the server's stored answer object for one question of this exam, or null while the
     * server holds none; its "a" field is the chosen option.
     */
    private fun kept(qkey: String) = srv.state(Sample.USER, "jlpt-progress").optJSONObject(exam)?.optJSONObject(qkey)

    /** What clearing the app's data does: its preferences and files are gone, and so is the
     *  process that held them. */
    private fun clearAppData() {
        // Clears the server URL, the named preference files and the files folder, then signs in
        // again from scratch, so only the server can bring the answers back.
        val ctx = RuntimeEnvironment.getApplication()
        Config.setServerUrl(ctx, "")
        for (name in listOf("player_prefs", "device", "diag", "dict_packs")) ctx.getSharedPreferences(name, 0).edit().clear().commit()
        ctx.filesDir.deleteRecursively()
    }

    @Test
    fun answersShowRightWrongExplanationsAndScoreAndComeBackFromTheServerAfterClearingData() {
        val d = signedIn()
        d.homeLoaded()
        // Presses down until Home shows the exam's card, at most eight times.
        repeat(8) { if ("N5 練習テスト" !in d.lines()) d.key("DPAD_DOWN") }
        d.key("ENTER")
        assertEquals(Screen.JLPT_EXAM, d.app.screen)
        assertTrue(d.until { "c_moji-m1-q1_1" in d.focusables() })
        d.pressId("c_moji-m1-q1_1")
        d.pressId("c_moji-m1-q2_1")
        // Both questions are answered with option 1. The first is right; the second is wrong, and
        // its correct option 3 is marked too, giving 2 answered and 1 correct.
        for (l in listOf("○ 1 やま", "× 1 さけ", "○ 3 みず", "もじ・ごい · 2 / 2 answered · 1 correct")) assertTrue(d.lines().toString(), l in d.lines())
        d.pressId("expl_moji-m1-q2")
        assertTrue(d.lines().toString(), "1. 水 is read みず (water)." in d.lines())
        // Waits for the sync: both answers must reach the server as option 1 before the local data
        // is wiped.
        assertTrue(d.until { kept("moji-m1-q1")?.optInt("a") == 1 && kept("moji-m1-q2")?.optInt("a") == 1 })

        clearAppData()
        val again = Driver()
        // A new Driver signs in with the password, which stands in for a fresh install.
        again.signIn(srv.url, Sample.USER, Sample.PASSWORD)
        assertTrue(again.until { again.app.api != null })
        again.app.resetToHome()
        assertTrue(again.until { "jlpt" in again.focusables() })
        again.pressId("jlpt")
        assertEquals(Screen.JLPT, again.app.screen)
        // Only the server-kept progress can produce "2 / N answered · 1 correct" on the list after
        // the wipe.
        assertTrue(again.lines().toString(), again.until { again.lines().any { Regex("2 / \\d+ answered · 1 correct").matches(it) } })
        again.pressId("exam_$exam")
        assertTrue(again.shows("○ 1 やま"))
        assertTrue("× 1 さけ" in again.lines())
    }

    @Test
    fun aTimedBlockHidesMarksUntilSubmittedThenLocksItsAnswersAndAnExpiredOneSubmitsAtItsDeadline() {
        val d = signedIn()
        d.app.navigate(App.Nav.JlptExam(exam))
        assertTrue(d.until { "blk_start" in d.focusables() })
        d.pressId("blk_start")
        assertTrue(d.until { "blk_submit" in d.focusables() })
        d.pressId("c_moji-m1-q1_2")
        // The answer is stored at once even though the block hides marks until it is submitted.
        assertEquals(2, JlptSync.answer(exam, "moji-m1-q1"))
        assertFalse(d.lines().toString(), d.lines().any { it.startsWith("×") || it.startsWith("○") })
        d.pressId("blk_submit")
        // On submit the score shows 0 / 2 (0%). The first question was answered 2 (かわ) against the
        // correct 1 (やま), and the second was left unanswered.
        assertTrue(d.lines().toString(), "0 / 2 (0%)" in d.lines() && "× 2 かわ" in d.lines() && "○ 1 やま" in d.lines())
        // Submitted answers are sealed.
        d.pressId("c_moji-m1-q1_1")
        // A tap on another option after submitting leaves the stored answer at 2.
        assertEquals(2, JlptSync.answer(exam, "moji-m1-q1"))
        // Retake clears the block's answers, on a second tap since there are some.
        d.pressId("blk_retake")
        // The first retake tap only arms it, because the block holds answers; the second clears
        // them to 0 and starts the block running again.
        assertEquals(2, JlptSync.answer(exam, "moji-m1-q1"))
        d.pressId("blk_retake")
        assertEquals(0, JlptSync.answer(exam, "moji-m1-q1"))
        assertTrue(JlptSync.attempt(exam, "moji")!!.running)

        // A block started eleven minutes ago (ten allowed) ends at its deadline when next shown.
        val s = System.currentTimeMillis() - 11 * 60_000L
        JlptSync.setAttempt(null, exam, "moji", s, 0L)
        d.run(100)
        // The end recorded is the deadline, start plus ten minutes, not the moment of the check,
        // and the server receives the same value.
        assertEquals(s + 10 * 60_000L, JlptSync.attempt(exam, "moji")!!.e)
        assertTrue(d.until { srv.state(Sample.USER, "jlpt-attempts").optJSONObject(exam)?.optJSONObject("moji")?.optLong("e") == s + 10 * 60_000L })
    }

    @Test
    fun aQuestionsMapTakesTheSamePlaceInTheTextureEachTimeTheExamIsShown() {
        val d = signedIn()
        d.app.navigate(App.Nav.JlptExam(exam))
        // the map (480×320) beside the reading question
        fun map(): QuadBatch.Quad {
            d.pressId("sec_1")
            // The map is picked out as a layer -2 quad whose width-to-height ratio is within 0.02
            // of 1.5, that of 480×320.
            val isMap = { q: QuadBatch.Quad -> q.layer == -2f && kotlin.math.abs(q.w / q.h - 1.5f) < 0.02f }
            assertTrue(d.until { d.app.batch.quads().any(isMap) })
            return d.app.batch.quads().first(isMap)
        }
        val first = map()
        // Going to Settings and back rebuilds the exam screen, and the map must land at the same
        // texture origin (u0, v0) both times.
        d.app.navigate(App.Nav.Settings)
        d.key("BACK")
        assertEquals(Screen.JLPT_EXAM, d.app.screen)
        val again = map()
        assertEquals(first.u0 to first.v0, again.u0 to again.v0)
    }

    @Test
    fun answersGivenWhileTheServerIsDownGoLaterAndTheNewerAnswerWinsEitherWay() {
        val d = signedIn()
        d.app.navigate(App.Nav.JlptExam(exam))
        assertTrue(d.until { "c_moji-m1-q1_1" in d.focusables() })
        // Keeps the port so the server can come back at the same URL the app already holds.
        val port = srv.url.substringAfterLast(':').toInt()
        srv.stop()
        d.pressId("c_moji-m1-q1_2")
        d.pressId("c_moji-m1-q2_3")
        d.run(500)
        // Both answers are queued locally while the server is unreachable.
        assertEquals(2, JlptSync.pendingCount())
        // Meanwhile another device answered the first question again.
        srv.updateState(Sample.USER, "jlpt-progress") { st ->
            st.put(exam, JSONObject().put("moji-m1-q1", JSONObject().put("a", 1).put("t", System.currentTimeMillis() + 60_000)))
        }
        srv.start(port)
        d.key("BACK")
        d.app.navigate(App.Nav.Jlpt)
        // Once the queue drains, the newer server answer 1 replaces the local 2, while the queued
        // 3 for the second question, having no rival, is kept on the server.
        assertTrue(d.until { JlptSync.pendingCount() == 0 && JlptSync.answer(exam, "moji-m1-q1") == 1 })
        assertEquals(3, kept("moji-m1-q2")?.optInt("a"))
        assertEquals(1, kept("moji-m1-q1")?.optInt("a"))
        // The list shows the exam count and no pending "to sync" note once everything has gone up.
        assertTrue(d.until { d.lines().any { it.startsWith("1 exams") } && d.lines().none { it.contains("to sync") } })
    }
}
