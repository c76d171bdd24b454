/*
 * Looks up a word's dictionary entry in the list by its dictIdx.
 */
package com.jalnonia.v2

import com.jalnonia.OrosApi

internal class DictEntryLookup(private val dict: List<OrosApi.DictEntry>) : (OrosApi.XRTWord) -> OrosApi.DictEntry? {
    override fun invoke(w: OrosApi.XRTWord): OrosApi.DictEntry? {
        // An out-of-range index or an entry without the series flag yields null.
        return dict.getOrNull(w.dictIdx)?.takeIf { it.series }
    }
}
