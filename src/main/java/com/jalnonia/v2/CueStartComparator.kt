package com.jalnonia.v2

import com.jalnonia.SrtParser

internal class CueStartComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Both values must be SrtParser.Cue, or the cast throws ClassCastException.
        return compareValues((a as SrtParser.Cue).startMs, (b as SrtParser.Cue).startMs)
    }
}
