/*
 * Hosts App in one GLSurfaceView. onCreate starts logging and config, then the singletons, then
 * builds App and wires its platform callbacks to Android dialogs, the folder picker and permission
 * requests, each posted to the UI thread. The renderer, touch listener, dispatchKeyEvent and
 * MediaKeyCallback feed App its frames and input. Two pending fields hold the picker and
 * permission replies until the matching result arrives; each is cleared before it is called. With
 * a server configured, a saved token signs in at once, while a saved user alone gets the sign-in
 * overlay. signedIn then starts the library, news, exam and polling threads.
 */
package com.jalnonia.v2

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.jalnonia.Config
import com.jalnonia.CrashReports
import com.jalnonia.CrashScrub
import com.jalnonia.Diag
import com.jalnonia.DictInstall
import com.jalnonia.DictPacks
import com.jalnonia.ExternalDisplay
import com.jalnonia.JlptSync
import com.jalnonia.Lang
import com.jalnonia.Offline
import com.jalnonia.OrosApi
import com.jalnonia.OrosLog
import com.jalnonia.ReadingLayer
import com.jalnonia.SettingsSync
import com.jalnonia.local.Library
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.concurrent.thread

/**
 * The one Activity: starts diagnostics, settings and the singletons, builds [App] and the GL view
 * it draws into, routes keys, touches and media buttons to it, answers its platform requests
 * (dialogs, folder picker, permissions), signs in to the Oros server and shows Home.
 */
class MainActivity : Activity() {

    /**
     * This is assigned in onCreate before the GL view is built, so the renderer's callbacks always
     * find it set.
     */
    lateinit var app: App
        private set
    lateinit var glView: GLSurfaceView
        private set
    private lateinit var root: FrameLayout
    private var mediaSession: MediaSession? = null
    private var externalDisplay: ExternalDisplay? = null
    private var loginScreen: LoginScreen? = null
    /**
     * Only one picker reply is held at a time; a new request replaces an unanswered one.
     */
    private var pendingTree: ((Uri?) -> Unit)? = null
    /**
     * Only one permission reply is held at a time; a new request replaces an unanswered one.
     */
    private var pendingPerms: ((Boolean) -> Unit)? = null

