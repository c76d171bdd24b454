package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Offline
import com.jalnonia.OrosApi

/** Load waveform peaks (best-effort): offline cache → server → computed from
 *  the local video file when one exists. */
internal class PeaksLoader(private val hash: String, private val app: App, private val state: PlayerState) : () -> Unit {
    override fun invoke() {
        // Order is offline cache, then server, then compute from the local video; any failure is
        // reported and leaves state.peaks unchanged.
        try {
            val localVideo = Offline.videoFile(hash)
            val peaks = Offline.peaks(hash)
                ?: app.api?.fetchPeaks(hash)?.also {
                    // Server peaks are copied to offline storage only when the video itself is
                    // stored offline.
                    if (localVideo != null) app.api?.peaksCacheFile(hash)
                        ?.takeIf { it.isFile }?.copyTo(Offline.peaksFile(hash), overwrite = true)
                }
                // Server had none — compute them from the local file.
                ?: localVideo?.let { vid -> Offline.computePeaks(vid)?.let { b ->
                    Offline.peaksFile(hash).writeBytes(b)
                    OrosApi.Peaks.parse(b).also { Diag.crumb("peaks", "computed locally for $hash (${b.size}B)") }
                } }
            state.peaks = peaks
        } catch (e: java.lang.Exception) {
            Diag.report("peaks:fetch", e)
        }
    }
}
