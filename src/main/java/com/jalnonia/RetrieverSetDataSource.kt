package com.jalnonia

import android.media.MediaMetadataRetriever
import java.io.File

/** adapter for MediaMetadataRetriever.setDataSource that takes the video file. */
internal fun MediaMetadataRetriever.setDataSource(v: File) = setDataSource(v.path)
