/*
 * Wraps the Matroska extractor from Media3's default set so that, while the player demuxes as
 * usual, each text track is recorded in tracks and the bytes of the first text track whose
 * normalized language matches are collected and parsed into cues. Calls flow from
 * extractorsFactory to Tapped, which wraps the output in Output, which gives each text track a
 * Tee. Tapped records end of input and any seek away from byte 0, and complete combines those
 * flags. The flags are volatile so a thread other than the extractor's sees their latest values.
 */
package com.jalnonia.local

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mkv.MatroskaExtractor
import com.jalnonia.SrtParser
import java.io.ByteArrayOutputStream
import java.io.EOFException

// wraps the player's MKV extractor and copies the cues of one subtitle language out of its demux
class SubtitleTap(private val language: String, private val onCue: (SrtParser.Cue) -> Unit) {

    @Volatile var tracksKnown = false
        private set
    @Volatile var reachedEnd = false
        private set
    @Volatile var gapped = false
        private set
    @Volatile var tracks: List<EmbeddedSubs.Track> = emptyList()
        private set

    @Volatile var tapping = false
        private set

    /**
     * True only if a matching track was tapped and the file was read to its end with no jump away
     * from the start, so every cue in that track was seen.
     */
    val complete: Boolean get() = tapping && reachedEnd && !gapped

    fun extractorsFactory(): ExtractorsFactory = ExtractorsFactory {
        // Text transcoding is off so each Tee sees subtitle samples in their container format;
        // extractors other than Matroska are left unwrapped.
        DefaultExtractorsFactory()
            .setTextTrackTranscodingEnabled(false)
            .createExtractors()
            .map { if (it is MatroskaExtractor) Tapped(it) else it }
            .toTypedArray()
    }

    private inner class Tapped(private val inner: Extractor) : Extractor {
        override fun sniff(input: ExtractorInput) = inner.sniff(input)

        override fun init(output: ExtractorOutput) {
            inner.init(Output(output))
        }

        override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
            val r = inner.read(input, seekPosition)
            if (r == Extractor.RESULT_END_OF_INPUT) reachedEnd = true
            return r
        }

        override fun seek(position: Long, timeUs: Long) {
            // A seek to any position other than 0 skips samples, so cues are known to be missing
            // from then on.
            if (position != 0L) gapped = true
            inner.seek(position, timeUs)
        }

        override fun release() = inner.release()
        override fun getUnderlyingImplementation(): Extractor = inner
    }

    private inner class Output(private val real: ExtractorOutput) : ExtractorOutput {
        override fun track(id: Int, type: Int): TrackOutput {
            val o = real.track(id, type)
            // Only text tracks get a Tee; other tracks go straight to the real output.
            return if (type == C.TRACK_TYPE_TEXT) Tee(id, o) else o
        }

        override fun endTracks() {
            real.endTracks()
            tracksKnown = true
        }

        override fun seekMap(seekMap: SeekMap) = real.seekMap(seekMap)
    }

    private inner class Tee(private val id: Int, private val real: TrackOutput) : TrackOutput {
        private var mime = ""
        private var active = false
        private val buf = ByteArrayOutputStream()

        override fun format(format: Format) {
            real.format(format)
            mime = format.sampleMimeType ?: ""
            val lang = EmbeddedSubs.normalizeLanguage(format.language)
            // A new list replaces the old one instead of being changed in place, so a reader of
            // the volatile field never sees a list mid-update.
            tracks = tracks + EmbeddedSubs.Track(id, lang, mime)
            // Only the first track with the matching language is tapped; once tapping is set,
            // later matches stay inactive.
            if (!tapping && lang == language) {
                active = true
                tapping = true
            }
        }

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            // The bytes are read here, not by the real output, so they can be copied to buf and
            // then handed on; after a short read at end of input, only the n bytes read are passed
            // on.
            val tmp = ByteArray(length)
            var n = 0
            while (n < length) {
                val r = input.read(tmp, n, length - n)
                if (r == C.RESULT_END_OF_INPUT) {
                    // With nothing read, the end is either allowed or an error, never a zero count
                    // the extractor would ask again for.
                    if (n == 0) { if (allowEndOfInput) return C.RESULT_END_OF_INPUT else throw EOFException() }
                    break
                }
                n += r
            }
            if (n > 0) {
                if (active) buf.write(tmp, 0, n)
                real.sampleData(ParsableByteArray(tmp, n), n, sampleDataPart)
            }
            return n
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            // Copied before forwarding, while data's position still marks the start of these
            // bytes.
            if (active) buf.write(data.data, data.position, length)
            real.sampleData(data, length, sampleDataPart)
        }

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            real.sampleMetadata(timeUs, flags, size, offset, cryptoData)
            if (!active) return
            val all = buf.toByteArray()
            buf.reset()
            // the sample ends offset bytes before the end of the buffer
            val newEnd = all.size - offset
            val start = newEnd - size
            // A negative start means buf holds less than the whole sample, as when tapping began
            // partway through it, so no cue is parsed.
            if (start >= 0) {
                // timeUs / 1000 gives milliseconds; when parseSample returns null, no cue is
                // passed on.
                EmbeddedSubs.parseSample(String(all, start, size), timeUs / 1000, mime)?.let(onCue)
            }
            // keep the bytes written after this sample for the next one
            if (offset > 0 && newEnd >= 0) buf.write(all, newEnd, offset)
        }
    }
}
