/*
 * Plays one loaded episode. It creates an ExoPlayer on the main thread, mirrors its state into
 * volatile fields that the update and draw loops read, and turns input into commands posted back
 * to the main looper. Subtitle cues drive word selection, which pauses playback and opens a
 * dictionary card. From the card, the card editor borrows the player through the CardEditor.Host
 * methods to preview clip ranges and frames. create then builds audio and screenshot files on a
 * worker thread before adding the note to AnkiDroid. Progress saves, next-episode lookup, subtitle
 * reloads and frame grabs all run on short-lived threads that write back into these same fields.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import android.net.Uri
import android.opengl.GLES30
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import com.jalnonia.Ai
import com.jalnonia.AnkiHelper
import com.jalnonia.Config
import com.jalnonia.Diag
import com.jalnonia.Offline
import com.jalnonia.OrosApi
import com.jalnonia.ReadingLayer
import com.jalnonia.SrtParser
import com.jalnonia.jp.CueWrap
import com.jalnonia.jp.Slices
import com.jalnonia.local.Library
import com.jalnonia.local.LocalMedia
import com.jalnonia.local.LocalPlayback
import com.jalnonia.local.SubtitleTap
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * The player: plays the episode of [page] in `app.exoPlayer` on `app.videoSurface`, draws its
 * subtitles (words selectable for the dictionary card), the transport, the settings panel (MENU)
 * and, over the paused video, the card editor.
 *
 * ExoPlayer lives on the main thread: the screen posts commands there and reads the mirror that
 * [PlayerPoller] keeps ([positionMs], [playing], …).
 */
@OptIn(UnstableApi::class)
class PlayerState(val page: Page) : GameState, CardEditor.Host {

    /** Where the video comes from. */
    enum class Source { OFFLINE, LOCAL, SERVER }

    /** The [n]-th subtitle track of [language]. */
    data class Track(val language: String, val n: Int, val label: String)

    /** What [PlayerLoadingState] gathered. */
    class Page(
        val item: OrosApi.LibraryItem,
        val episode: OrosApi.Episode,
        val fromStart: Boolean,
        val source: Source,
        val uri: Uri,
        val tracks: List<Track>,
        val trackIdx: Int,
        val subs: PlayerLoadingState.Subs,
        val tapLang: String?,
    )

    /** PLAYING: watching; WORD: paused on a word's card; CARD: the card editor; SETTINGS: the panel. */
    enum class Mode { PLAYING, WORD, CARD, SETTINGS }

    /** A card to mine: the word, the sentence and the clip window, as the editor leaves it. */
    data class CardSpec(
        val expression: String,
        val reading: String,
        val meaning: String,
        val sentence: String,
        val sentenceFurigana: String,
        val startMs: Long,
        val endMs: Long,
        val frameMs: Long,
        val jlpt: String = "",
        val source: String = "",
        val audioIdx: Int = 0,
    )

    /** One row of the settings panel. */
    class SettingsRow(val id: String, val label: String, val value: String, val action: () -> Unit)

