/*
 * Test driver for MainActivity under Robolectric. Construction sets up the activity, then calls
 * the renderer's surface callbacks and draws one frame by hand, so App has a size and a last frame
 * before any test reads it. Every input helper (key, tap, drag, type, choose) sends its event
 * through the activity or a dialog and then runs frames. Every reader (lines, focusables, centre,
 * report) sees only what the latest frame left in app.batch and app.lastRc. Time comes from run,
 * which advances the main looper by 16 ms and also sleeps 16 ms of real time per frame, so worker
 * threads make progress too; until polls a condition between 48 ms runs.
 */
package com.jalnonia.v2

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.jalnonia.Config
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Test helper: starts MainActivity under Robolectric and drives it as a user would (keys, taps,
 * drags, dialogs), running App's frame through the Activity's renderer (no GL here), and reads
 * back what the last frame drew: its text from the glyph quads, its focusable ids.
 */
class Driver {
    /**
     * setup() takes the activity through create, start and resume.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val app: App get() = activity.app
    val w: Int
    val h: Int

    init {
        val dm = activity.resources.displayMetrics
        // The GL view may have no layout under Robolectric, with a width of 0, so the display
        // metrics from the test's qualifiers are used instead: w480dp at xhdpi gives 960 px.
        w = activity.glView.width.takeIf { it > 0 } ?: dm.widthPixels
        h = activity.glView.height.takeIf { it > 0 } ?: dm.heightPixels
        // Called by hand with null GL arguments, because no GL thread runs here.
        activity.renderer.onSurfaceCreated(null, null)
        activity.renderer.onSurfaceChanged(null, w, h)
        frame()
    }

    fun frame() = activity.renderer.onDrawFrame(null)

    /** The app closed: its activity paused, stopped and destroyed (the device's data stays). */
    fun close() { controller.pause().stop().destroy() }

    /** Runs frames for [ms] of clock, letting the main looper and (in real time) workers run. */
    fun run(ms: Long) {
        var t = 0L
        while (t < ms) {
            // idleFor moves the looper's clock on 16 ms and runs the messages due; the sleep gives
            // real-time threads the same span. run(200) therefore draws 13 frames, at t = 0, 16,
            // up to 192.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
            frame()
            t += 16
        }
    }

    /** What the system's job scheduler does once a job's network is there: runs each job the app
     *  scheduled, in its JobService. */
    fun runJobs() {
        val js = activity.getSystemService(android.app.job.JobScheduler::class.java) ?: return
        for (job in js.allPendingJobs) {
            // Cancelled before it starts, so a later runJobs call does not start it again.
            js.cancel(job.id)
            Robolectric.setupService(Class.forName(job.service.className).asSubclass(android.app.job.JobService::class.java))
                .onStartJob(android.app.job.JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
        }
    }

    /** Runs frames until [cond] holds or [ms] pass; returns whether it held. */
    fun until(ms: Long = 5000, cond: () -> Boolean): Boolean {
        var t = 0L
        while (t < ms) {
            // The condition is checked before each run, so one that already holds costs no frames,
            // and it is checked once more after time runs out.
            if (cond()) return true
            run(48); t += 48
        }
        return cond()
    }

    /** A key by its KeyEvent name without KEYCODE_ (DPAD_DOWN, ENTER, BACK, MEDIA_PLAY_PAUSE...). */
    fun key(name: String) {
        // Unknown names map to KEYCODE_UNKNOWN, which require rejects with the name.
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
        // Both down and up are sent, so handlers on either action fire.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        run(64)
    }

    private var downAt = 0L
    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // downAt is kept so that the MOVE and UP events carry the same down time as the gesture
        // they belong to.
        if (action == MotionEvent.ACTION_DOWN) downAt = now
        val e = MotionEvent.obtain(downAt, now, action, x, y, 0)
        activity.glView.dispatchTouchEvent(e)
        e.recycle()
    }

    fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
        run(64)
    }

    /** A finger drag in [steps] moves of one frame each, then release. */
    fun drag(x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 10) {
        touch(MotionEvent.ACTION_DOWN, x0, y0)
        for (i in 1..steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Linear steps from start to end: with 10 steps, the fifth move is halfway.
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps)
            frame()
        }
        touch(MotionEvent.ACTION_UP, x1, y1)
        run(64)
    }

    /** The dialog on screen, if any. */
    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** Fills the open dialog (or the sign-in form): one field gets all of [text], several fields
     *  get its words in order; then confirms. */
    fun type(text: String) {
        val d = dialog()
        val form = if (d == null) activity.window.decorView else d.window!!.decorView
        val edits = views(form).filterIsInstance<EditText>().filter { it.isShown }
        require(edits.isNotEmpty()) { "no text field open" }
        // The limit of edits.size puts any remainder in the last field, so "user pass word" on two
        // fields gives "user" and "pass word".
        val parts = if (edits.size == 1) listOf(text) else text.split(Regex("\\s+"), edits.size)
        // Fields with no matching part are set to empty.
        edits.forEachIndexed { i, e -> e.setText(parts.getOrElse(i) { "" }) }
        if (d != null) d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        else views(form).filterIsInstance<Button>().first { it.isShown }.performClick()
        run(64)
    }

    /** Picks item [n] of a single-choice dialog, or toggles items [ns] of a multi-choice one and
     *  confirms it. */
    fun choose(ns: List<Int>) {
        val d = dialog() ?: error("no choice dialog open")
        val list = d.listView
        if (list.choiceMode == android.widget.AbsListView.CHOICE_MODE_MULTIPLE) {
            // Each click toggles that item, and the positive button then confirms the choice.
            for (n in ns) list.performItemClick(list, n, list.adapter.getItemId(n))
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        } else shadowOf(d).clickOnItem(ns.first())
        run(64)
    }

    /**
     * Depth-first, with each parent listed before its children.
     */
    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    // ── Reading the last frame back ──

    /** The text drawn in the last frame, line by line from the top (runs far apart joined by
     *  " | "). */
    fun lines(): List<String> {
        // With no atlas yet, nothing has been drawn.
        val atlas = app.sdfAtlas ?: return emptyList()
        val byUv = HashMap<Pair<Float, Float>, Pair<Int, com.jalnonia.GlyphAtlas.Glyph>>()
        // Glyphs are looked up by their atlas top-left UV, which every quad drawing that glyph
        // shares.
        for ((cp, g) in atlas.glyphs.entries) byUv[g.u0 to g.v0] = cp to g
        class G(val cp: Int, val pen: Float, val end: Float, val base: Float, val size: Float)
        // Only quads on layer -3 that are not rotated are read.
        val gs = app.batch.quads().filter { it.layer == -3f && !it.rot90 }.mapNotNull { q ->
            val (cp, g) = byUv[q.u0 to q.v0] ?: return@mapNotNull null
            // The scale is the drawn height over the atlas height; pen undoes the centring of the
            // glyph box on its advance; the size is 32 times the scale and serves as the unit for
            // the thresholds below.
            val scale = if (g.h > 0f) q.h / g.h else 1f
            val pen = q.x + (g.w - g.advance) / 2f * scale
            G(cp, pen, pen + g.advance * scale, q.y + g.ascent * scale, 32f * scale)
        }
        val rows = ArrayList<MutableList<G>>()
        for (g in gs.sortedBy { it.base }) {
            val row = rows.lastOrNull()
            // A glyph joins the current row when its baseline is within 30% of the size of the
            // row's first glyph: at size 32, within 9.6 px.
            if (row != null && kotlin.math.abs(row[0].base - g.base) <= row[0].size * 0.3f) row.add(g) else rows.add(mutableListOf(g))
        }
        return rows.map { row ->
            val sb = StringBuilder()
            var last: G? = null
            for (g in row.sortedBy { it.pen }) {
                val l = last
                if (l != null) {
                    val gap = g.pen - l.end
                    // A gap over 1.2 sizes becomes " | " and a gap over 0.15 becomes a space: at
                    // size 32, that is 38.4 px and 4.8 px.
                    if (gap > g.size * 1.2f) sb.append(" | ") else if (gap > g.size * 0.15f) sb.append(' ')
                }
                sb.appendCodePoint(g.cp)
                last = g
            }
            // Collapses runs of spaces, then drops lines left empty.
            sb.toString().replace(Regex(" +"), " ").trim()
        }.filter { it.isNotEmpty() }
    }

    /** Focusable ids of the last frame (taps-only rects left out). */
    fun focusables(): List<String> = app.lastRc?.focusables?.map { it.id }?.filter { !it.startsWith("\u0000") } ?: emptyList()

    /** Centre of the focusable [id] in the last frame. */
    fun centre(id: String): Pair<Float, Float> {
        val f = app.lastRc!!.focusables.first { it.id == id }
        return f.cx to f.cy
    }

    /** Taps the focusable [id] once a frame offers it. */
    fun pressId(id: String) {
        // Fails with the current ids if [id] never appears.
        assertTrue("$id in ${focusables()}", until { id in focusables() })
        val (x, y) = centre(id); tap(x, y)
    }

    /** Waits until Home has every row the server gives (library, books, JLPT, news) and has rebuilt
     *  them in their order, so a card pressed by its row index is the one meant. */
    fun homeLoaded() {
        // report() is the failure message; run(100) lets the rows rebuild in order.
        assertTrue(report(), until(8000) { app.libraryLoaded && app.jlptExams.isNotEmpty() && app.newsIndex != null })
        run(100)
    }

    /** From a new install's Home: Add content → server, the form filled with [url], then [user] and [password]. */
    fun signIn(url: String, user: String, password: String) {
        run(200)
        // ENTER on a new install's Home opens Add content.
        key("ENTER")
        assertEquals(Screen.ADD_CONTENT, app.screen)
        run(100)
        val (x, y) = centre("where_server")
        tap(x, y)
        // The first type fills the URL form; the second splits on whitespace into the user and
        // password fields.
        type(url)
        type("$user $password")
    }

    /** The screen, text, dialog and focusables, as the start runner prints them. */
    fun report(): String = buildString {
        append("screen: ").append(app.screen)
        // The scroll offset is shown only when it is not zero.
        if (app.scrollY != 0f) append("  (scrolled ").append(app.scrollY.toInt()).append(" px)")
        append('\n')
        for (l in this@Driver.lines()) append("  | ").append(l).append('\n')
        dialog()?.let { d ->
            append("dialog: ").append(shadowOf(d).title ?: "")
            val items = d.listView?.adapter
            // A list dialog prints its items with their indexes; otherwise its text fields with
            // their hints.
            if (items != null) for (i in 0 until items.count) append("\n  [").append(i).append("] ").append(items.getItem(i))
            else views(d.window!!.decorView).filterIsInstance<EditText>().forEach { append("\n  field: ").append(it.hint ?: "").append(" = ").append(it.text) }
            append('\n')
        } ?: views(activity.window.decorView).takeIf { v -> v.any { it is EditText && it.isShown } }?.let { form ->
            // The sign-in form over the GL view: its lines, fields and button as they stand.
            append("form:")
            for (v in form.filterIsInstance<TextView>().filter { it.isShown && (it is EditText || it.text.isNotEmpty()) })
                append("\n  ").append(when (v) { is EditText -> "field: ${v.text}"; is Button -> "[${v.text}]"; else -> v.text })
            append('\n')
        }
        val focused = app.focusManager.focusedId
        // The focused id is marked in brackets.
        append("focus: ").append(focusables().joinToString(" ") { if (it == focused) "[$it]" else it }).append('\n')
    }

    companion object {
        /** Starts the app with the session a sign-in keeps (server URL, user and token). */
        fun signedIn(serverUrl: String, user: String, token: String?): Driver {
            val ctx = RuntimeEnvironment.getApplication()
            // Written before the Driver builds the activity, so the app starts already signed in.
            Config.setServerUrl(ctx, serverUrl)
            ctx.getSharedPreferences("player_prefs", 0).edit()
                .putString("login_user", user).putString("login_token", token).apply()
            return Driver()
        }
    }
}