    /** Draws App's frames; GL calls do nothing where there is no GL (Robolectric). */
    val renderer = object : GLSurfaceView.Renderer {
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) { app.initGL() }
        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            // The viewport is set to the new surface size before App lays out for it.
            GLES30.glViewport(0, 0, width, height)
            app.resize(width, height)
        }
        override fun onDrawFrame(gl: GL10?) {
            // Each frame starts from opaque black, and App draws over it.
            GLES30.glClearColor(0f, 0f, 0f, 1f)
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
            app.frame()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Diagnostics first, so anything below is covered.
        OrosLog.init(cacheDir)
        Diag.install()
        CrashReports.init(this)
        Diag.reportLastExits(this)

        // Config is loaded before the rest, since Config.hasServer and Config.serverUrl are read
        // further down.
        Config.load(this)
        val prefs = getSharedPreferences("player_prefs", MODE_PRIVATE)
        // A saved language is applied before any Lang.s lookup, including the dialog labels below.
        prefs.getString("language", null)?.let { Lang.current = it }
        JlptSync.init(this)
        Offline.init(this)
        Library.init(this)
        DictInstall.init(this)
        DictPacks.init(this)
        ReadingLayer.init(this)

        // App is built only after the singletons above are initialised.
        app = App(this)
        // App may call these hooks from any thread, so each one posts its work to the UI thread,
        // where Android dialogs and activity calls must run.
        app.onMainThread = { r -> runOnUiThread(r) }
        app.onPromptText = { title, hint, initial, password, done ->
            runOnUiThread { prompt(title, listOf(Triple(hint, initial, password))) { done(it?.get(0)) } }
        }
        app.onPromptCredentials = { title, user, done ->
            runOnUiThread {
                prompt(title, listOf(Triple(Lang.s("username"), user, false), Triple(Lang.s("password"), "", true))) {
                    // The user name is trimmed and the password is passed as typed; a cancel gives
                    // null.
                    done(it?.let { v -> v[0].trim() to v[1] })
                }
            }
        }
        app.onPromptChoice = { title, options, selected, done ->
            runOnUiThread {
                // The dismiss listener also fires after a choice, so the flag keeps done from
                // being called a second time with null.
                var answered = false
                AlertDialog.Builder(this).setTitle(title)
                    .setSingleChoiceItems(options.toTypedArray(), selected) { d, which -> answered = true; done(which); d.dismiss() }
                    .setOnDismissListener { if (!answered) done(null) }
                    .show()
            }
        }
        app.onPromptMultiChoice = { title, items, checked, done ->
            runOnUiThread {
                // A copy is edited, so the caller's checked array stays as it was; on OK, done
                // gets the copy.
                val picked = checked.copyOf()
                var answered = false
                AlertDialog.Builder(this).setTitle(title)
                    .setMultiChoiceItems(items.toTypedArray(), picked) { _, which, on -> picked[which] = on }
                    .setPositiveButton(Lang.s("ok")) { _, _ -> answered = true; done(picked) }
                    .setNegativeButton(Lang.s("cancel"), null)
                    .setOnDismissListener { if (!answered) done(null) }
                    .show()
            }
        }
        app.onOpenDocumentTree = { done ->
            runOnUiThread {
                // The reply is stored before the picker starts and is answered in
                // onActivityResult.
                pendingTree = done
                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_TREE)
            }
        }
        app.onRequestPermissions = { perms, done ->
            runOnUiThread {
                // When every permission is already granted, no system dialog is shown and
                // done(true) is called at once.
                if (perms.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) done(true)
                else { pendingPerms = done; requestPermissions(perms, REQ_PERMS) }
            }
        }

        root = FrameLayout(this)
        glView = GLSurfaceView(this).apply {
            // This requests an OpenGL ES 3 context, which the GLES30 calls need.
            setEGLContextClientVersion(3)
            setRenderer(renderer)
            // Every touch is consumed and passed to App as the masked action, the position and the
            // event time.
            setOnTouchListener { _, e -> app.onTouch(e.actionMasked, e.x, e.y, e.eventTime); true }
        }
        root.addView(glView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)

        // An active session in the paused state advertises play, pause, rewind and fast-forward,
        // and its callback hands the media buttons to MediaKeyCallback.
        mediaSession = MediaSession(this, "Oros").apply {
            setCallback(MediaKeyCallback(this@MainActivity))
            setPlaybackState(PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
                    PlaybackState.ACTION_REWIND or PlaybackState.ACTION_FAST_FORWARD)
                .setState(PlaybackState.STATE_PAUSED, 0L, 1f).build())
            isActive = true
        }

        // The external display shares the GL view and root, takes a GlassesPad for input, passes
        // density changes to App, and starts enabled or not according to App's setting.
        externalDisplay = ExternalDisplay(this, glView, root, GlassesPad(this, app)) { d -> app.onDisplayDensity(d) }
            .also { it.enabled = app.externalDisplayEnabled }
        app.externalDisplay = externalDisplay
        app.orientation = OrientationController(this, app)

        // The hook is installed before the stored-token check below, so it is in place before any
        // sign-in.
        app.onSignedIn = { api, user -> signedIn(api, user) }
        if (Config.hasServer) {
            // A saved token signs in without asking. A saved user without a token gets the sign-in
            // form. With neither, no sign-in happens.
            val user = prefs.getString("login_user", "") ?: ""
            val token = prefs.getString("login_token", null)
            if (token != null) app.signedIn(OrosApi(Config.serverUrl, token, cacheDir), user)
            else if (user.isNotEmpty()) showLogin(user)
        }
        // Home is shown in every case; the sign-in form, if any, sits over it.
        app.resetToHome()
    }

    /** What follows a sign-in: offline queue, diagnostics session, first library load, the
     *  news and JLPT rows, and the periodic library poll. */
    private fun signedIn(api: OrosApi, user: String) {
        // The offline queue and diagnostics are attached first, so the threads below can report
        // through them.
        Offline.attach(api)
        Diag.attach(api, user, SettingsSync.deviceId(this))
        CrashScrub.remember(user)
        // A failure is reported, but libraryLoaded and the revision are still set and covers and
        // continue are still refreshed. If fetchLibrary throws, the flush and the book fetch are
        // skipped.
        thread(name = "library-first") {
            try {
                app.library = api.fetchLibrary()
                // The server answers: progress kept while it couldn't be reached goes out.
                Offline.flushPending(api)
                app.serverBooks = api.fetchBooks()
            } catch (e: Exception) {
                Diag.report("library:first", e)
            }
            app.libraryLoaded = true
            // Raising the revision after the load lets readers of it see that the library changed.
            app.libraryRevision++
            app.refreshCovers(api)
            app.refreshContinue(api)
        }
        thread(name = "news-index", block = LoginNewsLoader(this, api))
        thread(name = "jlpt-exams", block = LoginJlptExamsLoader(this, api))
        // The poll runs as a daemon. It checks after each sleep whether App still holds this same
        // api and stops once it does not, so an old session's poll can run up to one period after
        // a new sign-in.
        thread(name = "library-poll", isDaemon = true) {
            val poll = LibraryPollTask(api, this)
            try {
                while (true) {
                    Thread.sleep(POLL_MS)
                    if (app.api !== api) break
                    poll()
                }
            } catch (_: InterruptedException) {}
        }
    }

    /** The sign-in form over the GL view, for a kept server whose session is gone. */
    private fun showLogin(user: String) {
        // The submit callback marks the form busy and signs in on a worker thread; only the UI
        // updates go back to the UI thread.
        val ls = LoginScreen(this, user, app.einkMode) { u, p ->
            loginScreen?.setBusy(true)
            thread(name = "login") {
                try {
                    app.connectServer(Config.serverUrl, u, p)
                    runOnUiThread { hideLogin() }
                } catch (e: Exception) {
                    Diag.report("login", e)
                    // On failure the form is re-enabled and shows the exception message, or a
                    // fixed text when there is none.
                    runOnUiThread { loginScreen?.setBusy(false); loginScreen?.setError(e.message ?: "Sign-in failed") }
                }
            }
        }
        loginScreen = ls
        root.addView(ls.root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Input focus is moved into the form right after it is shown.
        ls.focusForEntry()
    }

    private fun hideLogin() {
        loginScreen?.let { root.removeView(it.root) }
        loginScreen = null
        // Focus goes back to the GL view once the overlay is removed.
        glView.requestFocus()
    }

    /** A dialog with one field per (hint, initial, secret); [done] gets the values or null. */
    private fun prompt(title: String, fields: List<Triple<String, String, Boolean>>, done: (List<String>?) -> Unit) {
        // The padding is in raw pixels, not dp.
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        val edits = fields.map { (hint, initial, secret) ->
            EditText(this).apply {
                this.hint = hint
                setText(initial)
                isSingleLine = true
                // Secret fields use the password variation; other fields turn off suggestions.
                inputType = if (secret) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                col.addView(this)
            }
        }
        // The dismiss listener also runs after OK, so the flag stops a second call to done with
        // null.
        var answered = false
        AlertDialog.Builder(this).setTitle(title).setView(col)
            .setPositiveButton(Lang.s("ok")) { _, _ -> answered = true; done(edits.map { it.text.toString() }) }
            .setNegativeButton(Lang.s("cancel"), null)
            .setOnDismissListener { if (!answered) done(null) }
            .show()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        // The sign-in form's own views take keys; BACK closes it (the app goes on without server).
        if (loginScreen != null) {
            // BACK closes the form on release only. Other keys, and BACK's press, go to the form's
            // views.
            if (code == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) { hideLogin(); return true }
            return super.dispatchKeyEvent(event)
        }
        // Keys the app has no action for (volume...) keep their default handling; BACK goes to the
        // app, not to finish().
        if (Input.map(code) == null && code != KeyEvent.KEYCODE_BUTTON_L1 && code != KeyEvent.KEYCODE_BUTTON_R1)
            return super.dispatchKeyEvent(event)
        // Only press and release go to App; any other key action is consumed without effect.
        when (event.action) {
            KeyEvent.ACTION_DOWN -> app.onKey(code, true)
            KeyEvent.ACTION_UP -> app.onKey(code, false)
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from other requests are ignored here.
        if (requestCode != REQ_TREE) return
        val done = pendingTree ?: return
        // The field is cleared before the call, so the reply runs once.
        pendingTree = null
        // A cancelled picker or missing data gives done a null Uri.
        val uri = if (resultCode == RESULT_OK) data?.data else null
        // The library reads the folder again on later starts, so the grant is kept.
        if (uri != null) try {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Exception) {
            Diag.report("saf:grant", e)
        }
        done(uri)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_PERMS) return
        val done = pendingPerms ?: return
        pendingPerms = null
        // An empty result, as when the request is interrupted, counts as denied.
        done(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    override fun onStart() {
        super.onStart()
        // The external display is started and stopped with the activity's visibility.
        externalDisplay?.start()
    }

    override fun onStop() {
        externalDisplay?.stop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // The GL view is resumed and paused with the activity.
        glView.onResume()
    }

    override fun onPause() {
        glView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The media session is released when the activity is destroyed.
        mediaSession?.release()
        super.onDestroy()
    }

    private companion object {
        const val REQ_TREE = 7001
        const val REQ_PERMS = 7002
        /**
         * The library poll interval is five minutes.
         */
        const val POLL_MS = 5 * 60_000L
    }
}
