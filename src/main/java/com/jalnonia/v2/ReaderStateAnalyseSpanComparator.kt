/*
 * Orders furigana spans by ascending start offset.
 */
package com.jalnonia.v2

private class ReaderStateAnalyseSpanComparator : Comparator<ReaderState.Span> {
    override fun compare(o1: ReaderState.Span, o2: ReaderState.Span): Int = compareValues(o1.start, o2.start)
}
