package com.jalnonia.v2

import com.jalnonia.local.LibraryFs

/** Supplies an already opened library file system. */
internal class InitFs(
    private val fs: LibraryFs
) : Function0<LibraryFs> by { fs }
