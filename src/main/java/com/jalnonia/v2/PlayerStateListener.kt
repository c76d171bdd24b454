/*
 * Routes ExoPlayer events into PlayerState. Reaching ready clears the error text and the network
 * retry count, and the end of a non-movie flags auto-next. Errors go down one of two paths:
 * network faults get delayed source rebuilds, bounded by NET_RETRY_DELAYS_MS, and other errors get
 * up to two in-place re-prepares before a failure message is set.
 */
package com.jalnonia.v2

import android.os.Handler
import android.os.Looper

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks

import com.jalnonia.Diag

// Player.Listener: error recovery, auto-next, track refresh.
internal class PlayerStateListener(
  private val app: App,
  private val state: PlayerState,
) : Player.Listener {
  override fun onPlaybackStateChanged(playbackState: Int) {
    if (playbackState == Player.STATE_READY) {
      if (state.netRecoveries > 0) Diag.crumb("player",
        "reconnected after ${state.netRecoveries}")
      state.setPlayerError(null)
      // Resetting here means a later network failure starts again from the first delay in
      // NET_RETRY_DELAYS_MS.
      state.netRecoveries = 0
      state.lastReadyMs = System.currentTimeMillis()
    }
    if (playbackState == Player.STATE_ENDED && state.alive) {
      // Episode ended: move the position to the end and flag auto-next.
      if (!state.page.item.isMovie()) {
        // coerceAtLeast keeps the position from moving backwards; for example, a durationMs of 0
        // leaves the position as it is.
        state.positionMs = state.durationMs.coerceAtLeast(state.positionMs)
        state.pendingAutoNext = true
      }
    }
  }
  override fun onPlayerError(error: PlaybackException) {
    val exo = app.exoPlayer ?: return
    Diag.report("player:error", error,
      "code=${error.errorCodeName} pos=${exo.currentPosition} recoveries=${state.errorRecoveries} " +
      "net=${state.netRecoveries} hash=${state.page.episode.hash.take(8)}")
    // Network failure: rebuild the source and retry the same position
    // after the next delay in NET_RETRY_DELAYS_MS.
    if (state.isNetworkError(error) && state.alive
        && state.netRecoveries < state.NET_RETRY_DELAYS_MS.size) {
      // The retry count is read before it is incremented, so retry 1 waits NET_RETRY_DELAYS_MS[0].
      // The size check above keeps the index in range.
      val delayMs = state.NET_RETRY_DELAYS_MS[state.netRecoveries]
      state.netRecoveries++
      val pos = exo.currentPosition
      state.setPlayerError("Reconnecting… (${state.netRecoveries})")
      Diag.crumb("player",
        "network error, retry ${state.netRecoveries} in ${delayMs}ms at ${pos}ms")
      // The position is captured before posting. The delayed block rechecks the player and alive
      // state because either may change during the wait.
      Handler(Looper.getMainLooper()).postDelayed({
        val player = app.exoPlayer ?: return@postDelayed
        if (!state.alive) return@postDelayed
        player.stop()
        player.setMediaSource(state.buildMediaSource(app))
        player.setVideoSurface(app.videoSurface.surface)
        player.prepare()
        if (pos > 0) player.seekTo(pos)
        player.play()
      }, delayMs)
      // Returning here keeps a network error from using up one of the two in-place re-prepare
      // attempts while network retries remain.
      return
    }
    // Other errors: up to two re-prepares on the same surface and position.
    if (state.alive && state.errorRecoveries < 2) {
      state.errorRecoveries++
      val pos = exo.currentPosition
      exo.stop()
      exo.setVideoSurface(app.videoSurface.surface)
      exo.prepare()
      if (pos > 0) exo.seekTo(pos)
      exo.play()
      Diag.crumb("player", "recovery attempt ${state.errorRecoveries} at ${pos}ms")
    } else {
      // This is reached when the state is no longer alive or both re-prepare attempts are spent.
      state.setPlayerError("Playback failed: ${error.errorCodeName}")
    }
  }
  override fun onTracksChanged(tracks: Tracks) { state.refreshAudioTracks() }
  override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
    // A pause caused by audio focus loss counts as an external pause.
    if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS)
      state.externalPause = true
  }
}
