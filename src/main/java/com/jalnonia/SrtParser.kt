/*
 * Converts between SubRip text and a Cue type of its own by delegation. parse maps each XrtBuilder
 * cue field by field, and toSrt maps cues to EmbeddedSubs cues before serializing them.
 */
package com.jalnonia

import com.jalnonia.jp.XrtBuilder
import com.jalnonia.local.EmbeddedSubs

/**
 * SubRip text ↔ timed cues. Cue text keeps its line breaks ('\n') and is stripped of
 * presentation markup and NFKC-normalized; blocks without index, timing and text are skipped.
 */
object SrtParser {

    data class Cue(val startMs: Long, val endMs: Long, val text: String)

    /** The cues of [srt], as [XrtBuilder.parseSrt] reads them. */
    fun parse(srt: String): List<Cue> = XrtBuilder.parseSrt(srt).map { Cue(it.startMs, it.endMs, it.text) }

    /** Serialize cues to SRT text, as [EmbeddedSubs.toSrt] writes them. */
    fun toSrt(cues: List<Cue>): String = EmbeddedSubs.toSrt(cues.map { EmbeddedSubs.Cue(it.startMs, it.endMs, it.text) })
}
