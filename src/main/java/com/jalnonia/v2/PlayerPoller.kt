/*
 * Polls the player on a Handler loop and mirrors its position, duration, flags and video size into
 * PlayerState. It then saves progress, ends previews, toggles the skip-intro and next-episode
 * prompts, and sets the condensed-mode speed. It reposts itself, so it only needs to be posted
 * once.
 */
package com.jalnonia.v2

import android.os.Handler
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player

/**
 * Per-tick player state refresh: mirrors position, duration and playback flags
 * into [PlayerState], handles preview stops, intro/ending prompts and the
 * condensed-mode speed ramp, then reschedules itself.
 */
class PlayerPoller(private val app: App, private val state: PlayerState, private val handler: Handler) : Runnable {
    override fun run() {
        val player = app.exoPlayer ?: return
        // Returning here skips the repost at the end, so the loop stops until something posts it
        // again.
        if (!state.alive) return
        // While the seekbar is being dragged, the dragged position is kept.
        if (!state.isDraggingSeekbar) state.positionMs = player.currentPosition
        // A negative (unknown) duration is stored as 0.
        state.durationMs = player.duration.coerceAtLeast(0L)
        state.playing = player.isPlaying
        state.isBuffering = player.playbackState == Player.STATE_BUFFERING

        val fmt = player.videoFormat
        // The size is taken only once, from the first non-null format.
        if (fmt != null && state.videoWidth == 0) {
            state.videoWidth = fmt.width
            state.videoHeight = fmt.height
        }

        // With ticks about 200 ms apart, this fires roughly once per 30 s of playback; for
        // example, 60 100 ms gives a remainder of 100.
        if (player.currentPosition % 30000 < 250) state.saveProgress()

        val endAt = state.previewEndMs
        if (endAt > 0 && player.currentPosition >= endAt) {
            // Clearing the end first makes the stop fire only once; playback then returns to the
            // card editor's frame.
            state.previewEndMs = 0L
            player.pause()
            state.cardEditor?.let { player.seekTo(it.frame()); state.positionMs = it.frame() }
        }

        val pos = player.currentPosition
        state.showSkipIntro = (state.openingMs > 0 && pos < state.openingMs && pos > 1000)

        // The ending window is the final endingMs of the file; for example, a duration of 1 440
        // 000 with an ending of 90 000 starts it at 1 350 000.
        val inEnding = state.endingMs > 0 && player.duration > 0 && pos >= player.duration - state.endingMs
        if (inEnding && !state.endingCancelled && !state.showEndingCountdown && !state.page.item.isMovie()) {
            state.showEndingCountdown = true
            state.endingCountdownStart = System.currentTimeMillis()
            state.endingCountdownMs = state.NEXT_EP_COUNTDOWN_MS
        }
        // Leaving the window clears the cancel flag, so the countdown can appear again later.
        if (!inEnding) { state.showEndingCountdown = false; state.endingCancelled = false }

        if (state.condensedMode && player.isPlaying && state.mode == PlayerState.Mode.PLAYING) {
            val posNow = player.currentPosition
            val inDialogue = if (state.xrtCues.isNotEmpty()) state.currentXRTCue != null
            else state.currentCue != null && posNow >= (state.currentCue?.startMs ?: 0L) && posNow <= (state.currentCue?.endMs ?: 0L)
            // When XRT cues exist, they take precedence over plain cues for all gap measurements.
            val prevEndMs = if (state.xrtCues.isNotEmpty()) state.xrtCues.lastOrNull { it.endMs <= posNow }?.endMs
            else state.cues.lastOrNull { it.endMs <= posNow }?.endMs
            val nextStartMs = if (state.xrtCues.isNotEmpty()) state.xrtCues.firstOrNull { it.startMs > posNow }?.startMs
            else state.cues.firstOrNull { it.startMs > posNow }?.startMs
            val untimed = state.xrtCues.isEmpty() && state.cues.isEmpty()
            val nextGapMs = if (nextStartMs != null) nextStartMs - posNow else Long.MAX_VALUE
            val prevGapMs = if (prevEndMs != null) posNow - prevEndMs else Long.MAX_VALUE
            // For example, 4 s before the next cue and 2 s after the last one gives 8x; within 500
            // ms after a cue ends, the speed stays at 1x.
            val speed = when {
                inDialogue -> 1f
                untimed -> 1f
                prevEndMs != null && prevGapMs < 500 -> 1f
                nextGapMs > 10000 -> 16f
                nextGapMs > 3000 -> 8f
                nextGapMs > 900 -> 2f
                else -> 1f
            }
            // Parameters change only when the speed changes, and audio is muted above 1x.
            if (speed != state.lastCondensedSpeed) {
                player.playbackParameters = PlaybackParameters(speed)
                player.volume = if (speed > 1f) 0f else 1f
                state.lastCondensedSpeed = speed
            }
        } else if (state.lastCondensedSpeed != 1f && !state.condensedMode) {
            // Turning condensed mode off restores the user's chosen speed once.
            player.playbackParameters = PlaybackParameters(state.playbackSpeed)
            player.volume = 1f
            state.lastCondensedSpeed = 1f
        }

        handler.postDelayed(this, if (state.isBuffering) 50L else 200L)
    }
}
