package com.jalnonia.v2

import com.jalnonia.OrosApi

/** Headword of a dictionary entry. */
internal object TermExtractor : (OrosApi.DictEntry) -> String {
    override fun invoke(it: OrosApi.DictEntry): String {
        // Returns the term as stored, with no normalisation.
        return it.term
    }
}
