/*
 * Fetches the current item's season and enqueues each of its episodes for offline download, then
 * toasts the count. A null or empty list only shows an error toast.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Offline
import com.jalnonia.OrosApi

/** Queue every episode of the current season for download. */
internal class SeasonQueueAction(
  private val api: OrosApi,
  private val player: PlayerState,
) : () -> Unit {
  override fun invoke() {
    val episodes = api.fetchSeason(player.page.item.id, player.page.episode.season)?.episodes
    if (episodes.isNullOrEmpty()) { Diag.toast("Season list unavailable"); return }
    episodes.forEach { Offline.enqueue(player.page.item, it) }
    Diag.toast("${episodes.size} episodes queued")
  }
}
