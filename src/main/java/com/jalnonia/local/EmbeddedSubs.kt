package com.jalnonia.local

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DiscardingTrackOutput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mkv.MatroskaExtractor
import com.jalnonia.Diag
import com.jalnonia.SrtParser
import com.jalnonia.jp.SubtitleMarkup
import java.io.ByteArrayOutputStream

/**
 * Embedded-subtitle support for local and SMB MKV files.
 *
 * The MKV is demuxed in-process with Media3's MatroskaExtractor, emitting raw subtitle
 * samples. Only SRT / SSA / WebVTT tracks are parsed; other subtitle formats are ignored.
 */
object EmbeddedSubs {

    data class Track(val id: Int, val language: String?, val mime: String)
    data class Cue(val startMs: Long, val endMs: Long, val text: String)

    /** List text-subtitle tracks without extracting cues (probe stops once the tracks are known). */
    fun probe(uri: Uri): List<Track> {
        val collector = Collector(wantLanguage = null, probeOnly = true)
        run(uri, collector) {}
        return collector.tracks
    }

    /** Extract all cues of the track whose normalized language equals [language], or null if absent. */
    fun extract(uri: Uri, language: String, onProgress: (Float) -> Unit = {}): List<SrtParser.Cue>? {
        val collector = Collector(wantLanguage = language, probeOnly = false)
        run(uri, collector, onProgress)
        // Returns null when no track matched. A matched track with no parsable cues gives an empty
        // list.
        if (collector.chosen == null) return null
        // The sort is stable, so cues with equal starts keep their demux order.
        return collector.cues.sortedBy { it.startMs }
    }

    /** Serialize parsed cues to SRT text. */
    fun toSrt(cues: List<Cue>): String = buildString {
        cues.forEachIndexed { i, cue ->
            append(i + 1).append('\n')
            append(srtTime(cue.startMs)).append(" --> ").append(srtTime(cue.endMs)).append('\n')
            append(cue.text).append("\n\n")
        }
    }

    private fun srtTime(ms: Long): String {
        // For example, 3_723_456 ms gives "01:02:03,456". Hours of 100 or more print with more
        // than two digits.
        val h = ms / 3_600_000; val m = ms / 60_000 % 60; val s = ms / 1000 % 60; val f = ms % 1000
        return "%02d:%02d:%02d,%03d".format(h, m, s, f)
    }

    private class Collector(val wantLanguage: String?, val probeOnly: Boolean) : ExtractorOutput {
        val tracks = mutableListOf<Track>()
        val cues = mutableListOf<SrtParser.Cue>()
        var chosen: TextTrack? = null
        @Volatile var tracksDone = false

        override fun track(id: Int, type: Int): TrackOutput =
            if (type == C.TRACK_TYPE_TEXT) TextTrack(id) else DiscardingTrackOutput()

        override fun endTracks() { tracksDone = true }
        override fun seekMap(seekMap: SeekMap) {}

        inner class TextTrack(val id: Int) : TrackOutput {
            private var mime: String = ""
            private var active = false
            private val buf = ByteArrayOutputStream()

            override fun format(format: Format) {
                mime = format.sampleMimeType ?: ""
                val lang = normalizeLanguage(format.language)
                // Every text track is listed, including formats `parseSample` cannot read.
                tracks += Track(id, lang, mime)
                // The first track with a matching language wins, and later ones are ignored. In
                // probe mode no track is activated, so nothing is buffered.
                if (!probeOnly && chosen == null && lang == wantLanguage) {
                    chosen = this
                    active = true
                }
            }

            override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
                val bytes = ByteArray(length)
                var read = 0
                while (read < length) {
                    val n = input.read(bytes, read, length - read)
                    // End of input before any byte is reported only when the caller allows it.
                    // Otherwise the partial count is returned.
                    if (n == C.RESULT_END_OF_INPUT) { if (read == 0 && allowEndOfInput) return C.RESULT_END_OF_INPUT; break }
                    read += n
                }
                // Bytes are always consumed from the input, even for inactive tracks, so the
                // extractor keeps advancing. Only the chosen track keeps them.
                if (active) buf.write(bytes, 0, read)
                return read
            }

