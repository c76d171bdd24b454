package com.jalnonia.v2

import com.jalnonia.local.EmbeddedSubs

internal class CueStartComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Both values must be EmbeddedSubs.Cue, or the cast throws ClassCastException.
        return compareValues((a as EmbeddedSubs.Cue).startMs, (b as EmbeddedSubs.Cue).startMs)
    }
}
