package com.jalnonia.v2

import com.jalnonia.local.LibraryFs
import com.jalnonia.local.SmbFs
import com.jalnonia.local.SmbSources

/**
 * Each call registers the host, share and credentials with SmbSources and opens an SmbFs at the
 * captured path on the result.
 */
internal class ShareFolderFsFactory(
    private val host: String,
    private val share: String,
    private val user: String?,
    private val password: String?,
    private val path: String,
) : () -> LibraryFs {
    override operator fun invoke(): LibraryFs =
        SmbFs(SmbSources.register(host, share, user, password), path)
}
