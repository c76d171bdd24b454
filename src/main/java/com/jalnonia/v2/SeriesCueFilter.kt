/*
 * A predicate that keeps cues overlapping a time window.
 */
package com.jalnonia.v2

import com.jalnonia.OrosApi

/** XRT cues overlapping the [from]..[to] window. */
internal class SeriesCueFilter(
    private val from: Long,
    private val to: Long,
    ) : (OrosApi.XRTCue) -> Boolean {
    override fun invoke(it: OrosApi.XRTCue): Boolean {
        // Both bounds are inclusive, so a cue ending exactly at from still matches.
        return it.endMs >= from && it.startMs <= to
    }
}
