package com.jalnonia.v2

import android.net.Uri
import com.jalnonia.local.LibraryFs
import com.jalnonia.local.SafFs

/** Opens the folder tree granted through the system folder picker (SAF) as a library file system. */
internal class SafFsFactory(
    private val app: App,
    private val uri: Uri
) : Function0<LibraryFs> by ({ SafFs(app.context, uri) })
