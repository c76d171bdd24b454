package com.jalnonia.v2

import com.jalnonia.OrosApi

/** Orders furigana spans by charIdx. */
class DictCardDrawSortedBy1<T> : Comparator<OrosApi.FuriganaSpan> {
    override fun compare(p1: OrosApi.FuriganaSpan, p2: OrosApi.FuriganaSpan): Int {
        // Ascending by charIdx; spans sharing a charIdx compare as equal.
        return compareValues(p1.charIdx, p2.charIdx)
    }
}