    // Back-off per consecutive network failure; its size is the number of retries.
    val NET_RETRY_DELAYS_MS = longArrayOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L)
    val NEXT_EP_COUNTDOWN_MS = 10_000L
    // A resume point this close to the end counts as finished: play from the start.
    val FINISHED_TAIL_MS = 30_000L

    /**
     * True from the first init until cleanup; cleanup returns early while it is false, so teardown
     * runs once.
     */
    @Volatile var alive = false
        private set
    /**
     * Guards the one-time setup in init, which runs again each time the screen returns to the top.
     */
    private var started = false
    /**
     * Kept from init for methods that take no App; it is null before init, so those methods return
     * early.
     */
    private var app: App? = null
    // This screen's player (app.exoPlayer while it is on top). Main thread.
    private var player: ExoPlayer? = null
    /**
     * Bound to the main looper; every ExoPlayer call goes through it by way of main.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var prefs = PlayerPrefs()

    // ── mirror of the player (PlayerPoller) ──
    @Volatile var positionMs = 0L
    @Volatile var durationMs = 0L
    @Volatile var playing = false
    @Volatile var isBuffering = false
    @Volatile var isDraggingSeekbar = false
    @Volatile var videoWidth = 0
    @Volatile var videoHeight = 0
    @Volatile var previewEndMs = 0L
    /**
     * Non-null while the card editor is open; volatile because the mine thread clears it on
     * success.
     */
    @Volatile var cardEditor: CardEditor? = null
    /**
     * Skip intro seeks to this position.
     */
    val openingMs: Long = (page.episode.openingSec * 1000).toLong()
    // The ending starts at endingSec; its length is counted back from the end.
    val endingMs: Long = page.episode.endingSec.let { e ->
        val d = page.episode.durationSec
        // E.g. endingSec 1300 and durationSec 1420 give 120 000 ms; an endingSec of 0 or one not
        // before the duration gives 0.
        if (e > 0 && d > e) ((d - e) * 1000).toLong() else 0L
    }
    @Volatile var showSkipIntro = false
    @Volatile var showEndingCountdown = false
    @Volatile var endingCancelled = false
    /**
     * The start time and the length form the deadline that update checks each frame; once
     * endingCancelled is set, the countdown neither fires nor draws.
     */
    @Volatile var endingCountdownStart = 0L
    @Volatile var endingCountdownMs = 0L
    @Volatile var condensedMode = false
    /**
     * The speed picked in settings; it is pushed to the player only while condensed mode is off.
     */
    @Volatile var playbackSpeed = 1f
    @Volatile var lastCondensedSpeed = 1f
    /**
     * Volatile because the mine thread also sets it after a card is added.
     */
    @Volatile var mode = Mode.PLAYING
    @Volatile var netRecoveries = 0
    @Volatile var errorRecoveries = 0
    @Volatile var lastReadyMs = 0L
    @Volatile var pendingAutoNext = false
    @Volatile var externalPause = false
    /**
     * Filled by the peaks thread started in init and read through the Host interface.
     */
    @Volatile override var peaks: OrosApi.Peaks? = null
    // Anki badge of the open word: 0 idle, 1 checking, 2 not in the deck (or unknown), 3 in it.
    @Volatile var ankiCheckResult = 0
    @Volatile var ankiFoundNoteId = 0L
    // Extra letter spacing of the subtitles, dp.
    var deltaSpacing = 0f

    // ── subtitles ──
    @Volatile var cues: List<SrtParser.Cue> = page.subs.cues
    /**
     * Replaced together with cues and dict by switchTrack; a track without analysis leaves it
     * empty, so no word targets are drawn.
     */
    @Volatile var xrtCues: List<OrosApi.XRTCue> = page.subs.xrt?.cues ?: emptyList()
    /**
     * Words point into this list by dictIdx; an index outside it makes the word unselectable.
     */
    @Volatile private var dict: List<OrosApi.DictEntry> = page.subs.xrt?.dict ?: emptyList()
    @Volatile var currentCue: SrtParser.Cue? = null
    @Volatile var currentXRTCue: OrosApi.XRTCue? = null
    /**
     * Volatile because switchTrack's load thread compares it with the index it started for and
     * drops stale results.
     */
    @Volatile private var trackIdx = page.trackIdx
    /**
     * Set only when the page asked for tapped cues; it calls onTapped with each cue it sees.
     */
    private var tap: SubtitleTap? = null
    /**
     * Guarded by its own monitor, because the tap callback adds to it while cleanup copies it.
     */
    private val tapped = ArrayList<SrtParser.Cue>()

    // ── overlays ──
    @Volatile private var playerError: String? = null
    @Volatile private var settingsRows: List<SettingsRow> = emptyList()
    @Volatile private var audioTracks: List<String> = emptyList()
    @Volatile private var audioIdx = 0
    @Volatile private var nextEpisode: OrosApi.Episode? = null
    @Volatile private var findingNext = false
    private var controlsAt = 0L
    /**
     * x, y, width and height of the seek bar as last drawn; the width stays 0 until the first
     * draw, so inside never hits before then.
     */
    private var seekRect = FloatArray(4)
    /**
     * Top of the subtitle block from the last drawSubs; the word card is kept above it.
     */
    private var subTop = 0f

    // ── word selection ──
    private var selCue: OrosApi.XRTCue? = null
    /**
     * -1 while no word is selected.
     */
    private var selWord = -1
    private var card: DictCard.Entry? = null
    /**
     * Alternative segmentations around the selected word; index 0 keeps the word's own dictionary
     * entry, and any other index builds the card from the slice.
     */
    private var slices: List<Slices.Slice> = emptyList()
    private var sliceIdx = 0
    /**
     * Records whether a word pick paused playback, so closing the card resumes only in that case.
     */
    private var pausedForWord = false
    /**
     * 0 idle, 1 sending, 2 sent, 3 failed; written by flag and its send thread.
     */
    @Volatile private var flagState = 0
    private val ai = CardAi("player")

    // ── card editor host ──
    @Volatile override var creating = false
    @Volatile override var createStatus = ""
    /**
     * The shoulder that app.heldShoulder reports each update; any non-zero value turns LEFT and
     * RIGHT into boundary moves.
     */
    override var hold = 0
    /**
     * A preview is running while previewEndMs is positive; stopPreview resets it to 0.
     */
    override val previewing: Boolean get() = previewEndMs > 0
    override var eink = false
    override var gamepad = false
    /**
     * Set by grabFrame on a worker thread and taken by serveGrab on the GL thread during draw.
     */
    @Volatile private var grab: FrameCaptureCallback? = null

    // ════════════════════════════════════════════════════════════ lifecycle

    override fun init(app: App) {
        // app and eink are refreshed on every init; everything after the started check happens
        // only on the first.
        this.app = app
        eink = app.einkMode
        if (started) return
        started = true
        alive = true
        prefs = PlayerPrefs.load(app.context)
        gamepad = app.isTV()
        app.orientation?.enterPlayerMode()
        app.videoSurface.reset()
        // The tap must exist before the media source is built, because buildMediaSource passes it
        // the tap's extractors factory.
        page.tapLang?.let { lang -> tap = SubtitleTap(lang) { c -> onTapped(c) } }
        buildSettingsRows()
        // Player creation, listener, source and surface all happen on the main thread; the poller
        // is posted last, after prepare.
        main {
            // The true flag hands audio focus handling to ExoPlayer.
            val p = LocalPlayback.withoutTextTracks(ExoPlayer.Builder(app.context)
                .setAudioAttributes(AudioAttributes.DEFAULT, true).build())
            player = p
            app.exoPlayer = p
            p.addListener(PlayerStateListener(app, this))
            p.setMediaSource(buildMediaSource(app))
            p.setVideoSurface(app.videoSurface.surface)
            p.prepare()
            p.playWhenReady = true
            handler.post(PlayerPoller(app, this, handler))
        }
        // A fromStart page skips the resume lookup and plays from 0.
        if (!page.fromStart) thread(name = "player-resume", block = ResumeSeekAction(page.item.id, this, app, page.episode.episode))
        thread(name = "player-peaks", block = PeaksLoader(page.episode.hash, app, this))
        // Starts the four-second window in which the controls stay shown.
        controlsAt = System.currentTimeMillis()
    }

    override fun cleanup(app: App) {
        if (!alive) return
        // The page below reads the position back as it comes on top: the last save lands first.
        saveProgress()?.join(2_000)
        // alive drops only after the final save has finished or two seconds have passed.
        alive = false
        val t = tap; val lang = page.tapLang
        // Tapped cues are stored only when the tap reports it completed, so a partial track is
        // never saved.
        if (t != null && lang != null && t.complete) {
            // Copied under the lock so the save thread works on a snapshot.
            val got = synchronized(tapped) { tapped.toList() }
            thread(name = "player-tap-save") { LocalMedia.saveTapped(page.episode.hash, lang, got) }
        }
        // Release is posted to the main thread; the app slot is cleared only if it still holds
        // this screen's player, since another player may have replaced it.
        main {
            val p = player ?: return@main
            player = null
            p.release()
            if (app.exoPlayer === p) app.exoPlayer = null
        }
        app.orientation?.exitPlayerMode()
        // Restores atlas 0 when draw had switched to another subtitle font.
        if (app.sdfFontIdx != 0) {
            try { app.loadSdfAtlas(0) } catch (e: Exception) { Diag.report("player:font-restore", e) }
        }
    }

    /**
     * Always posts, even from the main thread, so the block never runs inline.
     */
    private fun main(block: () -> Unit) { handler.post(block) }

    // ════════════════════════════════════════════════════════════ playback

    /** The source the first prepare used: offline/local files and shares through LocalPlayback,
     *  the server stream with the session's token. */
    fun buildMediaSource(app: App): MediaSource = when (page.source) {
        // The bearer token goes on every request, and both timeouts are 30 s; embedded text tracks
        // aren't transcoded, since subtitles come from loadSubs.
        Source.SERVER -> ProgressiveMediaSource.Factory(
            DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(mapOf("Authorization" to "Bearer ${app.api?.token ?: ""}"))
                .setConnectTimeoutMs(30_000).setReadTimeoutMs(30_000),
            DefaultExtractorsFactory().setTextTrackTranscodingEnabled(false),
        ).createMediaSource(MediaItem.fromUri(page.uri))
        else -> LocalPlayback.mediaSource(page.uri, tap?.extractorsFactory())
    }

    /**
     * Only connection failures and timeouts count; other playback errors return false.
     */
    fun isNetworkError(e: PlaybackException): Boolean =
        e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT

    /** null clears the error overlay. */
    fun setPlayerError(msg: String?) { playerError = msg }

    /** Saves the watch position where this episode lives: the library for local items, the
     *  server otherwise, or the offline queue when there is no server. */
    fun saveProgress(): Thread? {
        // Nothing is saved before the player has reported a duration.
        if (durationMs <= 0) return null
        val hash = page.episode.hash
        // api is read on the calling thread, before the worker starts.
        val api = app?.api
        return thread(name = "player-progress") {
            // One save at a time, of the position as it is then: an earlier save that is slow
            // never lands over a later one.
            synchronized(saveLock) {
                // Position and duration are read inside the lock, so a save that waited on an
                // earlier one writes the newest mirror values.
                val pos = positionMs; val dur = durationMs
                val job: () -> Unit = when {
                    Library.isLocal(page.item.id) -> ProgressSaver(hash, pos, dur)
                    api != null -> RemoteProgressSaver(hash, pos, dur, api)
                    else -> { { Offline.recordProgress(hash, pos, dur); Offline.queueProgress(hash, pos, dur) } }
                }
                // Failures are reported rather than thrown, so a caller joining the thread never
                // sees them.
                try { job() } catch (e: Exception) { Diag.report("player:progress", e, hash.take(8)) }
            }
        }
    }
    /**
     * Shared by every progress thread of this screen.
     */
    private val saveLock = Any()

    /** Re-reads the audio tracks after the player's tracks changed. Main thread. */
    fun refreshAudioTracks() {
        val p = app?.exoPlayer ?: return
        val groups = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        // Uses the label, then the language, then a 1-based name: a third group with neither
        // becomes "Track 3".
        audioTracks = groups.mapIndexed { i, g ->
            g.getTrackFormat(0).let { f -> f.label ?: f.language ?: "Track ${i + 1}" }
        }
        // When no group is selected, the index falls back to 0.
        audioIdx = groups.indexOfFirst { it.isSelected }.coerceAtLeast(0)
        buildSettingsRows()
    }

    /**
     * i indexes the audio groups in the same order refreshAudioTracks listed them; an override for
     * the audio type replaces any earlier audio override.
     */
    private fun selectAudio(i: Int) = main {
        val p = app?.exoPlayer ?: return@main
        val g = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.getOrNull(i) ?: return@main
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, 0)).build()
        audioIdx = i
        buildSettingsRows()
    }

    private fun seekTo(ms: Long) {
        // Clamped to 0 and, once a duration is known, to that duration. The mirror moves at once,
        // before the player catches up. E.g. 5 s minus 10 s seeks to 0.
        val to = ms.coerceAtLeast(0L).let { if (durationMs > 0) it.coerceAtMost(durationMs) else it }
        positionMs = to
        main { app?.exoPlayer?.seekTo(to) }
    }

    private fun setPlay(on: Boolean) {
        // The mirror changes immediately; the player call is posted.
        playing = on
        // Any play clears externalPause.
        if (on) externalPause = false
        main { app?.exoPlayer?.let { if (on) it.play() else it.pause() } }
        // Every pause also starts a progress save.
        if (!on) saveProgress()
    }

    private fun togglePlay() = setPlay(!playing)

    /** The cue the position is in, else the last one started before it. */
    private fun cueIndexAt(pos: Long): Int {
        val c = cues
        // A scan from the end; e.g. starts 0, 5000 and 9000 at position 7000 give 1, a position
        // before the first cue gives 0, and only an empty list gives -1.
        val i = c.indexOfLast { it.startMs <= pos }
        return if (i >= 0) i else if (c.isNotEmpty()) 0 else -1
    }

    private fun stepCue(dir: Int) {
        val c = cues; if (c.isEmpty()) return
        val pos = positionMs
        // Forward skips cues that start within 50 ms of the position, so repeated presses after a
        // seek to a cue's start move on to the next cue.
        val target = if (dir < 0) {
            // Back to the start of the cue playing, or to the one before when just past its start.
            c.lastOrNull { it.startMs < pos - 800 }
        } else c.firstOrNull { it.startMs > pos + 50 }
        // With no target, before the first cue or past the last, the position stays.
        target?.let { seekTo(it.startMs) }
    }

    private fun updateCurrentCue() {
        val pos = positionMs
        val x = xrtCues
        // A cue counts only until its end, so gaps between cues show nothing.
        currentXRTCue = if (x.isEmpty()) null else x.lastOrNull { it.startMs <= pos }?.takeIf { pos < it.endMs }
        currentCue = cues.lastOrNull { it.startMs <= pos }?.takeIf { pos < it.endMs }
    }

    private fun onTapped(c: SrtParser.Cue) {
        // Each new cue re-sorts the whole list, so cues stays ordered by start whatever order cues
        // arrive in; the sorted copy replaces cues in one assignment.
        val list = synchronized(tapped) { tapped.add(c); tapped.sortedWith(CueStartComparator()) }
        cues = list
    }

    // ════════════════════════════════════════════════════════════ next episode

    private fun playNext(app: App) {
        // findingNext stays true after a hit, so repeated triggers start no second search before
        // the screen is replaced; movies never look for a next episode.
        if (findingNext || page.item.isMovie()) return
        findingNext = true
        thread(name = "player-next") {
            val ep = page.episode
            // A download goes on to the next download; past the last one, to the server's next.
            val dl = if (page.source == Source.OFFLINE || app.api == null && !Library.isLocal(page.item.id))
                Offline.nextDownloaded(page.item.id, ep.season, ep.episode) else null
            val next = try {
                when {
                    dl != null -> Offline.navEpisode(dl)
                    // Local items take the next episode of this season, else the lowest episode of
                    // the first later season; server items take the next of this season, else the
                    // lowest of season + 1 only.
                    Library.isLocal(page.item.id) -> nextIn(ep) { s -> Library.season(page.item.id, s).episodes }
                        ?: Library.seasons(page.item.id).firstOrNull { it > ep.season }
                            ?.let { s -> Library.season(page.item.id, s).episodes.minByOrNull { it.episode } }
                    else -> nextIn(ep) { s -> app.api?.fetchSeason(page.item.id, s)?.episodes ?: emptyList() }
                        ?: app.api?.fetchSeason(page.item.id, ep.season + 1)?.episodes?.minByOrNull { it.episode }
                }
            } catch (e: Exception) { Diag.report("player:next", e); null }
            // A miss resets findingNext so a later trigger can search again; a hit is picked up by
            // update, which replaces this screen.
            if (next == null) { Diag.toast("No next episode"); findingNext = false } else nextEpisode = next
        }
    }

    /**
     * The smallest episode number above the current one: episodes 1, 2 and 4 after 2 give 4.
     */
    private fun nextIn(ep: OrosApi.Episode, season: (Int) -> List<OrosApi.Episode>): OrosApi.Episode? =
        season(ep.season).filter { it.episode > ep.episode }.minByOrNull { it.episode }

    // ════════════════════════════════════════════════════════════ settings panel

    fun buildSettingsRows() {
        // Each row's action is a closure over current state, so every action that changes state
        // calls this again to refresh the labels.
        val app = app ?: return
        val rows = ArrayList<SettingsRow>()
        val t = page.tracks.getOrNull(trackIdx)
        // Shows the label, or the language when the label is empty, with the 1-based n, e.g. "JA
        // 1".
        if (page.tracks.isNotEmpty()) rows += SettingsRow("subs", "Subtitles",
            t?.let { "${it.label.ifEmpty { it.language }} ${it.n + 1}" } ?: "Off") { switchTrack(app) }
        // Each press picks the next audio track, wrapping to the first.
        if (audioTracks.size > 1) rows += SettingsRow("audio", "Audio", audioTracks.getOrElse(audioIdx) { "" }) {
            selectAudio((audioIdx + 1) % audioTracks.size)
        }
        rows += SettingsRow("speed", "Speed", "%.2f×".format(playbackSpeed)) {
            // Takes the entry after the first speed not below the current one, wrapping: 1.0 goes
            // to 1.25 and 1.5 to 0.75. An unlisted 1.1 matches 1.25 and goes to 1.5.
            playbackSpeed = SPEEDS[(SPEEDS.indexOfFirst { it >= playbackSpeed } + 1).mod(SPEEDS.size)]
            val s = playbackSpeed
            // In condensed mode the stored speed isn't pushed to the player here.
            if (!condensedMode) main { app.exoPlayer?.playbackParameters = PlaybackParameters(s) }
            buildSettingsRows()
        }
        rows += SettingsRow("condensed", "Condensed", if (condensedMode) "On" else "Off") {
            condensedMode = !condensedMode; buildSettingsRows()
        }
        val api = app.api
        // Download rows appear only for non-local items while a server api exists.
        if (page.source != Source.LOCAL && api != null) {
            val hash = page.episode.hash
            val st = Offline.state(hash)
            // The percentage is read when the rows are built, so it changes only on a rebuild.
            rows += SettingsRow("download", "Download", when (st) {
                "downloading" -> "${Offline.activePct}%"; "queued" -> "Queued"; "done" -> "Delete"; else -> "Start"
            }, DownloadToggleAction(hash, this))
            if (!page.item.isMovie()) rows += SettingsRow("queue_season", "Download season ${page.episode.season}", "Queue") {
                thread(name = "player-queue", block = SeasonQueueAction(api, this))
            }
        }
        settingsRows = rows
    }

    private fun switchTrack(app: App) {
        if (page.tracks.isEmpty()) return
        // Cycles through every track with wrap; once tracks exist, there is no off state.
        val i = (trackIdx + 1) % page.tracks.size
        trackIdx = i
        buildSettingsRows()
        // While loading, the old cues stay on screen under the new label.
        thread(name = "player-subs") {
            val s = try { PlayerLoadingState.loadSubs(app, page.item, page.episode, page.source, page.tracks[i]) }
                catch (e: Exception) { Diag.report("player:subs", e); PlayerLoadingState.Subs.NONE }
            // A quicker second switch changes trackIdx, so this older result is dropped.
            if (trackIdx != i) return@thread
            cues = s.cues; xrtCues = s.xrt?.cues ?: emptyList(); dict = s.xrt?.dict ?: emptyList()
        }
    }

    // ════════════════════════════════════════════════════════════ words

    private fun wordStarts(words: List<OrosApi.XRTWord>): IntArray {
        // Character offset of each word in the joined surfaces: "食べ" and "た" give 0 and 2.
        var o = 0
        return IntArray(words.size) { val s = o; o += words[it].surface.length; s }
    }

    /** Pauses on word [wi] of [cue] and opens its card. */
    private fun selectWord(app: App, cue: OrosApi.XRTCue, wi: Int) {
        val w = cue.words.getOrNull(wi) ?: return
        // Words without a dictionary entry can't be selected.
        if (w.dictIdx !in dict.indices) return
        // Only a pick made from PLAYING records whether to resume; moving between words keeps the
        // first answer.
        if (mode == Mode.PLAYING) { pausedForWord = playing; if (playing) setPlay(false) }
        mode = Mode.WORD
        selCue = cue; selWord = wi; sliceIdx = 0
        // The AI answer and flag state belonged to the previous word.
        ai.clear(); flagState = 0
        val text = cue.words.joinToString("") { it.surface }
        val b0 = wordStarts(cue.words)[wi]
        // Slices are enumerated over the word's character span in the joined cue text; a failure
        // only leaves the card without alternatives.
        slices = try { ReadingLayer.slices(page.item.id)?.enumerate(text, b0, b0 + w.surface.length) ?: emptyList() }
            catch (e: Exception) { Diag.report("player:slices", e); emptyList() }
        card = cardFor()
        // Focus lands on the word's own target, which update sees as already selected, so the card
        // isn't reopened.
        app.focusManager.focusOn("w$wi")
        // A card without a term leaves the badge as it was; otherwise the badge shows checking
        // while the lookup runs on its own thread.
        val term = card?.term ?: return
        ankiCheckResult = 1
        thread(name = "player-anki-check", block = DictPopupCheck(app.anki, this, term, app.ankiDeckName))
    }

    private fun cardFor(): DictCard.Entry? {
        val w = selCue?.words?.getOrNull(selWord) ?: return null
        val slice = slices.getOrNull(sliceIdx)
        // Slice 0 stands for the word itself, so its dictionary entry is used with the word's
        // surface, inflection and furigana; other slices build their entry from the slice alone.
        return if (slice != null && sliceIdx > 0) DictCard.entryFor(slice)
               else dict.getOrNull(w.dictIdx)?.let { DictCard.entryFor(it, w.surface, w.inflection, w.furigana) }
    }

    private fun closeWord() {
        selCue = null; selWord = -1; card = null; slices = emptyList(); ai.clear()
        mode = Mode.PLAYING
        app?.focusManager?.focusOn("seek")
        // Resumes only if the word pick had paused playback.
        if (pausedForWord) { pausedForWord = false; setPlay(true) }
    }

    /** The cue text and the cues around it, and the series names near it, for the AI. */
    private fun askAi(): CardAi.Ask? {
        val cue = selCue ?: return null
        // The selected cue is located in cues by its start time.
        val i = cueIndexAt(cue.startMs)
        val c = cues
        // Takes cues i-3 to i+3, clipped at both ends; e.g. i = 1 takes cues 0 to 4.
        val around = c.subList(max(0, i - 3), min(c.size, i + 4)).joinToString(" ", transform = AroundCueText)
        val look = DictEntryLookup(dict)
        // Names come from analysis cues in a window from one minute before the selected cue to one
        // minute after it, mapped through the dictionary lookup with duplicates dropped.
        val names = xrtCues.filter(SeriesCueFilter(cue.startMs - 60_000, cue.endMs + 60_000))
            .flatMap { it.words }.mapNotNull { look(it)?.term }.distinct()
        return CardAi.Ask(cue.words.joinToString("") { it.surface }, around, card?.term, Ai.Source.VIDEO,
            page.item.title(), page.item.synopsis(), names)
    }

    /** Reports the open card as an analysis mistake, with the cue's words. */
    private fun flag(app: App) {
        // Only one report is sent at a time; a finished report, state 2 or 3, can be sent again.
        if (flagState == 1) return
        val api = app.api ?: run { Diag.toast("No server to report to"); return }
        val cue = selCue ?: return; val e = card ?: return
        // The span is the word's offset in the joined cue text plus the card surface's length;
        // e.g. offset 3 with a two-character surface gives 3 to 5.
        val start = wordStarts(cue.words).getOrElse(selWord) { 0 }
        val body = JSONObject()
            .put("item_id", page.item.id).put("season", page.episode.season).put("episode", page.episode.episode)
            .put("cue_start_ms", cue.startMs).put("cue_text", cue.words.joinToString("") { it.surface })
            .put("surface", e.surface).put("span_start", start).put("span_end", start + e.surface.length)
            .put("base", e.term).put("reading", e.reading).put("inflection", e.inflection)
            .put("meanings", JSONArray(e.meanings))
            .put("words", JSONArray().also { arr -> cue.words.forEach { w ->
                if (w.surface.isNotBlank()) arr.put(JSONObject().put("surface", w.surface)
                    .put("base", dict.getOrNull(w.dictIdx)?.term ?: "").put("reading", w.reading))
            } })
        // Set before the thread starts, so a second press while sending returns at once.
        flagState = 1
        thread(name = "flag-report") {
            val ok = try { api.reportEngineFlag(body) } catch (ex: Exception) { Diag.report("flag:send", ex); false }
            flagState = if (ok) 2 else 3
        }
    }

    // ════════════════════════════════════════════════════════════ card editor

    private fun openEditor(app: App) {
        val c = cues
        if (c.isEmpty()) { Diag.toast("No subtitles to make a card from"); return }
        // The editor starts from the selected cue when a word is open, matched by start time,
        // otherwise from the cue at the position.
        val base = selCue?.let { s -> c.indexOfFirst { it.startMs == s.startMs } }?.takeIf { it >= 0 }
            ?: cueIndexAt(positionMs)
        // Pauses so the editor works on a still frame.
        if (playing) setPlay(false)
        val e = card
        // Prefers the furigana reading built from term and furigana, falling back to the plain
        // reading when that is empty.
        val reading = e?.let { ReadingUtils.buildFuriganaReading(it.term, it.furigana).ifEmpty { it.reading } } ?: ""
        val ep = page.episode
        val src = if (page.item.isMovie()) page.item.title() else "${page.item.title()} S${ep.season}E${ep.episode}"
        // Sentence, furigana and clip times are left empty for the editor to fill; the current
        // audio index is passed so the clip takes the same track.
        val spec = CardSpec(e?.term ?: "", reading, e?.meanings?.joinToString("; ") ?: "", "", "",
            0L, 0L, 0L, e?.jlpt ?: "", src, audioIdx)
        val ed = CardEditor(c, base, xrtCues, spec, e?.surface ?: "", prefs.cardLeadMs, prefs.cardTailMs, this)
        cardEditor = ed
        createStatus = ""
        mode = Mode.CARD
        app.focusManager.focusOn("ce_create")
        // Shows the editor's chosen frame right away.
        previewFrame(ed.frame())
    }

    override fun close() {
        stopPreview()
        cardEditor = null
        // Returns to the word card when one was open before the editor.
        mode = if (card != null) Mode.WORD else Mode.PLAYING
    }

    override fun playRange(startMs: Long, endMs: Long) {
        seekTo(startMs)
        // previewEndMs marks the preview's end; stopPreview pauses and returns to the editor's
        // frame.
        previewEndMs = endMs
        setPlay(true)
    }

    override fun stopPreview() {
        // Does nothing when no preview runs, so close and create can call it unconditionally.
        if (previewEndMs == 0L) return
        previewEndMs = 0L
        setPlay(false)
        cardEditor?.let { seekTo(it.frame()) }
    }

    override fun previewFrame(ms: Long) { seekTo(ms) }

    override fun drawVideoThumb(rc: RC, x: Float, y: Float, w: Float, h: Float) {
        rc.solid(x, y, w, h, 0f, 0f, 0f)
        val b = app?.videoBlit ?: return
        if (!b.frameReady || b.quadW <= 0f) return
        val cap = app?.videoSurface?.fboCapacity?.toFloat() ?: return
        // Texture coordinates are the blit quad divided by the FBO capacity; e.g. a 1280-wide quad
        // at x 0 in a 2048 FBO spans u 0 to 0.625.
        rc.batch.addQuad(x, y, w, h, b.quadX / cap, b.quadY / cap, (b.quadX + b.quadW) / cap,
            (b.quadY + b.quadH) / cap, 1f, 1f, 1f, 1f, -1f)
    }

    /** Builds the clip and the frame and adds the card to AnkiDroid. */
    override fun create(spec: CardSpec) {
        val app = app ?: return
        // A second create while one is running is ignored.
        if (creating) return
        if (!app.anki.isAvailable()) { createStatus = "!"; Diag.toast("AnkiDroid is not installed"); return }
        if (!app.anki.hasPermission()) {
            // Permission is requested on the main thread and this attempt ends; the user has to
            // create again after granting it.
            app.onMainThread?.invoke(Runnable { (app.context as? android.app.Activity)?.let { app.anki.requestPermission(it) } })
            createStatus = "!"
            return
        }
        creating = true
        // Any running preview stops before mining starts.
        stopPreview()
        thread(name = "player-mine") {
            try {
                val media = cardMedia(app)
                val dir = File(app.context.cacheDir, "card").apply { mkdirs() }
                val stamp = System.currentTimeMillis()
                // Audio and frame come from the media when it can be opened; without it the card
                // has no audio, and the frame falls back to a read-back of the screen.
                val clip = media?.let { Offline.audioClip(app.context, it, spec.startMs, spec.endMs, spec.audioIdx) }
                // Audio and screenshot share one timestamp, so a card's files are paired by name.
                val audio = clip?.let { File(dir, "oros_$stamp.${Offline.audioExt(it)}").apply { writeBytes(it) } }
                val jpeg = media?.let { Offline.frameJpeg(it, spec.frameMs) } ?: grabFrame()
                val shot = jpeg?.let { File(dir, "oros_$stamp.jpg").apply { writeBytes(it) } }
                val data = AnkiHelper.CardData(
                    expression = spec.expression, reading = spec.reading, meaning = spec.meaning,
                    sentence = spec.sentence, source = spec.source, screenshotFile = shot, audioFile = audio,
                    sentenceFurigana = spec.sentenceFurigana, jlpt = spec.jlpt)
                // A duplicate is handled like a success: the editor closes and the badge shows the
                // note as present.
                when (val r = app.anki.addCard(data, app.ankiDeckName)) {
                    is AnkiHelper.Result.Success, is AnkiHelper.Result.Duplicate -> {
                        createStatus = ""
                        Diag.toast(if (r is AnkiHelper.Result.Success) "Card added" else "Already in Anki: ${spec.expression}")
                        ankiCheckResult = 3
                        cardEditor = null
                        mode = if (card != null) Mode.WORD else Mode.PLAYING
                    }
                    else -> { createStatus = "!"; Diag.report("anki:mine", null, "player result=$r", toast = "Anki card failed: $r") }
                }
            } catch (e: Exception) {
                createStatus = "!"
                Diag.report("anki:mine", e, toast = "Anki card failed: ${e.javaClass.simpleName}")
            } finally { creating = false }
        }
    }

    /** The episode's media for MediaExtractor/MediaMetadataRetriever. */
    private fun cardMedia(app: App): Offline.CardMedia? {
        // Tried in order: the downloaded file, then the local item's media, then the stream URL
        // with the same bearer header as playback.
        val hash = page.episode.hash
        Offline.videoFile(hash)?.let { return Offline.CardMedia.ofFile(it) }
        if (page.source == Source.LOCAL) return LocalMedia.cardMedia(hash)
        val url = page.uri.toString()
        val headers = mapOf("Authorization" to "Bearer ${app.api?.token ?: ""}")
        return Offline.CardMedia(
            openExtractor = { it.setDataSource(url, headers) },
            openRetriever = { it.setDataSource(url, headers) },
            label = hash.take(8),
        )
    }

    /** The frame on screen, read back on the GL thread (for streams the retriever can't open). */
    private fun grabFrame(): ByteArray? {
        // Blocks this worker until draw answers through serveGrab.
        val out = Ref.ObjectRef<ByteArray?>()
        val latch = CountDownLatch(1)
        grab = FrameCaptureCallback(out, latch)
        // Waits at most three seconds; on a timeout out.element stays null.
        latch.await(3, TimeUnit.SECONDS)
        // Cleared so a later draw doesn't serve a request that nobody waits for.
        grab = null
        return out.element
    }

    private fun serveGrab(app: App) {
        // Runs on the GL thread; the callback is taken before anything else, so each request is
        // answered once.
        val cb = grab ?: return
        grab = null
        val b = app.videoBlit
        val w = b.quadW.toInt(); val h = b.quadH.toInt()
        // With no frame yet, null is answered and the card goes without a screenshot.
        if (!b.frameReady || w <= 0 || h <= 0) { cb(null); return }
        try {
            val fb = IntArray(1)
            // A temporary framebuffer wraps the video's RGB texture so glReadPixels can read the
            // blit region; it is unbound and deleted before the bitmap work.
            GLES30.glGenFramebuffers(1, fb, 0)
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fb[0])
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D, app.videoSurface.rgbTextureId, 0)
            val buf = ByteBuffer.allocateDirect(w * h * 4)
            // Four bytes per pixel; e.g. a 1280×720 quad needs 3 686 400 bytes.
            GLES30.glReadPixels(b.quadX.toInt(), b.quadY.toInt(), w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
            GLES30.glDeleteFramebuffers(1, fb, 0)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            buf.rewind(); bmp.copyPixelsFromBuffer(buf)
            val jpg = ByteArrayOutputStream()
            // Compressed as JPEG at quality 85.
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, jpg)
            bmp.recycle()
            cb(jpg.toByteArray())
        } catch (e: Exception) { Diag.report("player:grab", e); cb(null) }
    }

    // ════════════════════════════════════════════════════════════ input

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Cue state is refreshed first, so everything below sees this frame's cue.
        updateCurrentCue()
        // A found next episode replaces this screen with a fresh loading screen and ends the
        // frame.
        nextEpisode?.let { nextEpisode = null; app.replace(Screen.PLAYER, PlayerLoadingState(page.item, it)); return }
        // Consumed once; playNext itself ignores repeats while a search runs.
        if (pendingAutoNext) { pendingAutoNext = false; playNext(app) }
        // On expiry the countdown is marked cancelled before playNext, so it fires once.
        if (showEndingCountdown && !endingCancelled &&
            System.currentTimeMillis() - endingCountdownStart >= endingCountdownMs) {
            endingCancelled = true; playNext(app)
        }
        // Any input restarts the four-second controls timer.
        if (actions.isNotEmpty() || touches.isNotEmpty()) controlsAt = System.currentTimeMillis()
        hold = app.heldShoulder()
        handleTouches(touches)
        // A word focused with the D-pad opens its card.
        val f = app.focusManager.focusedId
        // Ids such as "w3" name word targets. Focus on one selects that word from the cue on
        // screen, or from the selected cue when none is current. It only does so when the focus
        // differs from the current selection, so resting focus doesn't reopen the card every
        // frame.
        if (mode != Mode.CARD && f != null && f.startsWith("w") && f.drop(1).toIntOrNull() != null) {
            val cue = currentXRTCue ?: selCue
            val wi = f.drop(1).toInt()
            if (cue != null && (cue !== selCue || wi != selWord)) selectWord(app, cue, wi)
        }
        for (a0 in actions) {
            // Shoulder held + D-pad moves a card boundary.
            val a = if (hold != 0 && a0 == Action.LEFT) Action.BOUND_DEC
                    else if (hold != 0 && a0 == Action.RIGHT) Action.BOUND_INC else a0
            when (mode) {
                Mode.CARD -> {
                    // CARD without an editor falls back to PLAYING and skips the action.
                    val ed = cardEditor ?: run { mode = Mode.PLAYING; null } ?: continue
                    // Seek and cue-step keys are swallowed while the editor is open.
                    if (a == Action.REWIND || a == Action.FORWARD || a == Action.PREV_CUE || a == Action.NEXT_CUE) continue
                    ed.handleAction(a, app.focusManager.focusedId)
                }
                Mode.SETTINGS -> if (a == Action.BACK || a == Action.MENU) mode = Mode.PLAYING
                Mode.WORD -> when (a) {
                    Action.BACK -> closeWord()
                    Action.MINE -> openEditor(app)
                    // pausedForWord is cleared first so closeWord doesn't resume as well;
                    // setPlay(true) then resumes once.
                    Action.PLAY_PAUSE -> { pausedForWord = false; closeWord(); setPlay(true) }
                    Action.PREV_CUE, Action.NEXT_CUE -> { closeWord(); stepCue(if (a == Action.PREV_CUE) -1 else 1) }
                    else -> {}
                }
                Mode.PLAYING -> when (a) {
                    // BACK leaves and ignores the remaining actions.
                    Action.BACK -> { app.goBack(); return }
                    Action.PLAY_PAUSE -> togglePlay()
                    Action.REWIND -> seekTo(positionMs - 10_000)
                    Action.FORWARD -> seekTo(positionMs + 10_000)
                    Action.LEFT -> seekTo(positionMs - 5_000)
                    Action.RIGHT -> seekTo(positionMs + 5_000)
                    Action.PREV_CUE -> stepCue(-1)
                    Action.NEXT_CUE -> stepCue(1)
                    // Frame steps pause first and move 42 ms per press.
                    Action.FRAME_BACK -> { if (playing) setPlay(false); seekTo(positionMs - 42) }
                    Action.FRAME_FWD -> { if (playing) setPlay(false); seekTo(positionMs + 42) }
                    Action.MINE -> openEditor(app)
                    Action.MENU -> { buildSettingsRows(); mode = Mode.SETTINGS; app.focusManager.focusOn("set_0") }
                    else -> {}
                }
            }
        }
    }

    /** Seek-bar drags, and the editor's waveform strip and screenshot slider. */
    private fun handleTouches(touches: List<Touch>) {
        for (t in touches) {
            val ed = cardEditor
            // In the editor every touch goes to it: a down hits the screenshot slider before the
            // strip, and move and up follow whichever drag the down started.
            if (mode == Mode.CARD && ed != null) {
                val sr = ed.stripRect; val sh = ed.shotRect
                when (t.action) {
                    MotionEvent.ACTION_DOWN -> when {
                        inside(sh, t.x, t.y) -> ed.onShotDown(t.x)
                        inside(sr, t.x, t.y) -> ed.onStripDown(t.x, 24f * (app?.density ?: 1f))
                    }
                    MotionEvent.ACTION_MOVE -> if (ed.shotDrag) ed.onShotMove(t.x) else if (ed.dragging) ed.onStripMove(t.x)
                    MotionEvent.ACTION_UP -> if (ed.shotDrag) ed.onShotUp(t.x) else if (ed.dragging) ed.onStripUp(t.x)
                }
                continue
            }
            if (mode != Mode.PLAYING) continue
            val s = seekRect
            when (t.action) {
                // A down within the bar, or within the bar's height above or below it, starts a
                // drag. Moves update only the mirror; the real seek happens on up.
                MotionEvent.ACTION_DOWN -> if (inside(s, t.x, t.y, s[3])) { isDraggingSeekbar = true; positionMs = seekMs(t.x) }
                MotionEvent.ACTION_MOVE -> if (isDraggingSeekbar) positionMs = seekMs(t.x)
                MotionEvent.ACTION_UP -> if (isDraggingSeekbar) { isDraggingSeekbar = false; seekTo(seekMs(t.x)) }
            }
        }
    }

    /**
     * r holds x, y, width and height; a zero width never hits.
     */
    private fun inside(r: FloatArray, x: Float, y: Float, slop: Float = 0f) =
        r[2] > 0f && x >= r[0] && x <= r[0] + r[2] && y >= r[1] - slop && y <= r[1] + r[3] + slop

    /**
     * Maps x across the bar onto 0 to the duration, clamped: a quarter of the way along a
     * 24-minute episode gives 360 000 ms.
     */
    private fun seekMs(x: Float): Long =
        (((x - seekRect[0]) / seekRect[2]).coerceIn(0f, 1f) * durationMs).toLong()

    // ════════════════════════════════════════════════════════════ draw

    override fun draw(app: App, rc: RC) {
        eink = rc.eink
        // Pending frame grabs are served before this frame's blit.
        serveGrab(app)
        // The subtitle font is swapped here on the GL thread.
        if (prefs.fontIdx != app.sdfFontIdx) {
            try { app.loadSdfAtlas(prefs.fontIdx) } catch (e: Exception) { Diag.report("player:font", e) }
            // prefs takes whatever atlas index the app ended with, so a failed load isn't retried
            // every frame.
            prefs = prefs.copy(fontIdx = app.sdfFontIdx)
            rc.sdfAtlas = app.sdfAtlas
        }
        rc.solid(0f, 0f, rc.w, rc.h, 0f, 0f, 0f)
        val portrait = rc.h > rc.w
        val b = app.videoBlit
        // The blitter gets the screen and video sizes each frame; in portrait the picture is
        // pinned to the top.
        b.screenWidth = rc.w.toInt(); b.screenHeight = rc.h.toInt()
        b.videoWidth = videoWidth; b.videoHeight = videoHeight; b.topAlign = portrait
        b.blit()
        // Until the first frame, only the black background shows.
        if (b.frameReady) {
            val cap = app.videoSurface.fboCapacity.toFloat()
            rc.batch.addQuad(b.quadX, b.quadY, b.quadW, b.quadH, b.quadX / cap, b.quadY / cap,
                (b.quadX + b.quadW) / cap, (b.quadY + b.quadH) / cap, 1f, 1f, 1f, 1f, -1f)
        }
        val dp = rc.density
        // In portrait this is the quad's bottom once a frame exists, else a 16:9 estimate from the
        // width; in landscape it is the full height. E.g. a 1080-wide portrait screen without a
        // frame gives 607.5.
        val videoBottom = if (portrait && b.frameReady) b.quadY + b.quadH else if (portrait) rc.w * 9f / 16f else rc.h
        // Controls show in PLAYING while paused, within four seconds of input, or during a seek
        // drag.
        val showControls = mode == Mode.PLAYING &&
            (!playing || System.currentTimeMillis() - controlsAt < 4000 || isDraggingSeekbar)
        val barH = 56f * dp
        // Portrait: subtitles and controls sit below the video; landscape: over its bottom.
        val controlsTop = if (portrait) max(videoBottom + 8f * dp, rc.h - barH - 16f * dp) else rc.h - barH - 8f * dp
        // In landscape the subtitles rise above the bar only while it shows.
        val subsBottom = if (portrait) controlsTop - 12f * dp else if (showControls) controlsTop - 8f * dp else rc.h - 24f * dp

        // Subtitles are hidden while the card editor is open.
        if (mode != Mode.CARD) drawSubs(app, rc, subsBottom)
        drawControls(app, rc, controlsTop, barH, showControls, portrait)
        // The spinner angle comes from wall time, wrapping every 100 s.
        if (isBuffering && playerError == null) rc.spinner(rc.w / 2f, videoBottom / 2f, (System.currentTimeMillis() % 100_000) / 1000f)
        playerError?.let { msg ->
            val s = rc.sp(16); val w = rc.measureText(msg, s) + 32f * dp
            rc.solid((rc.w - w) / 2f, videoBottom / 2f - 24f * dp, w, 48f * dp, rc.shadeR, rc.shadeG, rc.shadeB, 0.8f)
            rc.text(msg, (rc.w - rc.measureText(msg, s)) / 2f, rc.textMidY(videoBottom / 2f - 24f * dp, 48f * dp, s), s, rc.badR, rc.badG, rc.badB)
        }
        when (mode) {
            Mode.WORD -> card?.let { drawCard(app, rc, it) }
            Mode.CARD -> cardEditor?.draw(rc, app.focusManager.focusedId)
            Mode.SETTINGS -> drawSettings(app, rc)
            Mode.PLAYING -> {}
        }
        // While a shoulder is held the editor's targets keep LEFT/RIGHT, which become boundary moves.
        if (mode == Mode.CARD && hold != 0) {
            // Each target is rebuilt with a captures test that also claims LEFT and RIGHT, so
            // focus stays put and update receives them as boundary moves.
            val fs = rc.focusables.map { f ->
                Focusable(f.id, f.x, f.y, f.w, f.h, f.layer, f.initial, f.ring,
                    { d -> d == Dir.LEFT || d == Dir.RIGHT || f.captures(d) }, f.action, f.navigable, f.onDrag)
            }
            rc.focusables.clear(); rc.focusables.addAll(fs)
        }
    }

    /** The current cue, wrapped without splitting words; dictionary words are focus targets. */
    private fun drawSubs(app: App, rc: RC, bottom: Float) {
        val dp = rc.density
        val size = rc.sp(prefs.subFontSize)
        // In WORD mode the selected cue stays on screen after its time has passed, so the card
        // keeps its words visible.
        val xrtCue = currentXRTCue ?: if (mode == Mode.WORD) selCue else null
        val words = xrtCue?.words ?: emptyList()
        // Without analysis, the plain cue text shows with no word targets.
        val text = if (xrtCue != null) words.joinToString("") { it.surface } else currentCue?.text ?: return
        if (text.isBlank()) return
        val starts = wordStarts(words)
        // Only words with a dictionary entry give spans to the wrapper.
        val spans = words.indices.filter { words[it].dictIdx >= 0 }.map { starts[it] to starts[it] + words[it].surface.length }
        val maxW = rc.w * 0.9f
        val lines = CueWrap.buildDisplayLines(text, true, maxW, spans, CueCharWidth(rc, size, this))
        // Maps each displayed character back to its index in text, which locates its word below.
        val raw = CueWrap.charIndices(lines)
        val atlas = rc.sdfAtlas
        // With an SDF atlas, advances are scaled by size / 32 and include the extra spacing, the
        // same inputs sdfText gets below, so targets line up with the glyphs.
        val adv: (Char) -> Float = if (atlas != null) SdfCueCharWidth(atlas, size / 32f, deltaSpacing * dp)
            else CueCharWidth(rc, size, this)
        // Lines are 1.25 times the text height.
        val lineH = rc.textHeight(size) * 1.25f
        // Lines stack upward from bottom: three lines of 30 px text start 112.5 px above it.
        val top = bottom - lines.size * lineH
        subTop = top
        val look = DictEntryLookup(dict)
        var k = 0
        val focused = app.focusManager.focusedId
        for ((li, l) in lines.withIndex()) {
            val lw = l.text.sumOf { adv(it).toDouble() }.toFloat()
            var cx = (rc.w - lw) / 2f
            val y = top + li * lineH
            rc.solid(cx - 8f * dp, y, lw + 16f * dp, lineH, rc.shadeR, rc.shadeG, rc.shadeB, if (eink) 1f else 0.45f)
            var wi = -1; var wx = cx
            for (ch in l.text) {
                val r = raw.getOrElse(k++) { 0 }
                // A character belongs to the last word starting at or before its raw index; a
                // change of word closes the previous word's box.
                val w = if (words.isEmpty()) -1 else starts.indexOfLast { it <= r }
                if (w != wi) {
                    // The closed box spans from where the word began to the current pen position.
                    if (wi >= 0) wordTarget(app, rc, xrtCue!!, wi, wx, y, cx - wx, lineH, focused, look)
                    wi = w; wx = cx
                }
                cx += adv(ch)
            }
            if (wi >= 0) wordTarget(app, rc, xrtCue!!, wi, wx, y, cx - wx, lineH, focused, look)
            // Words first (background highlight), then the line's glyphs over them.
            val lx = (rc.w - lw) / 2f
            // The baseline centres the text height inside the line box.
            val baseY = y + (lineH - rc.textHeight(size)) / 2f + rc.textAscent(size)
            rc.sdfText(l.text, lx, baseY, size.toFloat(), rc.textR, rc.textG, rc.textB, 1f, deltaSpacing * dp)
        }
    }

    private fun wordTarget(app: App, rc: RC, cue: OrosApi.XRTCue, wi: Int, x: Float, y: Float, w: Float, h: Float,
                           focused: String?, look: DictEntryLookup) {
        val word = cue.words[wi]
        if (word.dictIdx < 0 || word.surface.isBlank()) return
        val id = "w$wi"
        // Highlighted when it is the open word or when D-pad focus rests on it.
        val sel = (mode == Mode.WORD && selCue === cue && selWord == wi) || focused == id
        if (sel) rc.solid(x, y, w, h, rc.accentR, rc.accentG, rc.accentB, if (eink) 0.3f else 0.45f)
        // Words of the series dictionary are underlined.
        else if (look(word) != null) rc.solid(x, y + h - 2f * rc.density, w, 2f * rc.density, rc.accentR, rc.accentG, rc.accentB, 0.8f)
        // Registered again on every frame it is drawn; activating it selects the word.
        rc.focusable(id, x, y, w, h, Layer.CHROME, ring = false) { selectWord(app, cue, wi) }
    }

    private fun drawCard(app: App, rc: RC, e: DictCard.Entry) {
        val style = DictCard.Style(rc.sp(24), rc.sp(14), rc.eink, rc.dp(8f), 0.62f, 0.5f)
        // The mine button shows A once the note is known to be in the deck.
        val mineGlyph = if (ankiCheckResult == 3) "A" else "+"
        // The flag slot shows the AI report state while an AI answer is shown, otherwise this
        // word's flag state.
        val btns = DictCard.Buttons(if (ai.answerShown) ai.reportState else flagState, mineGlyph,
            ankiCheckResult == 3, false, true, false, ai.available(app), ai.text != null)
        // Flag reports the AI answer when one is shown, else the word. Mine and edit both open the
        // editor. A slice pick rebuilds the card and drops the AI answer.
        val acts = DictCard.Actions(
            flag = { if (ai.answerShown) ai.report(app) else flag(app) },
            mine = { openEditor(app) }, explain = { ai.toggle(app) { askAi() } },
            edit = { openEditor(app) },
            slicePick = { i -> if (i in slices.indices && i != sliceIdx) { sliceIdx = i; ai.clear(); card = cardFor() } })
        // Fits the card above the subtitles with a 16 dp gap, but never shorter than 120 dp.
        val maxH = (subTop - rc.dp(16f)).coerceAtLeast(rc.dp(120f))
        val hit = DictCard.draw(rc, e, slices.map { it.surface }, sliceIdx, style, rc.dp(16f),
            min(rc.w - rc.dp(32f), rc.dp(560f)), maxH, CardAboveSubsPlacement(subTop, rc), btns, acts, ai.body(app),
            null, true, "video")
        ai.drawn(hit)
    }

    private fun drawControls(app: App, rc: RC, top: Float, barH: Float, visible: Boolean, portrait: Boolean) {
        val dp = rc.density
        val pad = 16f * dp
        // Skip intro shows above the bar in PLAYING whenever the flag is set, even while the other
        // controls are hidden.
        if (showSkipIntro && mode == Mode.PLAYING) {
            val label = "Skip intro"; val s = rc.sp(15)
            val w = rc.measureText(label, s) + 32f * dp; val h = 44f * dp
            val x = rc.w - pad - w; val y = top - h - 12f * dp
            val f = rc.focusable("skip", x, y, w, h, Layer.CHROME) { seekTo(openingMs) }
            rc.solid(x, y, w, h, rc.panelR, rc.panelG, rc.panelB, 0.85f)
            if (f) rc.border(x, y, w, h, 2f * dp, rc.accentR, rc.accentG, rc.accentB)
            rc.text(label, x + 16f * dp, rc.textMidY(y, h, s), s, rc.textR, rc.textG, rc.textB)
        }
        if (showEndingCountdown && !endingCancelled && mode == Mode.PLAYING) {
            // Whole seconds left, never negative: 10 000 ms with 3 400 elapsed shows 6.
            val left = ((endingCountdownMs - (System.currentTimeMillis() - endingCountdownStart)) / 1000).coerceAtLeast(0)
            val s = rc.sp(15); val h = 44f * dp
            val msg = "Next episode in ${left}s"
            val nowW = rc.measureText("Play now", s) + 32f * dp; val cW = rc.measureText("Cancel", s) + 32f * dp
            val y = top - h - 12f * dp
            // Laid out right to left: Cancel at the edge, Play now to its left, the message left
            // of that.
            var x = rc.w - pad - cW
            val fc = rc.focusable("cancel_next", x, y, cW, h, Layer.CHROME) { endingCancelled = true }
            rc.solid(x, y, cW, h, rc.panelR, rc.panelG, rc.panelB, 0.85f)
            if (fc) rc.border(x, y, cW, h, 2f * dp, rc.accentR, rc.accentG, rc.accentB)
            rc.text("Cancel", x + 16f * dp, rc.textMidY(y, h, s), s, rc.textR, rc.textG, rc.textB)
            x -= nowW + 8f * dp
            // Play now marks the countdown cancelled so update doesn't trigger it again.
            val fn = rc.focusable("next_now", x, y, nowW, h, Layer.CHROME, initial = true) { endingCancelled = true; playNext(app) }
            rc.solid(x, y, nowW, h, rc.accentR, rc.accentG, rc.accentB, 0.6f)
            if (fn) rc.border(x, y, nowW, h, 2f * dp, rc.textR, rc.textG, rc.textB)
            rc.text("Play now", x + 16f * dp, rc.textMidY(y, h, s), s, rc.textR, rc.textG, rc.textB)
            rc.text(msg, x - rc.measureText(msg, s) - 12f * dp, rc.textMidY(y, h, s), s, rc.textR, rc.textG, rc.textB)
        }
        // Everything below draws only in PLAYING.
        if (mode != Mode.PLAYING) return
        // Title and back at the top.
        if (visible) {
            val ts = rc.sp(16)
            val ep = page.episode
            val title = if (page.item.isMovie()) page.item.title() else "${page.item.title()}  ·  E${ep.episode}"
            rc.solid(0f, 0f, rc.w, 48f * dp, rc.shadeR, rc.shadeG, rc.shadeB, 0.5f)
            // The back target exists only while the controls are visible.
            rc.tappable(0f, 0f, 56f * dp, 48f * dp, Layer.CHROME) { app.goBack() }
            rc.text("←  $title", pad, rc.textMidY(0f, 48f * dp, ts), ts, rc.textR, rc.textG, rc.textB)
        }
        // Transport: play/pause, time, seek bar, settings. Always registered so D-pad reaches them.
        val s = rc.sp(14)
        val btn = 44f * dp
        val y = top + (barH - btn) / 2f
        if (visible) rc.solid(0f, top, rc.w, barH, rc.shadeR, rc.shadeG, rc.shadeB, if (portrait) 0.3f else 0.55f)
        var x = pad
        val pf = rc.focusable("play", x, y, btn, btn, Layer.CHROME) { togglePlay() }
        if (visible) {
            rc.text(if (playing) "❚❚" else "▶", x + (btn - rc.measureText(if (playing) "❚❚" else "▶", s)) / 2f,
                rc.textMidY(y, btn, s), s, rc.textR, rc.textG, rc.textB)
            if (pf) rc.border(x, y, btn, btn, 2f * dp, rc.accentR, rc.accentG, rc.accentB)
        }
        x += btn + 8f * dp
        val time = "${fmt(positionMs)} / ${fmt(durationMs)}"
        // The width is reserved from a fixed widest string, so the seek bar doesn't shift as the
        // digits change.
        val timeW = rc.measureText("88:88:88 / 88:88:88", s)
        if (visible) rc.text(time, x, rc.textMidY(y, btn, s), s, rc.textR, rc.textG, rc.textB)
        x += timeW + 12f * dp
        val menuX = rc.w - pad - btn
        // The seek bar fills the space up to the menu button, but is never narrower than one
        // button.
        val sw = (menuX - 12f * dp - x).coerceAtLeast(btn)
        // Saved for handleTouches on the next update.
        seekRect = floatArrayOf(x, y, sw, btn)
        val seekKeys: (Dir) -> Boolean = if (portrait) PortraitSeekCaptures else LandscapeSeekCaptures
        val sf = rc.focusable("seek", x, y, sw, btn, Layer.CHROME, initial = true, ring = false, captures = seekKeys) {}
        if (visible) {
            val mid = y + btn / 2f
            val frac = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
            rc.solid(x, mid - 2f * dp, sw, 4f * dp, rc.dimR, rc.dimG, rc.dimB, 0.5f)
            rc.solid(x, mid - 2f * dp, sw * frac, 4f * dp, rc.accentR, rc.accentG, rc.accentB)
            // The knob grows while the bar has focus or is being dragged.
            val k = if (sf || isDraggingSeekbar) 8f * dp else 6f * dp
            rc.solid(x + sw * frac - k, mid - k, 2 * k, 2 * k, rc.textR, rc.textG, rc.textB)
        }
        if (visible) rc.burger(menuX, y, btn, btn, focused = app.focusManager.focusedId == "menu")
        rc.focusable("menu", menuX, y, btn, btn, Layer.CHROME, ring = false) {
            buildSettingsRows(); mode = Mode.SETTINGS; app.focusManager.focusOn("set_0")
        }
        // A tap on the picture itself shows or hides the controls.
        rc.tappable(0f, 48f * dp, rc.w, (top - 48f * dp).coerceAtLeast(0f), Layer.CONTENT) {
            // A tap within four seconds of the last input while playing hides the controls;
            // otherwise it shows them, and while paused they stay shown either way.
            controlsAt = if (System.currentTimeMillis() - controlsAt < 4000 && playing) 0L else System.currentTimeMillis()
        }
    }

    private fun drawSettings(app: App, rc: RC) {
        val dp = rc.density
        val w = min(rc.w * 0.8f, 360f * dp)
        val x = rc.w - w
        val rowH = 52f * dp
        val s = rc.sp(15)
        rc.solid(0f, 0f, rc.w, rc.h, rc.shadeR, rc.shadeG, rc.shadeB, 0.3f)
        // The dimmed area left of the panel closes it; the panel itself swallows taps that miss a
        // row.
        rc.tappable(0f, 0f, x, rc.h, Layer.MODAL) { mode = Mode.PLAYING }
        rc.solid(x, 0f, w, rc.h, rc.panelR, rc.panelG, rc.panelB, 0.96f)
        rc.tappable(x, 0f, w, rc.h, Layer.MODAL) {}
        var y = 16f * dp
        rc.text("Settings", x + 16f * dp, rc.textMidY(y, rowH, rc.sp(18)), rc.sp(18), rc.textR, rc.textG, rc.textB)
        y += rowH
        for ((i, r) in settingsRows.withIndex()) {
            // Rows are focus targets set_0, set_1 and so on; opening the panel focuses set_0.
            val f = rc.focusable("set_$i", x, y, w, rowH, Layer.MODAL, initial = i == 0, ring = false) { r.action() }
            if (f) rc.solid(x, y, w, rowH, rc.accentR, rc.accentG, rc.accentB, rc.selectA)
            rc.text(r.label, x + 16f * dp, rc.textMidY(y, rowH, s), s, rc.textR, rc.textG, rc.textB)
            rc.text(r.value, x + w - 16f * dp - rc.measureText(r.value, s), rc.textMidY(y, rowH, s), s, rc.dimR, rc.dimG, rc.dimB)
            y += rowH
        }
    }

    private fun fmt(ms: Long): String {
        // Hours appear only when non-zero: 3 725 000 ms gives 1:02:05 and 65 000 ms gives 1:05.
        val t = (ms / 1000).toInt(); val h = t / 3600; val m = t / 60 % 60; val sec = t % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    companion object {
        /**
         * The Speed row cycles through these; its next-speed rule depends on the ascending order.
         */
        private val SPEEDS = floatArrayOf(0.75f, 1f, 1.25f, 1.5f)
    }
}
