package com.jalnonia.v2

import com.jalnonia.local.LibraryDb
import java.io.File

/**
 * Builds a "folder" source for the given kind, with id "folder|" plus the path, empty host and
 * share, and no credentials.
 */
internal class BrowseDeviceSourceFactory(
    private val dir: File,
    private val name: String,
) : (LibraryDb.Kind) -> LibraryDb.Source {
    override operator fun invoke(kind: LibraryDb.Kind): LibraryDb.Source =
        LibraryDb.Source("folder|${dir.path}", kind, "folder", "", "",
            dir.path, null, null, name)
}
