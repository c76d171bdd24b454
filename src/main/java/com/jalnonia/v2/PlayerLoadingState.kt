/*
 * Finds an episode's video source and first subtitle track on a background thread, then swaps
 * itself for the player screen. init raises the app's loading flag and starts the single load
 * thread. That thread leaves either a finished Page or an error message in volatile fields.
 * update, running on the screen loop, consumes whichever appears, either replacing the screen or
 * toasting and going back. load picks the source, builds the track list and default index, then
 * hands the chosen track to loadSubs, which PlayerState also calls when the user switches tracks.
 */
package com.jalnonia.v2

import android.net.Uri
import com.jalnonia.Config
import com.jalnonia.Diag
import com.jalnonia.Offline
import com.jalnonia.OrosApi
import com.jalnonia.ReadingLayer
import com.jalnonia.SrtParser
import com.jalnonia.jp.CaptionClean
import com.jalnonia.local.Library
import com.jalnonia.local.LocalMedia
import kotlin.concurrent.thread

/**
 * Finds where the episode lives and loads its subtitles off the UI thread, then replaces itself
 * with the player.
 */
class PlayerLoadingState(
    private val item: OrosApi.LibraryItem,
    private val episode: OrosApi.Episode,
    private val fromStart: Boolean = false,
) : GameState {

    /**
     * Written once by the load thread and read by update; volatile so the screen loop sees the
     * write without locking.
     */
    @Volatile private var page: PlayerState.Page? = null
    @Volatile private var failed: String? = null
    private var started = false

    override fun init(app: App) {
        app.loading = true
        // init can run again when this screen returns to the top; loading is raised each time, but
        // the flag stops a second load thread from starting.
        if (started) return
        started = true
        thread(name = "player-load") {
            // Any exception, including the IllegalStateException load throws when no source
            // exists, becomes the generic message below; only the first eight characters of the
            // hash go into the report.
            try { page = load(app, item, episode, fromStart) } catch (e: Exception) {
                Diag.report("player:load", e, episode.hash.take(8))
                failed = "Couldn't open this episode"
            }
        }
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Each result is cleared before use so it is acted on once; a ready page is checked before
        // a failure, and either one ends this frame's handling.
        page?.let { page = null; app.replace(Screen.PLAYER, PlayerState(it)); return }
        failed?.let { failed = null; Diag.toast(it); app.goBack(); return }
        // Back leaves without waiting for the load; only the first BACK in the list is acted on.
        for (a in actions) if (a == Action.BACK) { app.goBack(); break }
    }

    override fun draw(app: App, rc: RC) { rc.bg() }

    override fun cleanup(app: App) { app.loading = false }

    /** The cues of one track, with their analysis when it is in the study language. */
    class Subs(val cues: List<SrtParser.Cue>, val xrt: OrosApi.XRT?) {
        companion object { val NONE = Subs(emptyList(), null) }
    }

    companion object {
        /** The language the subtitles are studied in; its first track is picked when present. */
        const val STUDY_LANG = "ja"

        fun load(app: App, item: OrosApi.LibraryItem, ep: OrosApi.Episode, fromStart: Boolean): PlayerState.Page {
            val hash = ep.hash
            // A downloaded copy wins over the library file and the server stream.
            val offline = Offline.videoFile(hash)
            val source: PlayerState.Source
            val uri: Uri
            when {
                offline != null -> { source = PlayerState.Source.OFFLINE; uri = Uri.fromFile(offline) }
                Library.isLocal(item.id) -> {
                    source = PlayerState.Source.LOCAL
                    // A local item with no resolvable file fails the whole load instead of falling
                    // through to the server.
                    uri = LocalMedia.videoUri(hash) ?: throw IllegalStateException("no local file for $hash")
                }
                else -> {
                    if (app.api == null || !Config.hasServer) throw IllegalStateException("no server for $hash")
                    source = PlayerState.Source.SERVER
                    uri = Uri.parse("${Config.serverUrl}/api/play/$hash")
                }
            }
            // The n-th track of each language, in the episode's order.
            val tracks = ArrayList<PlayerState.Track>()
            for (s in ep.subtitles) {
                // n counts the tracks of the same language already added, so [ja, en, ja] becomes
                // ja 0, en 0, ja 1.
                tracks += PlayerState.Track(s.language, tracks.count { it.language == s.language }, s.label)
            }
            // A local file without a study-language file may carry the track inside (MKV).
            var tapLang: String? = null
            if (source == PlayerState.Source.LOCAL && tracks.none { it.language == STUDY_LANG }) {
                val scheme = uri.scheme?.lowercase()
                // For file and content URIs the embedded track is extracted now and added only
                // when extraction finds one; http and https sources take neither path.
                if (scheme == "file" || scheme == "content") {
                    if (LocalMedia.extractEmbedded(hash, STUDY_LANG) != null)
                        tracks += PlayerState.Track(STUDY_LANG, 0, STUDY_LANG.uppercase())
                } else if (scheme != "http" && scheme != "https") {
                    // Over a share the whole file isn't read up front: the player copies the
                    // track's cues out of its own demux.
                    tapLang = STUDY_LANG
                }
            }
            // Prefers the first study-language track and otherwise falls back to track 0; only an
            // empty list leaves -1, which getOrNull below turns into Subs.NONE. E.g. [en, ja]
            // gives 1 and [en, fr] gives 0.
            val trackIdx = tracks.indexOfFirst { it.language == STUDY_LANG }.let { if (it < 0 && tracks.isNotEmpty()) 0 else it }
            val subs = tracks.getOrNull(trackIdx)?.let { loadSubs(app, item, ep, source, it) } ?: Subs.NONE
            Diag.crumb("player", "open ${item.id} s${ep.season}e${ep.episode} $source tracks=${tracks.size} cues=${subs.cues.size} xrt=${subs.xrt != null}")
            return PlayerState.Page(item, ep, fromStart, source, uri, tracks, trackIdx, subs, tapLang)
        }

        fun loadSubs(app: App, item: OrosApi.LibraryItem, ep: OrosApi.Episode,
                     source: PlayerState.Source, t: PlayerState.Track): Subs {
            val hash = ep.hash
            val raw = when (source) {
                // Each source tries its own copy first and the other as a fallback, and a null api
                // just skips the network leg; when every lookup is null the track loads as empty
                // instead of failing.
                PlayerState.Source.OFFLINE -> Offline.srt(hash, t.language, t.n) ?: app.api?.fetchSRT(hash, t.language, t.n)
                PlayerState.Source.LOCAL -> LocalMedia.subtitleText(hash, t.language, t.n)
                    ?: LocalMedia.extractEmbedded(hash, t.language)
                PlayerState.Source.SERVER -> app.api?.fetchSRT(hash, t.language, t.n) ?: Offline.srt(hash, t.language, t.n)
            } ?: return Subs.NONE
            // Cues and analysis come from the same cleaned text, so cue i and XRT cue i match.
            val srt = CaptionClean.srt(raw)
            // Other languages get cues only, so the player draws no word targets for them.
            val xrt = if (t.language == STUDY_LANG) ReadingLayer.build(srt, item.id, hash, t.n) else null
            return Subs(SrtParser.parse(srt), xrt)
        }
    }
}
