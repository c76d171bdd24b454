/*
 * Runs a step-by-step screen for adding or re-editing a library source: a device folder, an SMB
 * share, a server login or IPTV categories. Steps live on a stack. Input goes through update and
 * back, and draw renders whichever step is on top. Slow work (share listing, connecting, folder
 * lookup, adding a source) runs on plain threads that write volatile fields and then bump rev. On
 * the next frame draw sees the new rev, resets focus and lays the rows out again. init must run
 * before update or draw, and cleanup stops discovery and closes any open share connection.
 */
package com.jalnonia.v2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import com.jalnonia.Config
import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.local.Iptv
import com.jalnonia.local.Library
import com.jalnonia.local.LibraryDb
import com.jalnonia.local.LibraryFs
import com.jalnonia.local.LibraryScanner
import com.jalnonia.local.SmbDiscovery
import com.jalnonia.local.SmbSource
import jcifs.smb.SmbAuthException
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.math.min
import kotlin.math.sin

/**
 * Wizard for adding a library source: a folder on this device, a network share or a server.
 * Each step is pushed on a stack so back walks the way it came.
 */
class AddContentState(private val editing: String? = null) : GameState {
    /**
     * Recomputed at the start of every draw from the screen width, so layout helpers called before
     * the first draw would see zero.
     */
    private var pad = 0f
    private var contentW = 0f

    /**
     * Focus highlight: on e-ink the fill stays at a steady 0.15 alpha, otherwise it pulses between
     * 0.10 and 0.20 as sin(animTime*4) swings between -1 and 1.
     */
    private fun focusFill(rc: RC, x:Float,y:Float,w:Float,h:Float){rc.solid(x,y,w,h, rc.accentR,rc.accentG,rc.accentB,
        if (rc.eink) 0.15f else 0.15f + sin(animTime*4f)*0.05f); rc.border(x,y,w,h, rc.dp(3f), rc.accentR,rc.accentG,rc.accentB) }

    /**
     * Guarded by synchronized(steps) everywhere, because worker threads (the server login,
     * failBack) push and pop steps while the UI thread reads the top.
     */
    private val steps = ArrayDeque<Step>()

    /**
     * An empty stack reads as WHERE, so draw always has a step to show.
     */
    private val step: Step
        get() = synchronized(steps) { steps.lastOrNull() ?: Step.WHERE }

    /**
     * Set from callbacks or threads; update acts on it on the next frame by going back, so leaving
     * always happens on the input path.
     */
    @Volatile private var leave = false
    /**
     * Bumped by every state change; draw compares it with seededRev to know when to reset focus
     * and the row positions.
     */
    @Volatile internal var rev = 0

    // Listing state
    @Volatile private var server: SmbDiscovery.Server? = null
    @Volatile private var shares = emptyList<String>()
    @Volatile private var folders = emptyList<String>()
    @Volatile private var deviceFolders = emptyList<File>()
    /**
     * Alongside null, deviceFolders stays empty while the storage roots are listed.
     */
    @Volatile private var deviceDir: File? = null      // null lists the storage roots

    /**
     * Null until canPickFolder first runs; after that the package manager is not queried again.
     */
    private var treePickerKnown: Boolean? = null       // cached answer of canPickFolder
    @Volatile private var loading = false
    @Volatile private var loadError: String? = null
    @Volatile private var needsAuth = false

    private var discovery: SmbDiscovery? = null

    /**
     * Makes drawServers move focus to the first discovered server only once per discovery run.
     */
    private var serverFocused = false

    /**
     * Null means no credentials. signIn turns empty input into null, and openServer and
     * enterAddress clear both for a new host.
     */
    private var user: String? = null
    private var password: String? = null

    // The share being browsed
    internal var smb: SmbSource? = null
    @Volatile internal var share = ""
    @Volatile internal var path = ""                    // folder inside the share, "" for its root

    @Volatile internal var found: Found? = null

    @Volatile internal var lookFailed = false

    @Volatile private var chosen: Chosen? = null
    // Id of the source this one replaces when editing
    internal var replacing: String? = null

    @Volatile internal var workingTitle = ""
    @Volatile internal var workingLine = ""
    @Volatile internal var doneTitle = ""
    @Volatile internal var doneLine = ""
    @Volatile internal var doneIsError = false

    @Volatile internal var note = ""
    @Volatile internal var noteIsError = false

    /**
     * Scroll value at the time of the last draw, used by placed to turn screen y into content y.
     */
    private var drawnScroll = 0f
    /**
     * Focus id mapped to (content y, height) for each focusable row drawn, read by
     * keepFocusInView.
     */
    private val rects = ConcurrentHashMap<String, Pair<Float, Float>>()

    private var lastFocus: String? = null
    private var screenH = 0f
    private var seededStep: Step? = null
    /**
     * -1 never matches rev, which starts at 0, so the first draw always seeds focus.
     */
    private var seededRev = -1

    /**
     * Id of the source being added; while it is set, update copies the scanner's detail line into
     * workingLine if the scan belongs to this source.
     */
    @Volatile internal var scanningId: String? = null

    // Kind of the source being edited, null when adding
    private var currentKind: LibraryDb.Kind? = null

    private var animTime = 0f
    private var appRef: App? = null

    /**
     * Adding starts at WHERE. Editing skips ahead: IPTV sources go to category choice, other
     * sources go straight to the KIND step for their folder. If the source id is no longer in the
     * library, the screen falls back to a fresh WHERE step.
     */
    override fun init(app: App) {
        appRef = app
        app.scrollY = 0f
        synchronized(steps) { steps.clear() }
        val srcId = editing
        val src = if (srcId != null) Library.sources().firstOrNull { it.id == srcId } else null
        // Editing an id that is no longer in the library is treated like adding from scratch.
        if (src == null) { go(Step.WHERE); return }
        // Editing an IPTV source goes straight to its categories
        if (Iptv.isIptvSource(src)) {
            val acc = Iptv.account(Library.db())
            // Without a saved account there is nothing to edit, so the screen closes on the next
            // update.
            if (acc != null) chooseIptvCategories(app, acc) else leave = true
            return
        }
        val fs = LibraryFs.of(src)
        currentKind = src.kind
        // The copied source keeps src.id and passing src.id as previous makes addChosen remove the
        // old entry first, so changing kind replaces the source instead of duplicating it.
        if (fs != null) chooseFolder(Chosen(
            label = src.label,
            where = whereOf(src),
            fs = { fs },
            source = { k -> src.copy(kind = k) }), src.id)
        else leave = true
    }

