/*
 * Under the manifest lock, rebuilds the manifest from the core packs plus the server's series
 * packs, records reachability, and then serves queued pack requests.
 */
package com.jalnonia

class RefreshManifestTask(private val onDone: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() = synchronized(DictPacks.manifestLock) {
        val api = DictPacks.server
        val body = if (api != null) DictPacks.fetchManifest(api) else null
        val payload = if (api != null && body != null)
            DictPacks.parseManifest(body, api.baseUrl).filter { it.kind == DictPacks.Kind.SERIES }
        else emptyList()
        DictPacks.manifest = DictPacks.corePacks() + payload
        // UNREACHABLE only when a server is set but returned no body; with no server, the
        // core-only list counts as loaded.
        DictPacks.manifestState = if (api != null && body == null) DictPacks.ManifestState.UNREACHABLE
        else DictPacks.ManifestState.LOADED
        DictPacks.refreshStates()
        DictPacks.revision++
        // Packs asked for before this refresh arrived: act on the fresh state.
        val waiting = synchronized(DictPacks.wanted) { DictPacks.wanted.toList().also { DictPacks.wanted.clear() } }
        waiting.forEach { DictPacks.ensureSeriesPack(it) }
        onDone(true)
    }
}
