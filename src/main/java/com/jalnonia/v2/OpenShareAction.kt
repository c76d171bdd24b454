package com.jalnonia.v2

import com.jalnonia.local.SmbDiscovery
import com.jalnonia.local.SmbSource

/** Opens a share on an SMB server, closing the previously open one, and lists it from the start path. */
internal class OpenShareAction(
    private val old: SmbSource?,
    private val srv: SmbDiscovery.Server,
    private val name: String,
    private val user: String?,
    private val password: String?,
    private val state: AddContentState,
    private val startPath: String
) : Function0<Unit> by ({
    /**
     * Closed before the new source takes its place; a null old means none to close.
     */
    old?.let { state.closeQuietly(it) }
    SmbSource(srv.address, name, user, password).also { state.smb = it; state.listInto(it, startPath) }
})
