package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Offline

/** Download toggle for the current episode: queue it when not downloaded,
 * delete it when done, then rebuild the settings rows. */
internal class DownloadToggleAction(
  private val hash: String,
  private val player: PlayerState,
) : () -> Unit {
  override fun invoke() {
    val st = Offline.state(hash)
    // Any state other than none or done leaves the download untouched; rows still rebuild.
    if (st == "none") {
      Offline.enqueue(player.page.item, player.page.episode)
      Diag.toast("Download started")
    } else if (st == "done") {
      Offline.delete(hash)
      Diag.toast("Download deleted")
    }
    player.buildSettingsRows()
  }
}
