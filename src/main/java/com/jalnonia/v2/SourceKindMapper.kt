package com.jalnonia.v2

import com.jalnonia.local.LibraryDb

/** Returns the source with only its kind replaced. */
internal class SourceKindMapper(
    private val src: LibraryDb.Source
) : Function1<LibraryDb.Kind, LibraryDb.Source> by { kind -> src.copy(kind = kind) }
