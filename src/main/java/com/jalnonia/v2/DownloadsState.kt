/*
 * Builds a scrollable screen of finished downloads, with a progress banner for any download still
 * running. init resets scroll and loads the list from Offline, and draw walks that cached list
 * every frame. The active download's name and percent are read from Offline on each draw. A row's
 * action opens the player for that item and episode, and the ✕ target deletes the download and
 * reloads the list. draw also records the total content height on app so scrolling knows its
 * limit.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.Offline

/** Downloads library: lists downloaded items; a row plays its download, its ✕ deletes it. */
class DownloadsState : GameState {
    private var metas: List<Offline.Meta> = listOf()

    /**
     * draw iterates this cached list, so it only changes on init and after a delete.
     */
    fun refresh() {
        metas = Offline.list()
    }

    override fun init(app: App) { app.scrollY = 0f; refresh() }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        if (Action.BACK in actions) app.goBack()
    }

    override fun draw(app: App, rc: RC) {
        rc.bg()
        val pad = rc.dp(20f)
        // Every y is shifted up by scrollY so the whole page scrolls, and contentHeight adds
        // scrollY back to get the unscrolled height.
        var y = rc.dp(28f) - app.scrollY

        val backW = rc.dp(44f)
        rc.focusable("back", pad - rc.dp(8f), y - rc.dp(6f), backW, rc.dp(40f), initial = true, ring = false) { app.goBack() }
        rc.text("<", pad, y + rc.textAscent(20), 20, rc.textR, rc.textG, rc.textB)

        rc.text("${Lang.s("downloaded_episodes")}  ·  ${metas.size} · ${"%.1f".format(Offline.totalBytes() / 1e9)} GB", pad + backW, y + rc.textAscent(18), 18, rc.textR, rc.textG, rc.textB)
        y += rc.dp(56f)

        val activeHash = Offline.activeHash
        if (activeHash != null) {
            val m = Offline.meta(activeHash)
            val label = "Downloading ${m?.titleEn ?: activeHash.take(8)}…  ${Offline.activePct}%"
            rc.solid(pad, y, rc.w - pad * 2, rc.dp(36f), rc.panelR, rc.panelG, rc.panelB)
            // The bar is a fraction of the panel width: 25% on a 400px-wide panel gives a 100px
            // bar.
            val barW = (rc.w - pad * 2) * (Offline.activePct / 100f)
            rc.solid(pad, y + rc.dp(32f), barW, rc.dp(4f), rc.accentR, rc.accentG, rc.accentB)
            rc.text(label, pad + rc.dp(10f), y + rc.dp(10f) + rc.textAscent(13), 13, rc.textR, rc.textG, rc.textB)
            y += rc.dp(48f)
        }

        // The empty message shows only when there are no finished downloads and none in progress.
        if (metas.isEmpty() && Offline.activeHash == null) {
            rc.text("No downloads yet — use the player's settings panel.", pad, y + rc.textAscent(14), 14, rc.dimR, rc.dimG, rc.dimB)
            app.contentHeight = y + rc.textHeight(14) + app.scrollY + pad
            return
        }

        val rowH = rc.dp(64f)
        // The delete target takes the right end of each row, overlapping the row's own focus area.
        val delX = rc.w - rc.dp(72f)

        for (mm in metas) {
            val rowFocused = rc.focusable("dl_${mm.hash}", pad, y, rc.w - pad * 2, rowH - rc.dp(8f), ring = false) {
                val item = Offline.navItem(mm); val ep = Offline.navEpisode(mm)
                app.navigate(App.Nav.Player(item, ep))
            }
            val delFocused = rc.focusable("dlx_${mm.hash}", delX, y, rc.w - pad - delX, rowH - rc.dp(8f), ring = false) {
                Offline.delete(mm.hash)
                refresh()
                Diag.toast("Deleted ${mm.titleEn}${if (mm.itemType.equals("MOVIE", true)) "" else " E${mm.episode}"}")
            }

            rc.solid(pad, y, rc.w - pad * 2, rowH - rc.dp(8f), rc.panelR, rc.panelG, rc.panelB)
            if (rowFocused) rc.border(pad, y, rc.w - pad * 2, rowH - rc.dp(8f), rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            if (delFocused) rc.border(delX, y, rc.w - pad - delX, rowH - rc.dp(8f), rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)

            val title = if (mm.itemType.equals("MOVIE", true)) mm.titleEn else "${mm.titleEn}  S${mm.season}E${mm.episode}"
            rc.text(title, pad + rc.dp(12f), y + rc.dp(8f) + rc.textAscent(15), 15, rc.textR, rc.textG, rc.textB)
            // The dur > 0 guard avoids dividing by zero. For example, position 30000 of 120000 ms
            // gives 30000*100/120000 = 25%.
            val pct = if (mm.watchDurMs > 0) "  ·  ${(mm.watchPosMs * 100 / mm.watchDurMs).toInt()}%" else ""
            rc.text("${"%.1f".format(mm.sizeBytes / 1e9)} GB$pct", pad + rc.dp(12f), y + rc.dp(30f) + rc.textAscent(12), 12, rc.dimR, rc.dimG, rc.dimB)
            rc.text("✕", delX + rc.dp(24f), y + rowH / 2f - rc.dp(4f) + rc.textAscent(16), 16, rc.dimR, rc.dimG, rc.dimB)

            y += rowH
        }

        app.contentHeight = y + app.scrollY + pad
    }

    override fun cleanup(app: App) {
        // Clears the scroll offset so the next screen starts at the top.
        app.scrollY = 0f
    }
}
