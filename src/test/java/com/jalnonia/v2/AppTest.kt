/*
 * Robolectric tests of the app shell through Driver: focus and keys on Home, tap and drag
 * scrolling, media-session buttons, sign-in against a StandInServer, and a presentation display
 * that takes the GL view while the phone shows a pad. A second Driver made in the same test reads
 * what the first saved, which is how the sign-in test checks a restart.
 */
package com.jalnonia.v2

import android.content.Intent
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import com.jalnonia.local.press
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import standin.Sample
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp-port-xhdpi")
class AppTest {

    @Test
    fun newInstallShowsHomeWhereKeysMoveFocusSelectOpensAndBackReturns() {
        val d = Driver()
        // Frames are run so the first screen is drawn before any check.
        d.run(200)
        assertEquals(Screen.HOME, d.app.screen)
        assertTrue(d.lines().toString(), d.lines().any { it.contains("Oros") })
        assertEquals("add_content", d.app.focusManager.focusedId)
        // From add_content, UP moves focus to settings.
        d.key("DPAD_UP")
        assertEquals("settings", d.app.focusManager.focusedId)
        d.key("ENTER")
        assertEquals(Screen.SETTINGS, d.app.screen)
        // BACK returns to the screen below.
        d.key("BACK")
        assertEquals(Screen.HOME, d.app.screen)
    }

    @Test
    fun tapRunsTheWidgetAndDragScrollsALongScreen() {
        val d = Driver()
        d.run(200)
        // centre gives the widget's middle in screen pixels for tap.
        val (x, y) = d.centre("settings")
        d.tap(x, y)
        assertEquals(Screen.SETTINGS, d.app.screen)
        d.run(100)
        assertTrue(d.app.maxScrollY() > 0f)
        // Dragging upward from 80% to 30% of the height scrolls the content down.
        d.drag(d.w / 2f, d.h * 0.8f, d.w / 2f, d.h * 0.3f)
        assertTrue(d.app.scrollY > 0f)
        // The fling glides on, and stays inside the content.
        d.run(1000)
        // After the fling, scrollY stays within maxScrollY.
        assertTrue(d.app.scrollY <= d.app.maxScrollY())
    }

    @Test
    fun mediaSessionButtonsReachTheScreenAsPlayPause() {
        val d = Driver()
        val got = ArrayList<Action>()
        // A GameState pushed as PLAYER records every action update receives.
        d.app.push(Screen.PLAYER, object : GameState {
            override fun init(app: App) {}
            override fun update(app: App, touches: List<Touch>, actions: List<Action>) { got.addAll(actions) }
            override fun draw(app: App, rc: RC) { rc.bg() }
            override fun cleanup(app: App) {}
        })
        val cb = MediaKeyCallback(d.activity)
        // onPause and the play/pause key each arrive as PLAY_PAUSE, hence two actions after one
        // frame.
        cb.onPause()
        // onMediaButtonEvent returns true: the key was handled.
        assertTrue(cb.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))))
        // One frame passes the queued actions to update.
        d.frame()
        assertEquals(listOf(Action.PLAY_PAUSE, Action.PLAY_PAUSE), got)
    }

    @Test
    fun signInFromAddContentFillsHomeAndTheSessionOutlivesARestart() {
        val srv = StandInServer(Sample.write(Files.createTempDirectory("standin").toFile())).start()
        try {
            val d = Driver()
            d.signIn(srv.url, Sample.USER, Sample.PASSWORD)
            assertTrue(d.until { d.app.libraryLoaded })
            // Back on Home, the test polls until the first library title shows.
            d.app.resetToHome()
            assertTrue(d.until { d.lines().any { it.contains(d.app.library.first().title()) } })
            // A new start keeps the session: the library loads without signing in again.
            val again = Driver()
            // The new Driver finds the saved session, so api is set without signing in.
            assertNotNull(again.app.api)
            assertTrue(again.until { again.app.libraryLoaded && again.app.library.isNotEmpty() })
            // Signed out from Sources: the page says no more that anyone is signed in.
            for (id in listOf("settings", "sources", "server", "signout")) again.press(id)
            // After signout the library is emptied and api cleared at once; the page is polled for
            // the change on screen.
            assertTrue(again.app.library.isEmpty() && again.app.api == null)
            assertTrue(again.report(), again.until { "signout" !in again.focusables() && again.lines().none { "mika" in it } })
            // Signed out, the next start asks for the password of the kept user.
            val third = Driver()
            // Signed out, the third start signs in again from one typed line of user and password.
            third.type("${Sample.USER} ${Sample.PASSWORD}")
            assertTrue(third.until { third.app.api != null && third.app.libraryLoaded })
        } finally { srv.stop() }
    }

    @Test
    fun presentationDisplayTakesTheAppAndThePhonePadMovesFocus() {
        val d = Driver()
        d.run(200)
        val phoneRoot = d.activity.glView.parent
        // The new display is flagged as a presentation display, after which the app moves its GL
        // view onto it.
        val id = ShadowDisplayManager.addDisplay("w1280dp-h720dp", 2 /* Display.TYPE_EXTERNAL */)
        val dm = d.activity.getSystemService(DisplayManager::class.java)!!
        shadowOf(dm!!.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        d.run(100)
        // externalDisplay is active, and glView now has a different parent.
        assertTrue(d.app.externalDisplay!!.active)
        assertNotSame(phoneRoot, d.activity.glView.parent)
        // The phone's old root now holds the GlassesPad as its first child.
        val pad = (phoneRoot as android.view.ViewGroup).getChildAt(0) as GlassesPad
        // Laid out at 400×800 so its touch zones have a size.
        pad.layout(0, 0, 400, 800)
        // The UP zone: one button above the centre of the cross (portrait: btn = min(w*0.3, h*0.2)).
        val e = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 200f, 800 * 0.4f - 120f, 0)
        // Portrait: btn = min(400*0.3, 800*0.2) = 120, and the cross centre is at y = 320. A touch
        // at (200, 200) therefore falls one button above the centre, in UP.
        pad.dispatchTouchEvent(e)
        // The touch does not move focus until a frame runs.
        assertEquals("add_content", d.app.focusManager.focusedId)
        d.frame()
        // After the frame, UP has moved focus from add_content to settings, as DPAD_UP does on
        // Home.
        assertEquals("settings", d.app.focusManager.focusedId)
    }
}