    // ── Steps ──────────────────────────────────────────────────────────────

    internal fun go(s: Step) { synchronized(steps) { steps.addLast(s) }; note = ""; noteIsError = false; appRef?.let { it.scrollY = 0f }; rev++ }

    /**
     * Swaps the top step instead of stacking, so back from the new step does not return to the one
     * replaced (the server login uses it to turn WORKING into DONE).
     */
    internal fun replaceTop(s: Step) { synchronized(steps) { steps.removeLastOrNull(); steps.addLast(s) }; note = ""; noteIsError = false; appRef?.let { it.scrollY = 0f }; rev++ }

    /**
     * Some steps handle back inside themselves before the stack is popped. WORKING ignores it,
     * DONE finishes, device browsing climbs one folder, and share browsing climbs one path level.
     * Anything else pops a step, or leaves the screen when none remain.
     */
    private fun back(app: App) {
        when (step) {
            Step.WORKING -> return
            // At a storage root the parent becomes null, which returns to the list of roots; with
            // deviceDir already null the let is skipped and the step is popped.
            Step.BROWSE_DEVICE -> deviceDir?.let {
                val roots = storageRoots(app).map { r -> r.second }
                val above = if (it in roots) null else it.parentFile
                openDeviceDir(app, above)
                return
            }
            Step.DONE -> { finish(app); return }
            // Climbing is blocked while a listing runs. Example: path "TV/Kids" opens "TV", and
            // "TV" opens "" (the share root), because substringBeforeLast returns the fallback
            // when there is no slash.
            Step.BROWSE_SHARE -> if (path.isNotEmpty() && !loading) {
                openFolder(path.substringBeforeLast('/', ""))
                return
            }
            else -> {}
        }
        // Leaving these steps releases what they started: the discovery scan, or the share
        // connection.
        if (step == Step.SERVERS) { discovery?.stop(); discovery = null }
        if (step == Step.BROWSE_SHARE) closeSmb()
        val more: Boolean
        synchronized(steps) { steps.removeLastOrNull(); more = steps.isNotEmpty() }
        // The note and scroll are cleared as go does; an empty stack hands back to the app.
        if (more) { note = ""; noteIsError = false; app.scrollY = 0f; rev++ } else app.goBack()
    }

    private fun finish(app: App) {
        // When editing, the screen returns to where it was opened from; when adding, it goes home.
        if (editing != null) app.goBack() else app.resetToHome()
    }

