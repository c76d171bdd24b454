package com.jalnonia.local

import com.jalnonia.v2.BrowseDeviceSourceFactory
import java.io.File

/**
 * The library entry for a folder on this device picked in the app's own browser: its path is the
 * plain file path, which [LibraryFs.of] opens as a FileFs.
 */
fun DeviceSource(dir: File, name: String, kind: LibraryDb.Kind): LibraryDb.Source =
    BrowseDeviceSourceFactory(dir, name)(kind)
