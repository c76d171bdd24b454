/*
 * Fetches every manifest pack that is not Ready, skipping device-sourced ones, one after another,
 * then recomputes all pack states.
 */
package com.jalnonia

object DownloadAllTask : () -> Unit {
    override fun invoke() {
        DictPacks.manifest.forEach { pack ->
            if (DictPacks.state(pack.id) !is DictPacks.State.Ready && pack.source != "device") {
                DictPacks.downloadBlocking(pack)
            }
        }
        DictPacks.refreshStates()
    }
}
