package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Offline
import com.jalnonia.local.Library

/** Resolve the resume position (local library or remote watch progress,
 * falling back to the offline position), then seek there on the main
 * thread unless it lies near the end of the episode. */
internal class ResumeSeekAction(
  private val itemId: String,
  private val state: PlayerState,
  private val app: App,
  private val epNum: Int,
) : () -> Unit {
  override fun invoke() {
    val resumeMs = if (Library.isLocal(itemId)) state.page.episode.watchProgressMs else
      try {
        app.api?.fetchProgress(itemId)
          ?.episodes?.firstOrNull { it.episode == epNum }?.positionMs ?: 0L
      } catch (e: Exception) { Diag.report("player:resume", e); 0L }
    // A position of one second or less falls back to the offline position.
    val seekMs = if (resumeMs > 1000L) resumeMs
                 else Offline.localWatchPos(state.page.episode.hash)
    val endMs = (state.page.episode.durationSec * 1000).toLong()
    // An unknown duration of 0 never counts as near the end.
    val nearEnd = endMs > 0 && seekMs >= endMs - state.FINISHED_TAIL_MS
    if (seekMs > 1000L && !nearEnd) {
      // Without a main-thread poster the seek is silently dropped.
      val onMain = app.onMainThread ?: return
      onMain(Runnable {
        // Skip the seek if the player state was torn down meanwhile.
        if (!state.alive) return@Runnable
        app.exoPlayer?.seekTo(seekMs)
      })
    }
  }
}
