package com.jalnonia.v2

import com.jalnonia.Offline
import com.jalnonia.OrosApi

/** Mirror the position locally when an offline copy exists, then record it on the server. */
internal class RemoteProgressSaver(
    private val hash: String,
    private val pos: Long,
    private val dur: Long,
    private val api: OrosApi
) : () -> Unit {
    override fun invoke() {
        // The local record is written first, so it stays even if the server call throws.
        if (Offline.videoFile(hash) != null) Offline.recordProgress(hash, pos, dur)
        // A server that can't be reached: the position waits in the offline queue (flushed once
        // the server answers again).
        if (!api.saveWatchProgress(hash, pos, dur)) Offline.queueProgress(hash, pos, dur)
    }
}
