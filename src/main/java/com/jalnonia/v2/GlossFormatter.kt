/*
 * Formats a dictionary entry as one gloss line using only its first meaning.
 */
package com.jalnonia.v2

import com.jalnonia.OrosApi

/** Term gloss: "term (reading): meaning". */
internal object GlossFormatter : (OrosApi.DictEntry) -> String {
    override fun invoke(e: OrosApi.DictEntry): String {
        // With no meanings, nothing follows the colon.
        return "${e.term} (${e.reading}): ${e.meanings.firstOrNull().orEmpty()}"
    }
}
