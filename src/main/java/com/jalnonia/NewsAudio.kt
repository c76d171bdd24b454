package com.jalnonia

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * Single shared MediaPlayer for news-post audio attachments, so only one clip
 * plays at a time. Playback state is kept in plain observable fields that the
 * screen reads when it renders.
 */
object NewsAudio {

    enum class State { IDLE, LOADING, PLAYING, PAUSED, ERROR }

    /** Written on the main thread; may be read from other threads. */
    @Volatile var state: State = State.IDLE
        private set

    /** The post id whose audio currently owns the player (empty when nothing is loaded). */
    @Volatile var trackId: String = ""
        private set

    /** Current playback position, millis. */
    @Volatile var positionMs: Int = 0
        private set

    /** Total duration, millis. Zero until the clip is prepared. */
    @Volatile var durationMs: Int = 0
        private set

    /**
     * Touched only on the main thread (inside main.post blocks, tick and stopLocked), so it needs
     * no locking.
     */
    private var player: MediaPlayer? = null
    private var held: Boolean = false
    /**
     * Marks a pause made by hold(true), so hold(false) resumes only that pause and never one the
     * user made.
     */
    private var pausedByHold: Boolean = false

    private val main = Handler(Looper.getMainLooper())

    /** Polls the player's position every 200ms while it is playing. */
    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            // IllegalStateException if the player was released in between;
            // report it and stop ticking.
            try {
                if (p.isPlaying) {
                    positionMs = p.currentPosition
                    // Reschedules itself only while playing, so a pause or completion ends the
                    // loop; each start posts it again.
                    main.postDelayed(this, 200L)
                }
            } catch (e: IllegalStateException) {
                Diag.report("news:audio-tick", e)
            }
        }
    }

    /**
     * Start (or toggle, if the same post's clip) the [id]'s audio. A different
     * id stops the current clip and loads the new one; same id + playing pauses;
     * same id + paused resumes. State transitions happen on the main thread.
     */
    fun toggle(id: String, url: String, context: Context, token: String?) {
        main.post {
            val cur = player
            // stopLocked clears trackId, so after an error or stop the same id loads again instead
            // of toggling.
            if (cur != null && trackId == id) {
                // Still preparing: the prepared listener starts it, so the tap changes nothing.
                if (state == State.LOADING) return@post
                // Same post — pause/resume without re-preparing. Also clears a
                // stale hold-pause.
                pausedByHold = false
                try {
                    if (cur.isPlaying) {
                        cur.pause()
                        state = State.PAUSED
                    } else {
                        cur.start()
                        state = State.PLAYING
                        main.post(tick)
                    }
                } catch (e: IllegalStateException) {
                    Diag.report("news:audio-toggle", e)
                    // stopLocked leaves ERROR in place; any other state becomes IDLE.
                    stopLocked()
                }
                return@post
            }

            // Different clip — tear down any current player, then re-prepare.
            stopLocked()
            trackId = id
            state = State.LOADING
            positionMs = 0
            durationMs = 0

            try {
                // Stored in player before setup, so if setDataSource throws, stopLocked in the
                // catch still releases it.
                val mp = MediaPlayer().also { player = it }
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                // Send the token as a bearer header when one is given.
                val headers = if (token.isNullOrEmpty()) emptyMap()
                    else mapOf("Authorization" to "Bearer $token")
                mp.setDataSource(context, Uri.parse(url), headers)
                mp.setOnPreparedListener { p ->
                    durationMs = p.duration.coerceAtLeast(0)
                    // held may have been set while preparing; hold() can't pause a player that
                    // isn't started, so the check happens here.
                    if (held) {
                        // Still held — stay paused until hold(false) resumes it.
                        state = State.PAUSED
                        pausedByHold = true
                        return@setOnPreparedListener
                    }
                    p.start()
                    state = State.PLAYING
                    main.post(tick)
                }
                mp.setOnCompletionListener {
                    // Snaps position to the end, because tick stops polling once isPlaying is
                    // false and may miss the last stretch.
                    positionMs = durationMs
                    state = State.PAUSED
                }
                mp.setOnErrorListener { _, what, extra ->
                    Diag.report("news:audio", null,
                        msg = "MediaPlayer what=$what extra=$extra",
                        toast = "The audio could not be played")
                    stopLocked()
                    // Must follow stopLocked, which would otherwise turn a non-ERROR state into
                    // IDLE.
                    state = State.ERROR
                    true // we have handled the error; don't call onCompletion
                }
                mp.prepareAsync()
            } catch (e: Exception) {
                Diag.report("news:audio-open", e,
                    toast = "The audio could not be played",
                    msg = url)
                stopLocked()
                state = State.ERROR
            }
        }
    }

    /** Seek within the current clip. */
    fun seekTo(ms: Int) {
        main.post {
            try {
                player?.seekTo(ms.coerceAtLeast(0))
                positionMs = ms
            } catch (e: IllegalStateException) {
                Diag.report("news:audio-seek", e)
            }
        }
    }

    /** Pause the current clip while held; resume on release if the hold paused
     *  it. Repeated calls with the same value are ignored. */
    fun hold(on: Boolean) {
        main.post {
            // held is recorded even with no player, so a clip prepared during the hold stays
            // paused.
            if (on == held) return@post
            held = on
            val p = player
            if (p == null) {
                // Nothing loaded — just clear any stale flag.
                pausedByHold = false
                return@post
            }
            try {
                if (on && state == State.PLAYING) {
                    p.pause()
                    state = State.PAUSED
                    pausedByHold = true
                } else if (!on && pausedByHold && state == State.PAUSED) {
                    p.start()
                    state = State.PLAYING
                    main.post(tick)
                }
            } catch (e: IllegalStateException) {
                Diag.report("news:audio-hold", e)
            }
            // Releasing a hold always clears the flag, even when nothing was resumed.
            if (!on) pausedByHold = false
        }
    }

    /** Tear down the player and reset state to IDLE. */
    fun stop() {
        main.post {
            stopLocked()
            state = State.IDLE
        }
    }

    /**
     * Must run on the main thread. An ERROR state survives, so only stop() or a new toggle clears
     * it.
     */
    private fun stopLocked() {
        main.removeCallbacks(tick)
        val mp = player
        if (mp != null) {
            try {
                // A failing reset is only reported; release still runs and player is still
                // cleared.
                mp.reset()
            } catch (e: Exception) {
                Diag.report("news:audio-reset", e)
            }
            mp.release()
        }
        player = null
        pausedByHold = false
        trackId = ""
        positionMs = 0
        durationMs = 0
        if (state != State.ERROR) state = State.IDLE
    }
}
