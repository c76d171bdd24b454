package com.jalnonia.v2

import com.jalnonia.Lang
import java.io.File

/** Picks a folder on this device as the content source. */
internal class ChooseDeviceFolderAction(
    private val dir: File,
    private val state: AddContentState
) : Function0<Unit> by ({
    // A root has no name, so the path stands in for it.
    val name = dir.name.ifEmpty { dir.path }
    /**
     * Both lambdas run only when invoked, so the file system and source are built later and the
     * kind is chosen then.
     */
    state.chooseFolder(AddContentState.Chosen(name, Lang.s("on_this_device"),
        { com.jalnonia.local.DeviceFs(dir) }, { kind -> com.jalnonia.local.DeviceSource(dir, name, kind) }))
})
