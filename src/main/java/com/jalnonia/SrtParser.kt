package com.jalnonia

import com.jalnonia.jp.SubtitleMarkup
import com.jalnonia.jp.XrtBuilder
import java.text.Normalizer

/**
 * SubRip text ↔ timed cues. Cue text keeps its line breaks ('\n') and is stripped of
 * presentation markup and NFKC-normalized; blocks without index, timing and text are skipped.
 */
object SrtParser {

    data class Cue(val startMs: Long, val endMs: Long, val text: String)

    fun parse(srt: String): List<Cue> {
        val cues = ArrayList<Cue>()
        // CRLF and lone CR both become LF, so blocks split on blank lines.
        val body = if (srt.indexOf('\r') >= 0) srt.replace("\r\n", "\n").replace('\r', '\n') else srt
        for (block in body.trim().split("\n\n")) {
            val lines = block.split("\n")
            // A block needs an index line, a timing line and at least one text line.
            if (lines.size < 3) continue
            val arrow = lines[1].split("-->")
            if (arrow.size != 2) continue
            val text = Normalizer.normalize(
                SubtitleMarkup.strip(lines.drop(2).joinToString("\n").trim()),
                Normalizer.Form.NFKC,
            )
            if (text.isEmpty()) continue
            cues += Cue(XrtBuilder.parseTimestamp(arrow[0]), XrtBuilder.parseTimestamp(arrow[1]), text)
        }
        return cues
    }

    /** Serialize cues to SRT text. */
    fun toSrt(cues: List<Cue>): String = buildString {
        cues.forEachIndexed { i, cue ->
            append(i + 1).append('\n')
            append(srtTime(cue.startMs)).append(" --> ").append(srtTime(cue.endMs)).append('\n')
            append(cue.text).append("\n\n")
        }
    }

    private fun srtTime(ms: Long): String {
        // For example, 3_723_456 ms gives "01:02:03,456".
        val h = ms / 3_600_000; val m = ms / 60_000 % 60; val s = ms / 1000 % 60; val f = ms % 1000
        return "%02d:%02d:%02d,%03d".format(h, m, s, f)
    }
}
