package com.jalnonia.v2

import com.jalnonia.local.LibraryDb

/**
 * Builds an "smb" source for the requested kind from the captured share details, credentials and
 * label. The caller-supplied id is kept as given.
 */
internal class ShareFolderSourceFactory(
    private val id: String,
    private val host: String,
    private val share: String,
    private val path: String,
    private val user: String?,
    private val password: String?,
    private val label: String,
) : (LibraryDb.Kind) -> LibraryDb.Source {
    override operator fun invoke(kind: LibraryDb.Kind): LibraryDb.Source =
        LibraryDb.Source(id, kind, "smb", host, share, path, user, password, label)
}
