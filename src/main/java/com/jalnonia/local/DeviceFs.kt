package com.jalnonia.local

import com.jalnonia.v2.BrowseDeviceFsFactory
import java.io.File

/** A folder on this device picked in the app's own browser, read as a plain file tree. */
fun DeviceFs(dir: File): LibraryFs = BrowseDeviceFsFactory(dir)()
