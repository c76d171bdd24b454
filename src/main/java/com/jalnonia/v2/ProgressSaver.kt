/*
 * When invoked, saves a fixed hash, position and duration to the local library.
 */
package com.jalnonia.v2

import com.jalnonia.local.Library

/** Persist local watch progress. */
internal class ProgressSaver(private val hash: String, private val pos: Long, private val dur: Long) : () -> Unit {
    override fun invoke() { Library.saveProgress(hash, pos, dur) }
}
