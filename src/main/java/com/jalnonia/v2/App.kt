/*
 * Owns the screen stack and drives each frame on the GL thread. Keys, actions and pointer samples
 * arrive from other threads and are only queued; frame drains them, lets the focus manager take
 * its moves against last frame's widgets, updates the top state, then draws into a fresh RC whose
 * focusables become the next registry. Navigation keeps only the top state live, cleaning the old
 * top before initing the new one. Sign-in, logout and the refresh workers publish the volatile
 * library fields the screens read.
 */
package com.jalnonia.v2

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.media3.exoplayer.ExoPlayer
import com.jalnonia.AnkiHelper
import com.jalnonia.Config
import com.jalnonia.CoverCache
import com.jalnonia.CoverStore
import com.jalnonia.Diag
import com.jalnonia.DictPacks
import com.jalnonia.Features
import com.jalnonia.GlyphAtlas
import com.jalnonia.Jlpt
import com.jalnonia.News
import com.jalnonia.OrosApi
import com.jalnonia.QuadBatch
import com.jalnonia.ShaderProgram
import com.jalnonia.TextureArray
import com.jalnonia.ThumbnailAtlas
import com.jalnonia.VideoBlit
import com.jalnonia.VideoSurface
import com.jalnonia.local.Iptv
import com.jalnonia.local.Library
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject

/**
 * The running app: the screen stack, the per-frame loop ([frame]: keys → focus → update → draw →
 * overlays), touch gestures, the shared library/server state the screens read, and the rendering
 * objects. [context] is the Activity. Platform requests (dialogs, pickers, permissions, the main
 * thread) go through the callbacks the Activity sets.
 */
class App(val context: Context) {

    /** Where [navigate] goes; each maps to one [Screen] and its state. */
    sealed class Nav {
        object Settings : Nav()
        object AnkiSetup : Nav()
        object AddContent : Nav()
        object Dictionaries : Nav()
        object Sources : Nav()
        object Downloads : Nav()
        object Credits : Nav()
        object News : Nav()
        object Jlpt : Nav()
        data class Player(val item: OrosApi.LibraryItem, val episode: OrosApi.Episode) : Nav()
        data class NewsFeed(val sourceId: String, val name: String) : Nav()
        data class NewsArticle(val sourceId: String, val newsId: String, val title: String) : Nav()
        data class JlptExam(val examId: String) : Nav()
        data class Reader(val item: OrosApi.LibraryItem, val chapter: Int, val offset: Int) : Nav()
        data class EditSource(val sourceId: String) : Nav()
    }

    // Item types of the synthetic Home cards (ids jlpt:<examId>, news:<sourceId>).
    val TYPE_JLPT = "jlpt"
    val TYPE_NEWS = "news"

    /**
     * Fetched anew on each access; login, season choices and display settings all share this
     * preferences file.
     */
    private val prefs get() = context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

    // ── Screen stack ──────────────────────────────────────────────────

    private class Entry(val screen: Screen, val state: GameState) { var focusId: String? = null }
    /**
     * Ordered bottom to top; every access goes through synchronized(stack).
     */
    private val stack = ArrayList<Entry>()

    /** The screen on top (HOME before anything is pushed). */
    val screen: Screen get() = synchronized(stack) { stack.lastOrNull()?.screen ?: Screen.HOME }
    val state: GameState? get() = synchronized(stack) { stack.lastOrNull()?.state }
    val depth: Int get() = synchronized(stack) { stack.size }

    /**
     * The state on top stops with cleanup when another covers it and starts again with init when it
     * is on top again (GameState: init must tolerate repeats).
     */
    fun push(screen: Screen, state: GameState) {
        // The covered entry keeps its focused widget for goBack to restore, then entered clears
        // focus, registry and scrolling before the new state's init.
        synchronized(stack) {
            stack.lastOrNull()?.let { it.focusId = focusManager.focusedId; it.state.cleanup(this) }
            stack.add(Entry(screen, state))
            entered(null)
            state.init(this)
        }
        Diag.crumb("nav", "push $screen")
    }

