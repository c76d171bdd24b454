package com.jalnonia

import android.annotation.SuppressLint
import android.content.Context
import com.jalnonia.jp.builder.DictSources
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The dictionary packs of the reading engine: the core set built on this device by [DictInstall]
 * (ids "dict", "kanji", "kanji-readings") and the series dictionaries ("dict-<itemId>", JSON)
 * listed in the Oros server's manifest. Every change bumps [revision].
 */
@SuppressLint("StaticFieldLeak")
object DictPacks {

    enum class Kind { CORE, SERIES }
    enum class ManifestState { NONE, LOADED, UNREACHABLE }

    /** [bytes] to download, [unpacked] on disk; [url] and [version] only for server packs. */
    data class Pack(
        val id: String,
        val label: String,
        val source: String,
        val bytes: Long,
        val unpacked: Long,
        val kind: Kind,
        val url: String = "",
        val version: String = "",
    )

    sealed class State {
        object Missing : State()
        object Ready : State()
        /** Installed, and the server has a newer version. */
        object Stale : State()
        data class Downloading(val percent: Int) : State()
        data class Failed(val reason: String) : State()
    }

    private lateinit var appContext: Context
    fun init(ctx: Context) { appContext = ctx.applicationContext }

    /** The Oros server the series packs come from; set when the app has one. */
    @Volatile var server: OrosApi? = null

    @Volatile var revision = 0
    fun bump() { revision++ }

    /** Core packs first, then the server's series packs. */
    @Volatile var manifest: List<Pack> = emptyList()
    val manifestLock = Any()
    @Volatile var manifestState = ManifestState.NONE

    /** Series packs asked for before the manifest arrived. */
    val wanted: MutableCollection<String> = LinkedHashSet()
    val cancelled: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val ensuring = AtomicBoolean(false)

    private val states = ConcurrentHashMap<String, State>()

    private fun prefs() = appContext.getSharedPreferences("dict_packs", Context.MODE_PRIVATE)

    private val CORE = mapOf("dict" to DictInstall.DICT, "kanji" to DictInstall.KANJI, "kanji-readings" to DictInstall.READINGS)

    /** Where pack [id] lives on disk, whether it is there or not. */
    private fun path(id: String): File = File(DictInstall.packsDir(), CORE[id] ?: "$id.json")

    /** The installed file of pack [id], null when it isn't installed. */
    fun file(id: String): File? = path(id).takeIf { it.isFile }

    fun corePacks(): List<Pack> {
        val kanjidic = DictSources.all.filter { it.file == DictSources.KANJIDIC }.sumOf { it.bytes }
        return listOf(
            Pack("dict", "Japanese dictionary", "device", DictSources.all.sumOf { it.bytes } - kanjidic, path("dict").length(), Kind.CORE),
            Pack("kanji", "Kanji", "device", kanjidic, path("kanji").length(), Kind.CORE),
            Pack("kanji-readings", "Kanji readings", "device", 0, path("kanji-readings").length(), Kind.CORE),
        )
    }

    /** Every pack known now: the core set (sized as on disk) and the manifest's series packs. */
    fun packs(): List<Pack> = corePacks() + manifest.filter { it.kind == Kind.SERIES }

    /** The core set is in place. */
    fun ready(): Boolean = CORE.keys.all { file(it) != null }

    fun state(id: String): State = states[id] ?: State.Missing

    fun setState(id: String, s: State) {
        states[id] = s
        bump()
    }

    /** Re-reads every pack's state from disk; downloads under way keep theirs. */
    fun refreshStates() {
        for (p in packs()) {
            if (state(p.id) is State.Downloading) continue
            states[p.id] = when {
                file(p.id) == null -> if (state(p.id) is State.Failed) state(p.id) else State.Missing
                p.version.isNotEmpty() && prefs().getString(p.id, "") != p.version -> State.Stale
                else -> State.Ready
            }
        }
        bump()
    }

