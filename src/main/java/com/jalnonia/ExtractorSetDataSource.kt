package com.jalnonia

import android.media.MediaExtractor
import java.io.File

/** Tiny adapter for MediaExtractor.setDataSource that takes the video file. */
internal fun MediaExtractor.setDataSource(v: File) = setDataSource(v.path)
