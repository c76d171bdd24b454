/*
 * Exposes a cue's words as a lazy sequence.
 */
package com.jalnonia.v2

import com.jalnonia.OrosApi

internal object WordSequencer : (OrosApi.XRTCue) -> Sequence<OrosApi.XRTWord> {
    override fun invoke(it: OrosApi.XRTCue): Sequence<OrosApi.XRTWord> {
        return it.words.asSequence()
    }
}
