package com.jalnonia.v2

import com.jalnonia.local.FileFs
import com.jalnonia.local.LibraryFs
import java.io.File

/**
 * Each call wraps the captured device directory in a new FileFs.
 */
internal class BrowseDeviceFsFactory(
    private val dir: File,
) : () -> LibraryFs {
    override operator fun invoke(): LibraryFs =
        FileFs(dir)
}