    /**
     * NewsArticle and Reader both open ReaderState over different documents; EditSource reuses the
     * ADD_CONTENT screen with a source id.
     */
    fun navigate(nav: Nav) = when (nav) {
        Nav.Settings -> push(Screen.SETTINGS, SettingsState())
        Nav.AnkiSetup -> push(Screen.ANKI_SETUP, AnkiSetupState())
        Nav.AddContent -> push(Screen.ADD_CONTENT, AddContentState())
        Nav.Dictionaries -> push(Screen.DICTIONARIES, DictionariesState())
        Nav.Sources -> push(Screen.SOURCES, SourcesState())
        Nav.Downloads -> push(Screen.DOWNLOADS, DownloadsState())
        Nav.Credits -> push(Screen.CREDITS, CreditsState())
        Nav.News -> push(Screen.NEWS, NewsState())
        Nav.Jlpt -> push(Screen.JLPT, JlptState())
        is Nav.Player -> push(Screen.PLAYER, PlayerLoadingState(nav.item, nav.episode))
        is Nav.NewsFeed -> push(Screen.NEWS_FEED, NewsFeedState(nav.sourceId, nav.name))
        is Nav.NewsArticle -> push(Screen.NEWS_ARTICLE, ReaderState(NewsDoc(nav.sourceId, nav.newsId, nav.title)))
        is Nav.JlptExam -> push(Screen.JLPT_EXAM, JlptExamState(nav.examId))
        is Nav.Reader -> push(Screen.READER, ReaderState(BookDoc(nav.item, nav.chapter, nav.offset)))
        is Nav.EditSource -> push(Screen.ADD_CONTENT, AddContentState(nav.sourceId))
    }

    /** Swaps the top state, so BACK from the new one skips the one it replaces (loading states). */
    fun replace(screen: Screen, state: GameState) {
        synchronized(stack) {
            // On an empty stack there is nothing to clean, and the new entry is simply added.
            stack.removeLastOrNull()?.state?.cleanup(this)
            stack.add(Entry(screen, state))
            entered(null)
            state.init(this)
        }
        Diag.crumb("nav", "replace $screen")
    }

    /** Pops the top screen; at the bottom screen it does nothing (the Activity handles BACK there). */
    fun goBack() {
        val top = synchronized(stack) {
            // Returning inside the lock leaves without logging a crumb.
            if (stack.size <= 1) return
            // The popped state is cleaned before the revealed one is inited, and focus returns to
            // the widget it had when covered.
            stack.removeAt(stack.size - 1).state.cleanup(this)
            val e = stack.last()
            entered(e.focusId)
            e.state.init(this)
            e.screen
        }
        Diag.crumb("nav", "back to $top")
    }

    /** Clears the stack down to Home. */
    fun resetToHome() {
        synchronized(stack) {
            // A Home already at the bottom is reused with its state; only the top is cleaned,
            // since the ones below were cleaned when covered.
            val home = stack.firstOrNull()?.takeIf { it.screen == Screen.HOME }
            stack.lastOrNull()?.state?.cleanup(this)
            stack.clear()
            val e = home ?: Entry(Screen.HOME, HomeState())
            stack.add(e)
            entered(null)
            e.state.init(this)
        }
        Diag.crumb("nav", "home")
    }

    private fun entered(focusId: String?) {
        // Without this, taps would hit the previous screen's widgets, and a pending glide, fling
        // or pull gap would carry over.
        focusManager.reset()
        if (focusId != null) focusManager.focusOn(focusId)
        registry = FocusRegistry.EMPTY
        scrollTarget = null; scrollVelocity = 0f
        pullY = 0f
    }

    /** Opens a Home card by its kind. */
    fun openItem(item: OrosApi.LibraryItem) = when {
        // Synthetic Home cards are matched by type first, then books, films and local series;
        // anything else loads as a server series.
        item.type == TYPE_JLPT -> push(Screen.JLPT_EXAM, JlptExamState(item.id.removePrefix("jlpt:")))
        item.type == TYPE_NEWS -> push(Screen.NEWS_FEED, NewsFeedState(item.id.removePrefix("news:"), item.title()))
        Library.isBook(item) -> push(Screen.BOOK, BookState(item))
        item.isMovie() -> push(Screen.MOVIE, MovieLoadingState(item))
        Library.isLocal(item.id) -> push(Screen.SERIES, LocalSeriesState(item))
        else -> push(Screen.SERIES, SeriesLoadingState(item))
    }