    // ── Input ──────────────────────────────────────────────────────────────

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Checked before input so a pending leave wins over other actions this frame.
        if (leave) { leave = false; app.goBack(); return }
        // Only the first BACK of a frame is handled, and the rest of that frame's work is skipped.
        for (a in actions) if (a == Action.BACK) { back(app); return }
        keepFocusInView(app)
        // Show the scanner's progress while our source is being scanned.
        val sc = scanningId
        if (sc != null) {
            val st = LibraryScanner.state
            if (st is LibraryScanner.State.Scanning && st.sourceId == sc) workingLine = st.detail
        }
    }

    /** Leaves the working step; with nothing left to go back to, shows [reason] as the outcome. */
    internal fun failBack(reason: String) {
        // Shows why the work failed. If the stack still holds the step before WORKING, the reason
        // appears as a note there. If WORKING was the only step (as when init goes straight to
        // IPTV categories), the reason becomes a DONE error page. An empty reason with no step
        // left just closes the screen.
        val empty: Boolean
        synchronized(steps) {
            if (steps.lastOrNull() == Step.WORKING) steps.removeLastOrNull()
            empty = steps.isEmpty()
        }
        if (empty) {
            if (reason.isEmpty()) { leave = true; return }
            doneTitle = workingTitle
            doneLine = reason
            doneIsError = true
            go(Step.DONE)
            return
        }
        note = reason
        // An empty reason clears the note without marking an error.
        noteIsError = reason.isNotEmpty()
        rev++
    }

    // ── Where ──────────────────────────────────────────────────────────────

    private fun chooseWhere(app: App, id: String) = when (id) {
        "folder" -> startDeviceFolder(app)
        "server" -> startServer(app)
        "share"  -> { go(Step.SERVERS); startDiscovery(app) }
        "iptv" -> startIptv(app)
        else -> Unit
    }

    // Uses the system tree picker where there is one, otherwise browses the filesystem itself.
    private fun startDeviceFolder(app: App) {
        // The callback receives null when the picker is cancelled, and nothing changes. Otherwise
        // the last path segment after ':' and '/' becomes the label, with "Folder" when that is
        // empty.
        if (canPickFolder(app)) { app.onOpenDocumentTree?.invoke { uri ->
            if (uri == null) return@invoke
            // example1234:Movies  ->  the folder the user actually picked.
            val name = uri.lastPathSegment?.substringAfterLast(':')
                ?.substringAfterLast('/')?.ifEmpty { null } ?: "Folder"
            chooseFolder(Chosen(name, Lang.s("on_this_device"),
                fs = SafFsFactory(app, uri),
                source = SafSourceMapper("folder|$uri", uri, name)))
        }; return }
        // Without a permission-request hook the device-folder option does nothing.
        val req = app.onRequestPermissions ?: return
        // From Android 13 (TIRAMISU) video access needs READ_MEDIA_VIDEO; older versions use
        // READ_EXTERNAL_STORAGE.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        // On grant the roots are listed first and then BROWSE_DEVICE is pushed; a refusal only
        // shows an error note on the current step.
        req(perms) { granted ->
            if (!granted) { note = Lang.s("need_video_permission"); noteIsError = true }
            else { openDeviceDir(app, null); go(Step.BROWSE_DEVICE) }
        }
    }

    // ── Device folder ───────────────────────────────────────────────────────

    /** Whether a document tree picker is available; never used on TV. */
    private fun canPickFolder(app: App): Boolean = treePickerKnown ?: (!app.isTV() && app.context.packageManager
        .queryIntentActivities(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 0).isNotEmpty()).also { treePickerKnown = it }

    /** Mounted storage volumes, falling back to the primary external storage. */
    private fun storageRoots(app: App): List<Pair<String, File>> {
        // StorageVolume.directory exists only from Android 11 (R). On older versions every volume
        // maps to null, so the list is always empty and the primary external storage is used
        // instead.
        val sm = app.context.getSystemService(StorageManager::class.java)
        val volumes = sm?.storageVolumes.orEmpty().mapNotNull { v ->
            val dir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) v.directory else null
            dir?.takeIf { it.isDirectory }?.let { v.getDescription(app.context) to it }
        }
        // The labels come from each volume's own description; only the fallback uses the fixed
        // "Internal storage" label.
        if (volumes.isNotEmpty()) return volumes
        val primary = Environment.getExternalStorageDirectory()
        return if (primary.isDirectory) listOf("Internal storage" to primary) else emptyList()
    }

    private fun openDeviceDir(app: App, dir: File?) {
        deviceDir = dir
        // listFiles returns null for unreadable folders, which shows as no subfolders. Hidden dot
        // folders are left out, and names are sorted without regard to case.
        deviceFolders = dir?.let { d -> (d.listFiles() ?: emptyArray()).filter { it.isDirectory && !it.name.startsWith(".") }
            .sortedBy { it.name.lowercase() } } ?: emptyList()
        app.scrollY = 0f
        rev++
    }

    // ── Servers ────────────────────────────────────────────────────────────

    private fun startDiscovery(app: App) {
        // Cleared so the first server found in this new run takes focus again.
        serverFocused = false
        discovery?.stop()
        // Any earlier scan is stopped first, so only one discovery runs at a time.
        discovery = SmbDiscovery(app.context) {}.also { it.start() }
    }

    private fun openServer(host: String, named: String?) {
        // A host typed or picked by hand gets the "manual" tag, and credentials from an earlier
        // host are dropped.
        server = SmbDiscovery.Server(host, named, "manual")
        user = null; password = null
        go(Step.SHARES)
        loadShares()
    }

    // ── Shares ─────────────────────────────────────────────────────────────

    internal fun loadShares() {
        // Clears the old result and error first, so drawShares shows the loading line until the
        // thread finishes.
        val srv = server ?: return
        loading = true; needsAuth = false; loadError = null; shares = emptyList()
        // Credentials are copied before the thread starts, so a later sign-in cannot change them
        // halfway through a request.
        val (u, p) = user to password
        thread(name = "add-shares") { try {
            shares = SmbSource.shares(srv.address, u, p)
            // A server with no shares takes the error branch of drawShares, which offers sign-in
            // and retry.
            if (shares.isEmpty()) loadError="—"
        } catch (_: SmbAuthException) { needsAuth = true
        } catch (e: Exception) { Diag.report("add:shares", e, srv.address); loadError = e.message ?: e.javaClass.simpleName }
            // Runs after either outcome, so the loading line always ends.
            loading = false; rev++ }
    }

    /** Ask for credentials, then run [then]. */
    private fun signIn(app: App, then: () -> Unit) {
        val srv = server ?: return
        // The prompt is prefilled with the current user. Cancelling returns null and leaves
        // everything as it was, and [then] runs only after new credentials are stored.
        app.onPromptCredentials?.invoke(srv.display, user ?: "") { credentials ->
            if (credentials == null) return@invoke
            user = credentials.first.ifEmpty { null }
            password = credentials.second.ifEmpty { null }
            then()
        }
    }

    /** Typed address: "host" lists its shares, "host/share/path" opens that folder. */
    private fun enterAddress(app: App) {
        app.onPromptText?.invoke(Lang.s("server_address"), "192.168.1.10  ·  nas/share", "", false) { raw ->
            if (raw == null) return@invoke
            val s = raw.trim().removePrefix("smb://").trim('/')
            if (s.isEmpty()) return@invoke
            val host   = s.substringBefore('/')
            val rest   = s.substringAfter('/', "")
         if (rest.isEmpty()) openServer(host, null)
            else {
                // SHARES is never pushed on this path, so back from the share root returns to the
                // server list.
                server = SmbDiscovery.Server(host, null, "manual"); user = null; password = null
                openShare(rest.substringBefore('/'), rest.substringAfter('/', ""))
            }
        }
    }

    // ── Browse ─────────────────────────────────────────────────────────────

    /** Start at [startPath] when the address already named a folder under the share. */
    internal fun openShare(name: String, startPath: String = "") {
        val srv  = server ?: return
        // An open connection to this share is reused by the thread; one to another share is
        // closed. smb stays null until a listing succeeds, so openFolder cannot run on a half-open
        // share.
        if (smb?.let { it.host != srv.address || it.share != name } == true) closeSmb()
        val prev = smb; smb = null
        // Captured under this open's number; closeSmb or a later openShare raise smbOpens, and the
        // finishing thread then discards its connection.
        val opening = ++smbOpens
        share = name; path = startPath; folders = emptyList()
        loading = true; loadError = null; needsAuth = false
        // The step is pushed only once; reopening from inside the share reuses the current
        // BROWSE_SHARE entry.
        if (step != Step.BROWSE_SHARE) go(Step.BROWSE_SHARE)
        val (u, p) = user to password
        thread(name = "add-open") { var s = prev
            try {
                // listInto catches its own errors, so these catch blocks see failures of connect;
                // a failed connect leaves s null and there is nothing to close.
                if (s == null) s = SmbSource.connect(srv.address, name, u, p)
                listInto(s, startPath)
            } catch (_: SmbAuthException) { needsAuth = true; loading = false; rev++
                return@thread
            } catch (e: Exception) { Diag.report("add:open", e, "${srv.address}/$name")
                if (s != null) closeQuietly(s); loadError = e.message ?: e.javaClass.simpleName; loading = false; rev++
                return@thread }
            // The connection is published only after the first listing worked, and only while no
            // other share was opened and the share was not left meanwhile; else it is closed.
            if (synchronized(this) { (opening == smbOpens).also { if (it) smb = s } }) return@thread
            closeQuietly(s) }
    }

    /**
     * Ignored until a connection is published; the path changes only when the listing succeeds, so
     * a failed listing leaves the header on the old folder.
     */
    private fun openFolder(newPath: String) {
        val s = smb ?: return
        loading = true; loadError = null
        thread(name = "add-list") { listInto(s, newPath) }
    }

    /**
     * Runs on a worker thread. Folders starting with '.' or '@' are hidden, the scroll resets only
     * on success, and loading is cleared and rev bumped whatever the outcome.
     */
    internal fun listInto(s: SmbSource, newPath: String) {
        try {
            folders = s.list(newPath).filter { it.isDirectory && !it.name.startsWith(".")
                    && !it.name.startsWith("@") }.map { it.name }
            path = newPath
            appRef?.let { it.scrollY = 0f }
        } catch (_: SmbAuthException) { needsAuth = true
        } catch (e: Exception) { Diag.report("add:list", e, "$share/$newPath"); loadError = e.message ?: e.javaClass.simpleName }
        loading = false; rev++
    }

    /**
     * Close errors are only reported, so callers on the UI and worker threads never see them.
     */
    internal fun closeQuietly(s: SmbSource) {
        try { s.close() } catch (e: Exception) { Diag.report("add:close", e)  }
    }

    // Counts share opens and closes, so an open that finishes late knows it is out of date.
    @Volatile private var smbOpens = 0

    private fun closeSmb() {
        // Raising smbOpens under the same lock that openShare uses to publish makes any open still
        // in flight discard its connection. The taken connection is closed on a thread so the
        // caller does not wait for the network.
        val s = synchronized(this) { smbOpens++; smb.also { smb = null } } ?: return
        thread(name = "add-close") { closeQuietly(s) }
    }

    // ── Choosing a folder ──────────────────────────────────────────────────

    private fun chooseShareFolder() {
        // Fields are copied to locals so the factories keep this exact share and folder even if
        // browsing continues.
        val srv = server ?: return
        val address = srv.address
        val share = share
        val path = path
        val user = user
        val password = password
        // The label is the last folder name, or the share name at the root.
        val label = path.substringAfterLast('/').ifEmpty { share }
        // Host and share are lowercased but the path is not. Example: address "NAS", share
        // "Media", path "TV/Kids" gives id "smb|nas|media|TV/Kids" and label "Kids".
        val id = "smb|${address.lowercase()}|${share.lowercase()}|$path"
        chooseFolder(Chosen(
            label   = label,
            where   = srv.display + "/" + share + if (path.isEmpty()) "" else "/$path",
            fs      = ShareFolderFsFactory(address, share, user, password, path),
            source  = ShareFolderSourceFactory(id, address, share, path, user, password, label),
        ))
    }

    /**
     * found and lookFailed are reset so drawKind shows the looking line until one of them changes;
     * the lookup thread is given both the tree and this state.
     */
    internal fun chooseFolder(tree: Chosen, previous: String? = null) {
        chosen = tree; replacing = previous
        found = null; lookFailed = false
        go(Step.KIND)
        thread(name = "add-look", block = ChooseFolderLookup(tree, this))
    }

    private fun addChosen(kind: LibraryDb.Kind) {
        val pick = chosen ?: return
        // Ignores a second tap once WORKING is on top, so one pick starts one add.
        if (step != Step.KIND) return
        // Same kind as before: nothing to change.
        if (kind == currentKind) { leave = true; return }
        workingTitle = pick.label; workingLine = Lang.s("adding")
        go(Step.WORKING)
        val s = pick.source(kind)
        // Set before the thread starts so update can mirror scanner progress right away.
        scanningId = s.id
        thread(name = "add-source") {
            // The old entry is removed first on the same thread, so the replacement is added after
            // it is gone.
            replacing?.let { Library.removeSource(it) }
            // Runs when the scan finishes: DONE with the counts, or back to KIND with the reason.
            Library.addSource(s, AddChosenDoneCallback(this, pick, kind))
        }
    }

    /**
     * Prefills the server login with the stored user name, or "" when none is stored.
     */
    internal fun savedUser(app: App): String =
        app.context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).getString("login_user", "") ?: ""

    // ── Server ─────────────────────────────────────────────────────────────

    private fun startServer(app: App) {
        // Both prompt hooks are needed; without either, choosing a server does nothing.
        val prompt = app.onPromptText ?: return
        val ask    = app.onPromptCredentials ?: return
        prompt(Lang.s("onb_server"), "192.168.1.10:8900", Config.serverUrl, false) address@{ url ->
            if (url == null) return@address
            ask(url, savedUser(app)) login@{ credentials ->
                if (credentials == null) return@login
                workingTitle = Lang.s("onb_server"); workingLine = Lang.s("signing_in")
                // WORKING is pushed on the UI thread before the thread starts, so failBack and
                // replaceTop always find it on top.
                go(Step.WORKING)
                thread(name = "add-server") {
                    try {
                        app.connectServer(url, credentials.first, credentials.second)
                        doneTitle = workingTitle
                        doneLine = Lang.s("connected_to", Config.serverHost)
                        doneIsError = false
                        // The login step is swapped for DONE, so back does not return to the
                        // spinner.
                        replaceTop(Step.DONE)
                    } catch (e: Exception) {
                        Diag.report("add:server", e, url)
                        failBack(e.message ?: e.javaClass.simpleName)
                    }
                }
            }
        }
    }

    // ── IPTV ───────────────────────────────────────────────────────────────

    private fun startIptv(app: App) {
        // Both hooks are checked here, although only the text prompt runs now; the handler gets
        // the credential prompt, the saved account, this state and the app.
        val prompt = app.onPromptText ?: return
        val ask    = app.onPromptCredentials ?: return
        // Prefill the portal of the saved account
        val prev  = Iptv.account(Library.db())
        prompt("IPTV portal", "http://portal.example.com:8080", prev?.host ?: "", false, IptvUrlHandler(ask, prev, this, app))
    }

    /**
     * The multi-choice hook is required. WORKING is shown while the thread runs, and the thread
     * gets the account, this state and the hook.
     */
    internal fun chooseIptvCategories(app: App, acc: Iptv.Account) {
        val choose = app.onPromptMultiChoice ?: return
        workingTitle = "IPTV"; workingLine = Lang.s("signing_in")
        go(Step.WORKING)
        // The saved categories are offered as preselected, films first and then series.
        thread(name = "add-iptv", block = IptvLoadCategories(acc, this, choose))
    }

    /**
     * Builds the line shown under the label on the KIND step for an edited source, e.g. host
     * "nas", share "Media", path "" gives "nas/Media".
     */
    private fun whereOf(src: LibraryDb.Source): String =
        if (src.type == "folder") Lang.s("on_this_device") else src.host + "/" + src.share + if (src.path.isEmpty()) "" else "/${src.path}"

    // ── Draw ───────────────────────────────────────────────────────────────

    override fun draw(app: App, rc: RC) {
        // Per-frame layout. pad and contentW come from this frame's size, and animTime advances
        // 0.016 each frame. Whenever the step or rev changes, focus and the saved row positions
        // are cleared so rows marked initial can claim focus again.
        pad = rc.dp(24f)
        contentW = rc.w - pad * 2
        animTime += 0.016f
        rc.bg()
        val s = step
        if (s != seededStep || rev != seededRev) {
            seededStep = s; seededRev = rev
            app.focusManager.reset(); lastFocus = null; rects.clear()
        }
        // y is in screen coordinates: content shifted up by the current scroll.
        var y = pad - app.scrollY
        drawnScroll = app.scrollY
        screenH = rc.h

        y = drawHeader(app, rc, y, when (s) {
            Step.WHERE -> Lang.s("add_content")
            Step.SERVERS -> Lang.s("onb_share")
            Step.SHARES -> server?.display ?: Lang.s("shares")
            Step.BROWSE_SHARE -> listOfNotNull(server?.display, share, path.ifEmpty { null }).joinToString("  /  ")
            // A storage root shows its volume label, a deeper folder its own name, and the list of
            // roots a generic title.
            Step.BROWSE_DEVICE -> deviceDir?.let { d -> storageRoots(app).firstOrNull { it.second == d }?.first ?: d.name } ?: Lang.s("onb_folder")
            Step.KIND -> Lang.s("whats_inside")
            Step.WORKING -> workingTitle
            Step.DONE -> doneTitle
        }, back = s != Step.WORKING)

        if (note.isNotEmpty()) {
            y = drawWrapped(rc, note, y, rc.sp(13), if (noteIsError) floatArrayOf(0.9f,0.3f,0.3f) else null) + rc.dp(8f)
        }

        y = when (s) {
            Step.WHERE -> drawWhere(app, rc, y)
            Step.SERVERS -> drawServers(app, rc, y)
            Step.SHARES -> drawShares(app, rc, y)
            Step.BROWSE_SHARE -> drawBrowseShare(app, rc, y)
            Step.BROWSE_DEVICE -> drawBrowseDevice(app, rc, y)
            Step.KIND -> drawKind(rc, y)
            Step.WORKING -> drawWorking(rc, y)
            Step.DONE -> drawDone(app, rc, y)
        }
        // Adding scrollY back converts the final screen y into the full content height used for
        // scrolling.
        app.contentHeight = y + app.scrollY + pad
    }

    // ── Server list ────────────────────────────────────────────────────────

    private fun drawServers(app: App, rc: RC, y: Float): Float {
        var y = drawSection(rc, y, Lang.s("servers_on_network"))
        val d = discovery
        // The list is read from discovery each frame, so servers show up as they are found.
        val servers = d?.servers ?: emptyList()
        // Move focus to the first server once one shows up, unless the user already went elsewhere
        if (servers.isNotEmpty() && !serverFocused) {
            serverFocused = true
            val here = app.focusManager.focusedId
            // rev++ makes the next draw reset focus, so the first server row, drawn with
            // initial=true, takes it. Focus is only moved when it sits on nothing, back or the
            // address row.
            if (here == null || here == "back" || here == "address") rev++
        }
        var first = true
        for (srv in servers) {
            // The first row in the list gets initial focus.
            y = drawRow(rc, y, "srv_${srv.address}", srv.display, srv.address, first) { openServer(srv.address, srv.name) }
            first = false
        }
        if (d != null && d.running) {
            rc.text(Lang.s("searching_network"), pad, y + rc.dp(30f), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            rc.spinner(rc.w - pad - rc.dp(24f), y + rc.dp(26f), animTime)
            y += rc.dp(56f)
        } else if (servers.isEmpty()) {
            rc.text(Lang.s("no_servers"), pad, y + rc.dp(30f), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            y += rc.dp(56f)
        }
        y += rc.dp(12f)

        // The address row takes initial focus only when no server is listed.
        y = drawRow(rc, y, "address", Lang.s("enter_address"), "", first) { enterAddress(app) }
        // Search again is offered only once the scan has stopped.
        if (d == null || !d.running)
            y = drawRow(rc, y, "again", Lang.s("search_again"), "") { startDiscovery(app) }
        return y
    }

    // ── Shares ─────────────────────────────────────────────────────────────

    private fun drawShares(app: App, rc: RC, y: Float): Float {
        var y = drawSection(rc, y, Lang.s("shares"))
        // Order matters: loading hides everything else, then a login request, then an error.
        if (loading) return drawLoading(rc, y, Lang.s("asking_server"))
        if (needsAuth) {
            y = drawWrapped(rc, Lang.s("needs_login"), y, rc.sp(14), null) + rc.dp(8f)
            return drawRow(rc, y, "signin", Lang.s("sign_in"), user ?: "", true) { signIn(app) { loadShares() } }
        }
        if (loadError != null) {
            y = drawWrapped(rc, loadError ?: "", y, rc.sp(13), floatArrayOf(0.9f,0.3f,0.3f)) + rc.dp(8f)
            // Errors offer sign-in as well as retry, so a server that fails without an auth error
            // can still get credentials.
            y = drawRow(rc, y, "signin", Lang.s("sign_in"), user ?: "", true) { signIn(app) { loadShares() } }
            return drawRow(rc, y, "retry", Lang.s("try_again"), "") { loadShares() }
        }
        var first = true
        for (s in shares) { y = drawRow(rc, y, "share_$s", s, "", first) { openShare(s) }; first = false }
        return y
    }

    // ── Browse share ───────────────────────────────────────────────────────

    private fun drawBrowseShare(app: App, rc: RC, y: Float): Float {
        var y = y
        if (loading) return drawLoading(rc, y, Lang.s("reading_folder"))
        if (needsAuth) {
            y = drawWrapped(rc, Lang.s("needs_login"), y, rc.sp(14), null) + rc.dp(8f)
            // The connection is closed first, so openShare connects again with the new credentials
            // and opens the folder that was on screen.
            return drawRow(rc, y, "signin_b", Lang.s("sign_in"), user ?: "", true) { signIn(app) { closeSmb(); openShare(share, path) } }
        }
        if (loadError != null) return drawWrapped(rc, loadError ?: "", y, rc.sp(13), floatArrayOf(0.9f,0.3f,0.3f))
        // Choosing is offered for the folder on screen, the share root included.
        y = drawPrimary(rc, y, "choose", Lang.s("choose_folder"), Lang.s("choose_folder_hint"), true) { chooseShareFolder() }
        if (folders.isNotEmpty()) {
            y = drawSection(rc, y, Lang.s("subfolders"))
            for (sub in folders)
                y = drawRow(rc, y, "dir_$sub", sub, "") {
                    // Example: at path "TV", tapping "Kids" lists "TV/Kids"; at the root the name
                    // alone is used.
                    openFolder(if (path.isEmpty()) sub else "$path/$sub")
                }
        }
        return y
    }

    // ── Browse device ──────────────────────────────────────────────────────

    private fun drawBrowseDevice(app: App, rc: RC, y: Float): Float {
        val here = deviceDir
        // No directory yet: list the storage roots, each opened on tap.
        if (here == null) {
            var y = drawSection(rc, y, Lang.s("storage"))
            var first = true
            for ((label, dir) in storageRoots(app)) {
                y = drawRow(rc, y, "vol_${dir.path}", label, dir.path, first) { openDeviceDir(app, dir) }
                first = false
            }
            return y
        }
        // The choose action gets the current directory and this state.
        var y = drawPrimary(rc, y, "choose", Lang.s("choose_folder"), Lang.s("choose_folder_hint"), true,
            ChooseDeviceFolderAction(here, this))
        if (deviceFolders.isNotEmpty()) {
            y = drawSection(rc, y, Lang.s("subfolders"))
            for (sub in deviceFolders)
                // Focus ids use the name only, which is unique within one listing.
                y = drawRow(rc, y, "ddir_${sub.name}", sub.name, "") { openDeviceDir(app, sub) }
        }

        return y
    }

    // ── Where ──────────────────────────────────────────────────────────────

    private fun drawWhere(app: App, rc: RC, y: Float): Float {
        var y = y
        y = drawWrapped(rc, Lang.s("add_where"), y, rc.sp(14), null) + rc.dp(8f)
        // The server hint names the connected host when an api already exists.
        val serverHint = if (app.api != null) Lang.s("connected_to", Config.serverHost)
        else Lang.s("onb_server_hint")

        val options = listOf(
            Triple("folder", Lang.s("onb_folder"), Lang.s("onb_folder_hint")),
            Triple("share",  Lang.s("onb_share"),  Lang.s("onb_share_hint")),
            Triple("server", Lang.s("onb_server"), serverHint),
        )
        // The first option takes initial focus.
        options.forEachIndexed { i, (id, label, hint) ->
            y = drawOption(rc, y, "where_$id", label, hint, initial = i == 0) { chooseWhere(app, id) }
        }
        return y
    }

    // ── Kind ───────────────────────────────────────────────────────────────

    private fun drawKind(rc: RC, y: Float): Float {
        var y = y
        // KIND always has a chosen folder; without one nothing is drawn below the header.
        val pick = chosen ?: return y
        y = drawWrapped(rc, "${pick.label}  ·  ${pick.where}", y, rc.sp(14), null) + rc.dp(10f)
        val f = found
        // Until the lookup answers, only the looking line shows; after a failure the kinds are
        // still offered, without counts.
        if (f == null && !lookFailed) return drawLoading(rc, y, Lang.s("looking_inside"))
        if (lookFailed) y = drawWrapped(rc, Lang.s("looked_failed"), y, rc.sp(13), floatArrayOf(0.9f,0.3f,0.3f)) + rc.dp(8f)

        val series = Lang.s("series")
        val seriesHint = if (f != null) Lang.s("found_series").format(f.series, f.episodes) else ""
        val films = Lang.s("movies")
        val filmsHint = if (f != null) Lang.s("found_films").format(f.films) else ""
        val books = Lang.s("books")
        val booksHint = if (f != null) Lang.s("found_books").format(f.books) else ""
        // Without a lookup result, SERIES stands in as the suggestion; focus goes to the current
        // kind when editing, else to this suggestion.
        val auto = f?.suggested ?: LibraryDb.Kind.SERIES
        val def  = currentKind ?: auto
        val kinds = listOf(
            Triple(LibraryDb.Kind.SERIES, series, seriesHint),
            Triple(LibraryDb.Kind.MOVIES, films, filmsHint),
            Triple(LibraryDb.Kind.BOOKS, books, booksHint))
        for ((kind, title, hint) in kinds) {
            // Example: editing a MOVIES source that the lookup thinks is SERIES gives "Movies ·
            // current" with focus and "Series · suggested" with a stronger border.
            val mark = (if (kind == currentKind) "  ·  ${Lang.s("current_kind")}" else "") +
                (if (f != null && kind == auto) "  ·  ${Lang.s("suggested")}" else "")
            y = drawOption(rc, y, "kind_${kind.name}", title, hint + mark, kind == def, f != null && kind == auto) { addChosen(kind) }
        }
        return y
    }

    /**
     * Shows workingLine, which update keeps in step with the scanner while this source is scanned.
     */
    private fun drawWorking(rc: RC, y: Float): Float = drawLoading(rc, y, workingLine)

    /**
     * The outcome line is red on error, otherwise normal text colour.
     */
    private fun drawDone(app: App, rc: RC, y: Float): Float {
        var y = y
        y = drawWrapped(rc, doneLine, y, rc.sp(16), if (doneIsError) floatArrayOf(0.9f,0.3f,0.3f) else floatArrayOf(rc.textR, rc.textG, rc.textB)) + rc.dp(16f)
        // When editing, one back button finishes. When adding, a go-home button comes with an
        // add-more row that empties the stack and restarts at WHERE.
        return if (editing != null) drawPrimary(rc, y, "finish", Lang.s("back"), "",
            true) { finish(app) }
        else drawPrimary(rc, y, "home", Lang.s("go_home"), "",
                   initial = true) { finish(app) }
            .let { drawRow(rc, it, "more", Lang.s("add_more"), "") { synchronized(steps) { steps.clear() }; go(Step.WHERE) } }
    }

    // ── Rows ───────────────────────────────────────────────────────────────

    private fun drawHeader(app: App, rc: RC, y: Float, title: String, back: Boolean): Float {
        // The arrow box width is the arrow's text width plus 24dp; the title starts 12dp after it
        // and is clipped to the rest of the content width.
        val size = rc.sp(20)
        val w: Float = rc.measureText("←", size) + rc.dp(24f)
        if (back) {
            placed("back", y, rc.dp(54f))
            // The border is drawn only while the arrow is focused.
            if (rc.focusable("back", pad, y, w, rc.dp(54f)) { back(app) })
                rc.border(pad, y, w, rc.dp(54f), rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
            rc.text("←", pad + rc.dp(12f), y + rc.dp(36f), size, rc.textR, rc.textG, rc.textB)
        }
        rc.textClipped(title, pad + w + rc.dp(12f), y + rc.dp(38f), rc.sp(22),
            contentW - w - rc.dp(12f), rc.textR, rc.textG, rc.textB)
        // The header takes 54dp plus a 14dp gap.
        return y + rc.dp(54f) + rc.dp(14f)
    }

    private fun drawSection(rc: RC, y: Float, title: String): Float {
        rc.text(title, pad, y + rc.dp(18f), rc.sp(12), rc.accentR, rc.accentG, rc.accentB)
        rc.solid(pad, y + rc.dp(26f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.3f)
        return y + rc.dp(32f)
    }

    // Word-wraps text to the content width, breaking at a space in the second half of a line.
    private fun drawWrapped(rc: RC, text: String, y: Float, size: Int, color: FloatArray?): Float {
        // Empty text takes no space, which is how an empty note or error draws nothing.
        if (text.isEmpty()) return y
        val r = color?.get(0) ?: rc.dimR
        val g = color?.get(1) ?: rc.dimG
        val b = color?.get(2) ?: rc.dimB
        var y = y
        var line = StringBuilder()
        // This local step is the line height (1.3 times the text height), not the wizard step.
        val step = rc.textHeight(size) * 1.3f
        fun flush() {
            rc.text(line.toString(), pad, y + rc.textAscent(size), size, r, g, b); line = StringBuilder(); y += step }
        for (ch in text) {
            line.append(ch)
            if (rc.measureText("$line", size) > contentW) {
                // Example: "hello wor" running past the width has its last space at 5, which is
                // over half of 9, so "hello" is drawn and "wor" carries over. With no space in the
                // second half, only the last character carries over.
                val at = line.lastIndexOf(" ").takeIf{it > line.length/2} ?: (line.length - 1)
                val head = line.substring(0, at).trimEnd()
                val tail = line.substring(at).trimStart()
                line = StringBuilder(head); flush(); line = StringBuilder(tail)
            }
        }
        // Text left over after the loop becomes the last line.
        if (line.isNotEmpty()) flush()
        return y
    }

    private fun drawLoading(rc: RC, y: Float, text: String): Float {
        rc.text(text, pad, y + rc.dp(30f), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
        rc.spinner(rc.w - pad - rc.dp(24f), y + rc.dp(26f), animTime)
        return y + rc.dp(56f)
    }

    private fun drawRow(rc: RC, y: Float, id: String, label: String, value: String, initial: Boolean = false,
                        action: () -> Unit): Float {
        // Rows reach 8dp past the padding on each side so the focus fill is wider than the text.
        val h = rc.dp(56f)
        val x = pad - rc.dp(8f)
        val w = contentW + rc.dp(16f)
        placed(id, y, h)
        if (rc.focusable(id, x, y, w, h, initial = initial) { action() }) focusFill(rc, x, y, w, h)
        val labelSize = rc.sp(16)
        val valueSize = rc.sp(13)
        // Room kept on the right for the value, at most 45% of the width
        val valueW = if (value.isEmpty()) 0f else min(rc.measureText(value, valueSize), contentW * 0.45f) + rc.dp(16f)
        rc.textClipped(label, pad, rc.textMidY(y, h, labelSize), labelSize, contentW - valueW, rc.textR, rc.textG, rc.textB)
        if (value.isNotEmpty()) {
            val vx = rc.w - pad - valueW
            rc.textClipped(value, vx + rc.dp(16f), rc.textMidY(y, h, valueSize), valueSize, valueW - rc.dp(16f),
                rc.dimR, rc.dimG, rc.dimB)
        }
        rc.solid(pad, y + h - rc.dp(1f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.2f)
        return y + h
    }

    private fun drawOption(rc: RC, y: Float, id: String, label: String, hint: String, initial: Boolean = false,
                           strong: Boolean = false, action: () -> Unit): Float {
        // Options are 76dp tall with a 10dp gap below each.
        val h = rc.dp(76f)
        val gap = rc.dp(10f)
        placed(id, y, h)
        rc.solid(pad, y, contentW, h, rc.panelR, rc.panelG, rc.panelB)
        // strong adds a thin accent border, used for the suggested kind.
        if (strong) rc.border(pad, y, contentW, h, rc.dp(1f), rc.accentR, rc.accentG, rc.accentB, 0.7f)
        if (rc.focusable(id, pad, y, contentW, h, initial = initial) { action() }) focusFill(rc, pad, y, contentW, h)
        else if (rc.eink) rc.border(pad, y, contentW, h, rc.dp(1f), rc.textR, rc.textG, rc.textB)
        rc.textClipped(label, pad + rc.dp(18f), y + rc.dp(32f), rc.sp(17), contentW - rc.dp(36f),
            rc.textR, rc.textG, rc.textB)
        if (hint.isNotEmpty())
            rc.textClipped(hint, pad + rc.dp(18f), y + rc.dp(58f), rc.sp(13), contentW - rc.dp(36f),
                rc.dimR, rc.dimG, rc.dimB)
        return y + h + gap
    }

    private fun drawPrimary(rc: RC, y: Float, id: String, label: String, hint: String, initial: Boolean,
                            action: () -> Unit): Float {
        // Without a hint the button is 56dp and the label is centred; with one it is 76dp with the
        // hint below.
        val h = rc.dp(if (hint.isEmpty()) 56f else 76f)
        placed(id, y, h)
        // On e-ink the accent fill is transparent and only the border shows.
        rc.solid(pad, y, contentW, h, rc.accentR, rc.accentG, rc.accentB, if (rc.eink) 0f else 0.25f)
        rc.border(pad, y, contentW, h, rc.dp(1f), rc.accentR, rc.accentG, rc.accentB)
        if (rc.focusable(id, pad, y, contentW, h, initial = initial) { action() }) focusFill(rc, pad, y, contentW, h)
        rc.textClipped(label, pad + rc.dp(18f),
            if (hint.isEmpty()) rc.textMidY(y, h, rc.sp(17)) else y + rc.dp(32f), rc.sp(17),
            contentW - rc.dp(36f), rc.textR, rc.textG, rc.textB)
        if (hint.isNotEmpty())
            rc.textClipped(hint, pad + rc.dp(18f), y + rc.dp(58f), rc.sp(13), contentW - rc.dp(36f),
                rc.dimR, rc.dimG, rc.dimB)
        return y + h + rc.dp(16f)
    }

    /** Remembers where a focusable row sits in content coordinates, for keepFocusInView. */
    private fun placed(id: String, y: Float, h: Float) { rects[id] = (y + drawnScroll) to h }

    /**
     * Runs on update and scrolls only when focus moves to another row. Rows that end above one
     * screen minus the margin scroll back to the top. Others scroll just enough to sit inside the
     * margin. Example: screenH 1000, pad 24 gives margin 48, and a row at 1200 with height 56 at
     * scroll 0 scrolls to 1256 - 1000 + 48 = 304.
     */
    private fun keepFocusInView(app: App) {
        val id = app.focusManager.focusedId
        // Nothing happens before the first draw, since screenH is still 0.
        if (id == lastFocus || id == null || screenH <= 0f) return
        lastFocus = id
        // A focus id with no recorded row (not drawn this step) is left alone.
        val r = rects[id] ?: return
        val (oy, h) = r
        val margin = pad * 2
        if (id == "back" || oy + h < screenH - margin) {
            // Fits on the first screen: scroll back to the top
            if (app.scrollY > 0f && oy < app.scrollY + margin) app.smoothScrollTo(0f)
            return
        }
        if (oy + h > app.scrollY + screenH - margin) app.smoothScrollTo(oy + h - screenH + margin)
        else if (oy < app.scrollY + margin) app.smoothScrollTo((oy - margin).coerceAtLeast(0f))
    }

    override fun cleanup(app: App) {
        // closeSmb also raises smbOpens, so a share open still running when the screen goes away
        // closes its own connection.
        discovery?.stop(); discovery =null; closeSmb()
        app.scrollY = 0f
    }

    /**
     * Steps in the order a typical add walks through them.
     */
    enum class Step { WHERE, SERVERS, SHARES, BROWSE_SHARE, BROWSE_DEVICE, KIND, WORKING, DONE }

    /** What a folder holds, counted before a kind is picked. */
    class Found(val series: Int, val episodes: Int, val films: Int, val books: Int, val suggested: LibraryDb.Kind)

    /** A picked folder whose kind is not settled yet; [source] builds its library entry for a kind. */
    class Chosen(val label: String, val where: String, val fs: () -> LibraryFs,
                 val source: (LibraryDb.Kind) -> LibraryDb.Source)

}