            override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
                if (active) buf.write(data.data, data.position, length)
                // The input is advanced whether or not the track is active.
                data.skipBytes(length)
            }

            override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
                if (!active) return
                val bytes = buf.toByteArray()
                buf.reset()
                // Block payload occupies [bytes.size - offset - size, bytes.size - offset).
                val end = bytes.size - offset
                val start = end - size
                // When the buffer holds fewer bytes than the sample needs, the sample is dropped
                // and the buffered bytes are discarded with it.
                if (start >= 0) {
                    // Truncates microseconds: 1_234_999 µs becomes 1234 ms.
                    parseSample(String(bytes, start, size, Charsets.UTF_8), timeUs / 1000, mime)?.let { cues += it }
                    // Keep the trailing [offset] bytes, which belong to later samples.
                    if (offset > 0) buf.write(bytes, end, offset)
                }
            }
        }
    }

    /**
     * Map an MKV track language code to a two-letter code. Known ISO 639-1 and 639-2 codes
     * map to their 639-1 form; an undetermined/absent code ("und", empty or null) yields null;
     * any other code is cut to its first two letters.
     */
    fun normalizeLanguage(code: String?): String? = when (code?.lowercase()) {
        "en", "eng" -> "en"
        "ja", "jpn" -> "ja"
        "ko", "kor" -> "ko"
        "zh", "zho", "chi" -> "zh"
        "fr", "fre", "fra" -> "fr"
        "de", "deu", "ger" -> "de"
        "es", "spa" -> "es"
        "it", "ita" -> "it"
        "pt", "por" -> "pt"
        "und", "", null -> null
        else -> code?.lowercase()?.take(2)
    }

    // Offset of the end timecode within each format's raw sample.
    private const val SUBRIP_END_OFFSET = 19
    private const val SSA_END_OFFSET = 21
    private const val VTT_END_OFFSET = 25

    /**
     * Parse one raw MKV subtitle sample into a Cue. The sample's end timecode holds the
     * cue duration, which is added to [startMs].
     */
    internal fun parseSample(sample: String, startMs: Long, mime: String): SrtParser.Cue? = when (mime) {
        MimeTypes.APPLICATION_SUBRIP -> {
            val end = parseSrtTime(sample, SUBRIP_END_OFFSET)
            if (end == null) null else {
                // SubRip sample = index line, timing line, then the text.
                val text = sample.substringAfter('\n', "").substringAfter('\n', "").trim()
                // A sample with empty text yields no cue.
                if (text.isEmpty()) null else SrtParser.Cue(startMs, startMs + end, SubtitleMarkup.strip(text))
            }
        }
        // The text is the eleventh comma-separated field, with \N / \n as line breaks.
        MimeTypes.TEXT_SSA -> {
            val end = parseSsaTime(sample, SSA_END_OFFSET)
            // With limit 11, commas inside the text stay in the last field. Fewer than 11 fields
            // gives null, and no cue.
            val text = sample.split(',', limit = 11).getOrNull(10)?.replace("\\N", "\n")?.replace("\\n", "\n")?.trim()
            if (end == null || text.isNullOrEmpty()) null else SrtParser.Cue(startMs, startMs + end, SubtitleMarkup.strip(text))
        }
        MimeTypes.TEXT_VTT -> {
            val end = parseVttTime(sample, VTT_END_OFFSET)
            if (end == null) null else {
                // The text starts at the line after the one holding "-->".
                val text = sample.substringAfter("-->", "").substringAfter('\n', "").trim()
                if (text.isEmpty()) null else SrtParser.Cue(startMs, startMs + end, SubtitleMarkup.strip(text))
            }
        }
        else -> null
    }

    // SubRip's time is "HH:MM:SS,mmm".
    private fun parseSrtTime(sample: String, at: Int): Long? {
        // A sample too short for the timecode yields null. For example, "00:01:02,500" gives
        // 62_500.
        if (sample.length < at + 12) return null
        val t = sample.substring(at, at + 12)
        return try {
            t.substring(0, 2).toLong() * 3_600_000 +
                t.substring(3, 5).toLong() * 60_000 +
                t.substring(6, 8).toLong() * 1000 +
                t.substring(9, 12).toLong()
        } catch (_: NumberFormatException) { null }
    }

    // SSA's time is "H:MM:SS.cc" (one-digit hour, centiseconds).
    private fun parseSsaTime(sample: String, at: Int): Long? {
        if (sample.length < at + 10) return null
        val t = sample.substring(at, at + 10)
        return try {
            // A single hour digit caps this at 9:59:59.99. For example, "0:01:02.50" gives 62_500.
            t.substring(0, 1).toLong() * 3_600_000 +
                t.substring(2, 4).toLong() * 60_000 +
                t.substring(5, 7).toLong() * 1000 +
                t.substring(8, 10).toLong() * 10
        } catch (_: NumberFormatException) { null }
    }

    // WebVTT's time is "HH:MM:SS.mmm".
    private fun parseVttTime(sample: String, at: Int): Long? {
        if (sample.length < at + 12) return null
        val t = sample.substring(at, at + 12)
        return try {
            t.substring(0, 2).toLong() * 3_600_000 +
                t.substring(3, 5).toLong() * 60_000 +
                t.substring(6, 8).toLong() * 1000 +
                t.substring(9, 12).toLong()
        } catch (_: NumberFormatException) { null }
    }

    private fun run(uri: Uri, collector: Collector, onProgress: (Float) -> Unit) {
        // Raw subtitle data is required because `parseSample` reads the unparsed sample text,
        // timecodes included.
        val extractor = MatroskaExtractor(MatroskaExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA).apply { init(collector) }
        val source: DataSource =
            if (uri.scheme == "smb") SmbDataSource()
            else DefaultDataSource.Factory(LibraryFs.context).createDataSource()
        val holder = PositionHolder()
        var position = 0L
        var length = C.LENGTH_UNSET.toLong()
        try {
            while (true) {
                val dataSpec = DataSpec.Builder().setUri(uri).setPosition(position).build()
                val opened = source.open(dataSpec)
                // The total length is fixed on the first open only. `opened` counts the bytes from
                // `position` onward, so position 0 with 1_000_000 bytes open gives length
                // 1_000_000. After a seek the earlier value is kept.
                if (length == C.LENGTH_UNSET.toLong()) length = if (opened == C.LENGTH_UNSET.toLong()) C.LENGTH_UNSET.toLong() else position + opened
                // The input starts at `position`, so `input.position` is an absolute file offset
                // and can be divided by the full length.
                val input = DefaultExtractorInput(source, position, length)
                var lastProgress = 0L
                var result = Extractor.RESULT_CONTINUE
                while (result == Extractor.RESULT_CONTINUE) {
                    result = extractor.read(input, holder)
                    // Progress fires at most once per 4 MiB (4_194_304 bytes) and only when the
                    // length is known. For example, 8 MiB read of 80 MiB reports 0.1.
                    if (length > 0 && input.position - lastProgress > (4 shl 20)) {
                        lastProgress = input.position
                        onProgress(input.position.toFloat() / length)
                    }
                    // Probe only needs the header tracks; stop before demuxing the whole file.
                    if (collector.probeOnly && collector.tracksDone) break
                }
                source.close()
                // Only a seek request reopens the source. End of input, or the probe break (still
                // RESULT_CONTINUE), ends the run.
                if (result == Extractor.RESULT_SEEK) position = holder.position else return
            }
        } finally {
            // A close failure is reported rather than thrown, so `release` still runs.
            try { source.close() } catch (e: Exception) { Diag.report("subs:embedded-close", e) }
            extractor.release()
        }
    }
}
