package com.jalnonia.v2

import android.net.Uri
import com.jalnonia.local.LibraryDb

/** Builds the library source for a picked device folder with the given kind. */
internal class SafSourceMapper(
    private val id: String,
    private val uri: Uri,
    private val name: String
) : Function1<LibraryDb.Kind, LibraryDb.Source> by ({ kind ->
    LibraryDb.Source(
        id,
        kind,
        "folder",
        "",
        "",
        uri.toString(),
        null,
        null,
        name
    )
})
