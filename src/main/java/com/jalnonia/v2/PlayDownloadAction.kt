/*
 * Builds a player navigation target from one downloaded item's meta and navigates there when
 * invoked, so it can serve as a no-argument callback.
 */
package com.jalnonia.v2

import com.jalnonia.Offline

/** Opens the player on a downloaded item. */
private class PlayDownloadAction(private val app: App, private val mm: Offline.Meta) : () -> Unit {
    override fun invoke() {
        // Item and episode both come from the same meta, keeping them consistent.
        app.navigate(App.Nav.Player(Offline.navItem(mm), Offline.navEpisode(mm)))
    }
}