    /** Resumes a continue-watching entry: the film, or the entry's season and episode. */
    fun continueFrom(item: OrosApi.LibraryItem, entry: OrosApi.ContinueEntry) {
        if (item.isMovie()) { push(Screen.MOVIE, MovieLoadingState(item, autoplay = true)); return }
        // SeriesLoadingState opens the season saved for the item.
        val p = prefs
        // A missing or unreadable season_sel falls back to an empty object; the season is saved
        // before the push so SeriesLoadingState finds it.
        val sel = try { JSONObject(p.getString("season_sel", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
        p.edit().putString("season_sel", sel.put(item.id, entry.season).toString()).apply()
        push(Screen.SERIES, SeriesLoadingState(item, playEpisode = entry.episode))
    }

    // ── Input, focus, scrolling ───────────────────────────────────────

    val focusManager = FocusManager()
    /** Last frame's widgets: taps and focus moves of this frame are resolved against them. */
    @Volatile var registry: FocusRegistry = FocusRegistry.EMPTY
        private set
    /**
     * Raw key codes queued by onKey and drained into actions once per frame.
     */
    val keyQueue = ConcurrentLinkedQueue<Int>()
    /**
     * Actions posted directly; each frame appends them after the mapped keys.
     */
    val actionQueue = ConcurrentLinkedQueue<Action>()
    private class Pointer(val action: Int, val x: Float, val y: Float, val t: Long)
    private val pointerQueue = ConcurrentLinkedQueue<Pointer>()

    /**
     * Vertical offset of the current screen, kept between 0 and maxScrollY.
     */
    @Volatile var scrollY = 0f
    @Volatile var contentHeight = 0f
    /**
     * Zero when the content fits; e.g. 1800 px of content in a 1080 px view allows 720.
     */
    fun maxScrollY(): Float = max(0f, contentHeight - viewH)
    /**
     * While a target is set, animateScroll glides to it and ignores scrollVelocity.
     */
    @Volatile private var scrollTarget: Float? = null
    @Volatile private var scrollVelocity = 0f

    /** Glides scrollY to [y] (clamped) over the next frames. */
    fun smoothScrollTo(y: Float) {
        scrollVelocity = 0f
        // Clearing the velocity stops a running fling from fighting the glide.
        scrollTarget = y.coerceIn(0f, maxScrollY())
    }

    @Volatile var touchDownY = 0f
        private set
    /**
     * How far a vertical drag has pulled past the top, in px; reset on release, cancel and screen
     * change.
     */
    @Volatile var pullY = 0f
        private set
    /**
     * Gets the pull distance when a pulled drag is released, in place of a fling.
     */
    @Volatile var onPullRelease: ((Float) -> Unit)? = null
    @Volatile var refreshing = false
    var spinnerTime = 0f
    /** Running total of a horizontal drag, in content direction (the finger's motion negated). */
    @Volatile var onHorizontalScroll: ((Float) -> Unit)? = null
    /** Release velocity of a horizontal drag in px/s, in content direction. */
    @Volatile var onHorizontalFling: ((Float) -> Unit)? = null

    @Volatile var snapRotation = false
    @Volatile var uiRotation = 0
    @Volatile var loading = false

    // Shoulder buttons held (player: LEFT/RIGHT move a card boundary while one is down).
    @Volatile private var heldL1 = false
    @Volatile private var heldR1 = false
    @Volatile private var heldL2 = false
    @Volatile private var heldR2 = false
    /** The shoulder held, as CardEditor.Host.hold counts it: 1 L1, 2 L2, 3 R1, 4 R2, 0 none. */
    fun heldShoulder(): Int = if (heldL1) 1 else if (heldL2) 2 else if (heldR1) 3 else if (heldR2) 4 else 0

    /** Key down/up from the Activity: queued for [Input.map] on the next frame. */
    fun onKey(keyCode: Int, down: Boolean) {
        // Shoulders are tracked on both down and up, but only downs are queued, so releases reach
        // screens only through heldShoulder.
        when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_L1 -> heldL1 = down
            KeyEvent.KEYCODE_BUTTON_R1 -> heldR1 = down
            KeyEvent.KEYCODE_BUTTON_L2 -> heldL2 = down
            KeyEvent.KEYCODE_BUTTON_R2 -> heldR2 = down
        }
        if (down) keyQueue.add(keyCode)
    }

    /** A pointer sample (MotionEvent action, view px, event time ms) from the Activity. */
    fun onTouch(action: Int, x: Float, y: Float, timeMs: Long) {
        // Samples are only queued; gestures reads them in order on the next frame.
        pointerQueue.add(Pointer(action, x, y, timeMs))
    }

    // ── Server, library, covers ───────────────────────────────────────

    @Volatile var api: OrosApi? = null
    @Volatile var library: List<OrosApi.LibraryItem> = emptyList()
    @Volatile var libraryLoaded = false
    @Volatile var libraryRevision = 0
    @Volatile var serverBooks: List<OrosApi.ServerBook> = emptyList()
    @Volatile var newsIndex: News.Index? = null
    @Volatile var jlptExams: List<Jlpt.ExamMeta> = emptyList()
    /** Republished as a new list object on each change (Home compares identity). */
    @Volatile var continueEntries: List<OrosApi.ContinueEntry> = emptyList()
        private set
    val coverStore = CoverStore(File(context.filesDir, "covers"))
    /**
     * Ids the server had no cover for; refreshCovers skips them until logout clears the set.
     */
    val coverMisses: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet<String>())

    /** Set by the Activity: starts what follows a sign-in (loaders, poll). */
    internal var onSignedIn: ((OrosApi, String) -> Unit)? = null

    /** Stores [url], signs in and starts the post-login loads. Blocking; throws on failure. */
    fun connectServer(url: String, user: String, pass: String) {
        // The login goes to Config.serverUrl as read back after storing url.
        Config.setServerUrl(context, url)
        val a = OrosApi.login(Config.serverUrl, user, pass, context.cacheDir)
        // logout removes only the token; the user name stays.
        prefs.edit().putString("login_user", user).putString("login_token", a.token).apply()
        signedIn(a, user)
    }

    /** Async sign-in against the stored server URL; [done] runs on the worker. */
    @Volatile var onServerLogin: ((user: String, pass: String, done: (ok: Boolean, err: String?) -> Unit) -> Unit)? =
        { user, pass, done ->
            thread(name = "server-login") {
                // Failures are reported and handed to done with the exception message, which can
                // be null.
                try {
                    connectServer(Config.serverUrl, user, pass)
                    done(true, null)
                } catch (e: Exception) {
                    Diag.report("login", e)
                    done(false, e.message)
                }
            }
        }

    internal fun signedIn(a: OrosApi, user: String) {
        // api and DictPacks.server are set before onSignedIn runs, so the loads it starts see the
        // new session.
        api = a
        DictPacks.server = a
        libraryRevision++
        onSignedIn?.invoke(a, user)
    }

    /** Drops the session and everything that came from the server. */
    fun logout() {
        // With no session there is nothing to drop; the server logout runs on its own thread while
        // local state is cleared at once.
        val a = api ?: return
        api = null
        DictPacks.server = null
        prefs.edit().remove("login_token").apply()
        thread(name = "logout") { a.logout() }
        library = emptyList(); serverBooks = emptyList(); newsIndex = null; jlptExams = emptyList()
        continueEntries = emptyList(); libraryLoaded = false
        coverMisses.clear()
        libraryRevision++
    }

    /** Re-fetches library, books and covers unless a refresh is running. */
    fun refreshLibrary() {
        if (refreshing) return
        refreshing = true
        // A second call while refreshing is true is ignored; the IPTV check counts as false when
        // the library database throws.
        val iptv = Features.IPTV && try { Iptv.sources(Library.db()).isNotEmpty() } catch (e: Exception) { false }
        thread(name = "refresh-library", block = RefreshLibrary(iptv, this, api))
    }

    /** Fetches the continue list, then the frame of each entry not in [continueAtlas]: its
     *  episode's cell of the season's thumb atlas, as the series page shows it. Worker thread. */
    fun refreshContinue(api: OrosApi) {
        // A failed fetch is reported and leaves continueEntries as it was.
        val entries = try { api.fetchContinue() } catch (e: Exception) { Diag.report("continue", e); return }
        // A new list object each time, so Home's identity check sees a change even when the
        // contents match.
        continueEntries = ArrayList(entries)
        for (e in entries) {
            if (continueAtlas.has(continueKey(e))) continue
            val h = api.fetchPageHeader(e.itemId, e.season) ?: continue
            val eps = JSONObject(h.metadataJson).optJSONArray("episodes") ?: continue
            // i is the episode's position in the season's episode list, not its number.
            val i = (0 until eps.length()).firstOrNull { eps.optJSONObject(it)?.optInt("episode") == e.episode } ?: continue
            // per is the thumbnails on one atlas page. Example: 5 columns, 4 rows per page and i =
            // 23 give page 1, local index 3, column 3, row 0.
            val per = h.atlasCols * h.rowsPerPage
            if (per <= 0 || h.thumbW <= 0 || h.thumbH <= 0) continue
            val page = parseAtlasPages(api.fetchPageAtlas(e.itemId, e.season)).getOrNull(i / per) ?: continue
            val x = (i % per % h.atlasCols) * h.thumbW; val y = (i % per / h.atlasCols) * h.thumbH
            // A cell reaching past the page bitmap's edge is skipped rather than read.
            if (x + h.thumbW > page.width || y + h.thumbH > page.height) continue
            val px = IntArray(h.thumbW * h.thumbH).also { page.getPixels(it, 0, h.thumbW, x, y, h.thumbW, h.thumbH) }
            continueAtlas.put(continueKey(e), Bitmap.createBitmap(px, h.thumbW, h.thumbH, Bitmap.Config.ARGB_8888))
        }
    }

    /**
     * Item, season and episode all go into the key, so a new episode of the same series gets its
     * own frame.
     */
    fun continueKey(entry: OrosApi.ContinueEntry): String = "cw_${entry.itemId}_${entry.season}_${entry.episode}"

    /** Fetches covers the store lacks (ids the server has none for go to [coverMisses]) and hands
     *  stored ones to the cover cache. Worker thread. */
    fun refreshCovers(api: OrosApi) {
        val ids = library.map { it.id }
        // Only ids the store lacks and the server hasn't already reported missing trigger a fetch,
        // and a single call fetches the covers for all of them.
        val missing = coverStore.missing(ids).filter { it !in coverMisses }
        if (missing.isNotEmpty()) {
            val got = try { api.fetchLibraryCovers() } catch (e: Exception) { Diag.report("covers", e); null }
            if (got != null) for (id in missing) {
                val b = got[id]
                // An id absent from the reply joins coverMisses, so it isn't asked for again until
                // logout.
                if (b != null) coverStore.save(id, b) else coverMisses.add(id)
            }
        }
        for (id in ids) {
            // Covers already resident in the cache aren't decoded again; stored ones load at
            // 320×480.
            if (coverCache.resident("cover_$id")) continue
            coverStore.load(id, 320, 480)?.let { coverCache.uploadFromBitmap("cover_$id", it) }
        }
    }

    // ── Settings-backed state ─────────────────────────────────────────

    val anki = AnkiHelper(context)
    var ankiDeckName: String = prefs.getString("anki_deck", null) ?: AnkiHelper.DEFAULT_DECK
    var einkMode: Boolean = prefs.getBoolean("eink_mode", false)
    @Volatile var exoPlayer: ExoPlayer? = null
    var orientation: OrientationController? = null

    /**
     * True on a television UI mode, or when the device declares leanback support.
     */
    fun isTV(): Boolean =
        (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    // ── Display ───────────────────────────────────────────────────────

    private val phoneDensity = context.resources.displayMetrics.density
    /** The external display's own density while the app is on it, else null. */
    @Volatile private var extActive: Float? = null
    var externalDisplay: com.jalnonia.ExternalDisplay? = null
    /**
     * Reads the attached display's flag when there is one, else the stored preference (default
     * on); setting writes both.
     */
    var externalDisplayEnabled: Boolean
        get() = externalDisplay?.enabled ?: prefs.getBoolean("ext_display", true)
        set(v) {
            externalDisplay?.enabled = v
            prefs.edit().putBoolean("ext_display", v).apply()
        }
    /** UI scale on the external display (px per dp there): the one chosen in Settings, else the
     *  display's own density once one is attached, else 1×. */
    @Volatile var extDensity: Float = prefs.getFloat("ext_density", 1f)
        private set
    fun setExtDensity(d: Float, persist: Boolean) {
        extDensity = d
        if (persist) prefs.edit().putFloat("ext_density", d).apply()
    }
    /** Called by ExternalDisplay with the display's density when projecting, null when back. */
    fun onDisplayDensity(d: Float?) {
        // Only when Settings holds no choice does the display's own density become the scale, and
        // it isn't persisted, so the next display attached sets its own.
        if (d != null && !prefs.contains("ext_density")) setExtDensity(d, false)
        // null switches density back to the phone's.
        extActive = d
    }
    /** px per dp of the output in use. */
    val density: Float get() = if (extActive != null && extDensity > 0f) extDensity else phoneDensity

    // ── Rendering ─────────────────────────────────────────────────────

    val texArray = TextureArray()
    val coverAtlas = ThumbnailAtlas(texArray)
    val thumbAtlas = ThumbnailAtlas(texArray, 4)
    val continueAtlas = ThumbnailAtlas(texArray, 5)
    val coverCache = CoverCache(coverAtlas)
    val batch = QuadBatch(4096)
    val shader = ShaderProgram()
    val videoSurface = VideoSurface()
    val videoBlit = VideoBlit(videoSurface)
    @Volatile var sdfAtlas: GlyphAtlas? = null
        private set
    var sdfFontIdx = 0
        private set
    val sdfFontLabels: List<String> = GlyphAtlas.FONT_LABELS
    val sdfTexW = GlyphAtlas.TEX_W
    val sdfTexH = GlyphAtlas.TEX_H
    /**
     * False until the first initGL; sdfAtlas GL release is skipped before then.
     */
    private var glReady = false

    /** Loads font [idx] as the SDF atlas. GL thread; throws when the font can't be had. */
    fun loadSdfAtlas(idx: Int) {
        // The new atlas is loaded before the old one is dropped, so a failing load throws with the
        // current atlas still in place.
        val next = GlyphAtlas.load(context, idx)
        if (glReady) sdfAtlas?.releaseGL()
        sdfAtlas = next
        sdfFontIdx = idx
    }

    /** A new GL context (surface created): every GL object is made again. GL thread. */
    fun initGL() {
        shader.initGL()
        texArray.initGL()
        batch.initGL()
        coverAtlas.initGL(); thumbAtlas.initGL(); continueAtlas.initGL()
        videoSurface.initGL()
        videoBlit.initGL(shader)
        // The atlas forgets its GL objects instead of releasing them, since they belonged to the
        // previous context.
        sdfAtlas?.forgetGL()
        glReady = true
        // Only the top state is told to rebuild its GL objects.
        state?.reinitGL(this)
    }

    @Volatile var viewW = 0f
        private set
    @Volatile var viewH = 0f
        private set
    fun resize(w: Int, h: Int) { viewW = w.toFloat(); viewH = h.toFloat() }

    // ── The frame ─────────────────────────────────────────────────────

    private var lastFrameMs = 0L
    /** The RC of the last frame (what it drew and registered). */
    var lastRc: RC? = null
        private set

    /** One frame: input, update, draw, overlays. GL thread (any thread without GL). */
    fun frame() {
        val now = SystemClock.uptimeMillis()
        // The first frame assumes 16 ms, and later gaps are capped at 100 ms; e.g. a 400 ms stall
        // counts as 0.1 s, so animations don't jump.
        val dt = if (lastFrameMs == 0L) 0.016f else ((now - lastFrameMs) / 1000f).coerceIn(0f, 0.1f)
        lastFrameMs = now
        // Puts Home on the stack on the first frame or whenever it is empty.
        if (state == null) resetToHome()
        if (sdfAtlas == null) {
            // On failure sdfAtlas stays null, so the load is tried again next frame.
            try { loadSdfAtlas(sdfFontIdx) } catch (e: Exception) { Diag.report("font", e) }
        }

        // Gestures run before update, so taps resolve against last frame's registry and drag
        // scrolling is already applied when the state updates.
        val touches = gestures()
        val actions = ArrayList<Action>()
        while (true) { val k = keyQueue.poll() ?: break; Input.map(k)?.let { actions.add(it) } }
        while (true) { actions.add(actionQueue.poll() ?: break) }
        // The focus manager consumes the moves it can perform and returns the rest for the state.
        val rest = focusManager.process(actions, registry)
        state?.update(this, touches, rest)
        animateScroll(dt)

        // state is read again because update may have navigated; null skips drawing this frame.
        val st = state ?: return
        batch.begin()
        val rc = RC(batch, texArray, coverAtlas, coverCache, thumbAtlas, continueAtlas, viewW, viewH, density, einkMode)
        rc.sdfAtlas = sdfAtlas
        rc.focusedId = focusManager.focusedId
        rc.whiteLayer = texArray.whiteLayer; rc.whiteU = texArray.whiteU; rc.whiteV = texArray.whiteV
        st.draw(this, rc)
        overlays(rc, now)
        // The widgets drawn now become the targets for next frame's taps and focus moves.
        registry = FocusRegistry.of(rc.focusables)
        lastRc = rc
        // Without a GL context, logic and layout still run, but nothing is uploaded or flushed.
        if (glReady) {
            videoSurface.update()
            val sdfTex = sdfAtlas?.syncGL() ?: 0
            shader.use(viewW, viewH, texArray.textureId, sdfTex, coverAtlas.ownTextureId, videoSurface.rgbTextureId)
            batch.flush()
        }
    }

    private fun overlays(rc: RC, now: Long) {
        // The spinner's phase is the clock in seconds, wrapping every 100 s.
        if (loading) rc.spinner(rc.w / 2f, rc.h / 2f, (now % 100_000L) / 1000f)
        val msg = Diag.toastMsg
        // A toast shows for TOAST_MS after it was posted; its text is clipped to the view width
        // minus four paddings.
        if (msg != null && System.currentTimeMillis() - Diag.toastAtMs < TOAST_MS) {
            val size = rc.sp(15)
            val pad = rc.dp(16f)
            val tw = rc.measureText(msg, size).coerceAtMost(rc.w - pad * 4)
            val bw = tw + pad * 2; val bh = rc.dp(48f)
            val bx = (rc.w - bw) / 2f; val by = rc.h - bh - rc.dp(32f)
            rc.solid(bx, by, bw, bh, rc.panelR, rc.panelG, rc.panelB, 0.95f)
            if (Diag.toastInfo) rc.border(bx, by, bw, bh, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB)
            else rc.border(bx, by, bw, bh, rc.dp(2f), rc.badR, rc.badG, rc.badB)
            rc.textClipped(msg, bx + pad, rc.textMidY(by, bh, size), size, tw,
                if (Diag.toastInfo) rc.textR else rc.badR, if (Diag.toastInfo) rc.textG else rc.badG,
                if (Diag.toastInfo) rc.textB else rc.badB)
        }
    }

    private fun animateScroll(dt: Float) {
        val target = scrollTarget
        if (target != null) {
            val d = target - scrollY
            // Within half a pixel it snaps and stops. Otherwise each frame closes 1 − 0.0001^dt of
            // the gap, at least 20%: at dt 0.016 that is about 14%, raised to 20%; at dt 0.1 about
            // 60%.
            if (abs(d) < 0.5f) { scrollY = target; scrollTarget = null }
            else scrollY += d * (1f - Math.pow(0.0001, dt.toDouble()).toFloat()).coerceIn(0.2f, 1f)
        } else if (scrollVelocity != 0f) {
            // A fling moves velocity × dt and decays by e^(−3dt), stopping at either end or below
            // 20 px/s. E.g. 1000 px/s at dt 0.016 moves 16 px and slows to about 953 px/s.
            val next = (scrollY + scrollVelocity * dt).coerceIn(0f, maxScrollY())
            val slowed = scrollVelocity * Math.exp(-3.0 * dt).toFloat()
            scrollVelocity = if (next <= 0f || next >= maxScrollY() || abs(slowed) < 20f) 0f else slowed
            scrollY = next
        }
    }

    // ── Gestures ──────────────────────────────────────────────────────

    private enum class Drag { NONE, VERTICAL, HORIZONTAL, WIDGET }
    private var drag = Drag.NONE
    private var downX = 0f; private var downY = 0f
    private var lastX = 0f; private var lastY = 0f; private var lastT = 0L
    private var velX = 0f; private var velY = 0f
    private var scrollAtDown = 0f
    /**
     * The widget under the finger at down; a drag starting on one with onDrag goes to it instead
     * of scrolling.
     */
    private var downWidget: Focusable? = null

    /** Turns this frame's pointer samples into taps, drags, scrolls and pulls; returns them as
     *  [Touch]es for the screen. */
    private fun gestures(): List<Touch> {
        // No samples means no touches and no gesture change this frame.
        if (pointerQueue.isEmpty()) return emptyList()
        val out = ArrayList<Touch>()
        // Movement must pass 8 dp on either axis before a drag kind is chosen; a release below
        // that is a tap.
        val slop = 8f * density
        while (true) {
            val p = pointerQueue.poll() ?: break
            // Every raw sample is also passed to the screen, whatever gesture it belongs to.
            out.add(Touch(p.action, p.x, p.y))
            when (p.action) {
                MotionEvent.ACTION_DOWN -> {
                    drag = Drag.NONE
                    downX = p.x; downY = p.y; lastX = p.x; lastY = p.y; lastT = p.t
                    velX = 0f; velY = 0f
                    touchDownY = p.y
                    scrollAtDown = scrollY
                    // A new touch stops any glide or fling at once.
                    scrollTarget = null; scrollVelocity = 0f
                    downWidget = registry.hit(p.x, p.y)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = p.x - downX; val dy = p.y - downY
                    // The kind is fixed on the first sample past slop and kept until release; the
                    // larger axis decides, vertical on a tie.
                    if (drag == Drag.NONE && (abs(dx) > slop || abs(dy) > slop)) {
                        drag = when {
                            downWidget?.onDrag != null -> Drag.WIDGET
                            abs(dx) > abs(dy) -> Drag.HORIZONTAL
                            else -> Drag.VERTICAL
                        }
                    }
                    // Velocity blends 60% of the latest sample with 40% of the previous value,
                    // with a step of at least 1 ms. E.g. 12 px in 10 ms is 1200 px/s, which
                    // blended with 800 gives 1040.
                    val t = (p.t - lastT).coerceAtLeast(1L) / 1000f
                    velX = 0.6f * ((p.x - lastX) / t) + 0.4f * velX
                    velY = 0.6f * ((p.y - lastY) / t) + 0.4f * velY
                    when (drag) {
                        // The widget gets each sample's vertical step, positive when the finger
                        // moves up.
                        Drag.WIDGET -> downWidget?.onDrag?.invoke(lastY - p.y)
                        Drag.HORIZONTAL -> onHorizontalScroll?.invoke(-dx)
                        Drag.VERTICAL -> {
                            // Content follows the finger from where it stood at down; a negative y
                            // is the overshoot past the top.
                            val y = scrollAtDown - dy
                            // Pulling down past the top opens the pull-to-refresh gap.
                            pullY = if (y < 0f) -y else 0f
                            scrollY = y.coerceIn(0f, maxScrollY())
                        }
                        Drag.NONE -> {}
                    }
                    lastX = p.x; lastY = p.y; lastT = p.t
                }
                MotionEvent.ACTION_UP -> {
                    when (drag) {
                        // A tap is hit-tested at the release point; a focusable widget takes focus
                        // before its action runs.
                        Drag.NONE -> registry.hit(p.x, p.y)?.let { w ->
                            if (w.navigable) focusManager.focusOn(w.id)
                            w.action()
                        }
                        Drag.HORIZONTAL -> onHorizontalFling?.invoke(-velX)
                        Drag.VERTICAL -> {
                            val pulled = pullY
                            pullY = 0f
                            // A pulled release fires the refresh callback instead of flinging; the
                            // sign turns finger velocity into scroll direction.
                            if (pulled > 0f) onPullRelease?.invoke(pulled)
                            else scrollVelocity = -velY
                        }
                        Drag.WIDGET -> {}
                    }
                    drag = Drag.NONE; downWidget = null
                }
                // A cancelled gesture ends with no tap, fling or pull callback.
                MotionEvent.ACTION_CANCEL -> { drag = Drag.NONE; downWidget = null; pullY = 0f }
            }
        }
        return out
    }

    // ── Platform callbacks (set by the Activity) ──────────────────────

    @Volatile var onMainThread: ((Runnable) -> Unit)? = null
    @Volatile var onPromptText: ((title: String, hint: String, initial: String, password: Boolean, onResult: (String?) -> Unit) -> Unit)? = null
    @Volatile var onPromptCredentials: ((titlePrefix: String, suggestUser: String, onResult: (Pair<String, String>?) -> Unit) -> Unit)? = null
    @Volatile var onPromptChoice: ((title: String, options: List<String>, selected: Int, onResult: (Int?) -> Unit) -> Unit)? = null
    @Volatile var onPromptMultiChoice: ((title: String, items: List<String>, checked: BooleanArray, onResult: (BooleanArray?) -> Unit) -> Unit)? = null
    @Volatile var onOpenDocumentTree: ((onResult: (Uri?) -> Unit) -> Unit)? = null
    @Volatile var onRequestPermissions: ((perms: Array<String>, onResult: (granted: Boolean) -> Unit) -> Unit)? = null

    private companion object {
        /**
         * How long a Diag toast stays on screen, in milliseconds.
         */
        const val TOAST_MS = 3500L
    }
}