    fun refreshManifest(onDone: (Boolean) -> Unit = IgnoreResult) {
        thread(name = "packs-manifest", block = WorkerTask(RefreshManifestTask(onDone), "manifest"))
    }

    /** The server's manifest JSON, null when it can't be had. */
    fun fetchManifest(api: OrosApi): String? = try {
        val f = File(appContext.cacheDir, "dict-manifest.json")
        if (api.download("/api/dict/manifest", f)) f.readText() else null
    } catch (e: Exception) { Diag.report("packs:manifest", e, api.baseUrl); null }

    /** `{"packs":[{id, kind, label, bytes, unpacked, url, version}]}`; a relative url is taken from [baseUrl]. */
    fun parseManifest(body: String, baseUrl: String): List<Pack> {
        val arr = JSONObject(body).optJSONArray("packs") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
            val url = o.optString("url")
            Pack(o.getString("id"), o.optString("label", o.getString("id")), o.optString("source", "server"),
                o.optLong("bytes"), o.optLong("unpacked"),
                if (o.optString("kind").equals("series", true)) Kind.SERIES else Kind.CORE,
                if (url.contains("://")) url else baseUrl + url, o.optString("version"))
        }
    }

    /** Makes sure the core dictionary is installed or on its way (the engine needs it). */
    fun ensureRequired() {
        if (!ReadingLayer.enabled || !ensuring.compareAndSet(false, true)) return
        thread(name = "packs-ensure", block = WorkerTask(EnsureRequiredTask, "ensure"))
    }

    /** Downloads series pack [id] unless it is there; before the manifest has come, once it comes. */
    fun ensureSeriesPack(id: String) {
        val s = state(id)
        if (s is State.Ready || s is State.Downloading) return
        when {
            manifest.any { it.id == id } -> download(id)
            manifestState == ManifestState.NONE -> { synchronized(wanted) { wanted.add(id) }; refreshManifest() }
        }
    }

    fun download(id: String) {
        val pack = manifest.firstOrNull { it.id == id && it.source != "device" } ?: return
        cancelled.remove(id)
        setState(id, State.Downloading(0))
        thread(name = "packs-download", block = WorkerTask(PackDownloadTask(pack), "download"))
    }

    fun downloadAll() {
        cancelled.clear()
        thread(name = "packs-download-all", block = WorkerTask(DownloadAllTask, "download-all"))
    }

    /** Downloads [pack] on this thread, with progress; a cancel or failure leaves no file. */
    fun downloadBlocking(pack: Pack) {
        if (pack.id in cancelled) { setState(pack.id, State.Missing); return }
        val api = server ?: run { setState(pack.id, State.Failed("no server")); return }
        setState(pack.id, State.Downloading(0))
        val ok = try {
            api.download(pack.url, path(pack.id).apply { parentFile?.mkdirs() }, FetchProgressCheck(pack))
        } catch (e: Exception) {
            Diag.report("packs:download", e, pack.id)
            setState(pack.id, State.Failed("download failed"))
            return
        }
        if (!ok) { setState(pack.id, State.Missing); return }
        prefs().edit().putString(pack.id, pack.version).apply()
        setState(pack.id, State.Ready)
        ReadingLayer.dictionariesChanged()
    }

    fun cancel(id: String) { cancelled.add(id) }

    fun delete(id: String) {
        path(id).delete()
        prefs().edit().remove(id).apply()
        setState(id, State.Missing)
        ReadingLayer.dictionariesChanged()
    }

    fun deleteAll() {
        for (p in packs()) { path(p.id).delete(); states[p.id] = State.Missing }
        prefs().edit().clear().apply()
        bump()
        ReadingLayer.dictionariesChanged()
    }

    fun installedBytes(): Long = packs().sumOf { file(it.id)?.length() ?: 0L }
    fun totalBytes(): Long = packs().sumOf { it.bytes }
}
