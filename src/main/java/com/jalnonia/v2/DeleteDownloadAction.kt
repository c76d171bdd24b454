/*
 * Removes one offline item by its hash, refreshes the downloads list, then names the removed item
 * in a toast.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Offline

/** Deletes a download, refreshes the list and confirms with a toast. */
private class DeleteDownloadAction(private val mm: Offline.Meta, private val downloads: DownloadsState) : () -> Unit {
    override fun invoke() {
        Offline.delete(mm.hash)
        // Refresh after deleting so the list drops the removed item before the toast.
        downloads.refresh()
        // Movies, matched without regard to case, get no suffix; any other item type gets its
        // episode, as in "Deleted Title E3".
        Diag.toast("Deleted ${mm.titleEn}${if (mm.itemType.equals("MOVIE", true)) "" else " E${mm.episode}"}")
    }
}
