package com.jalnonia.v2

import android.graphics.BitmapFactory
import com.jalnonia.OrosApi

/**
 * Background job: fetches the header image bytes and decodes them into a bitmap.
 */
private class ReaderStateRequestHeaderImage(private val api: OrosApi, private val of: Pair<String, String>, private val state: ReaderState) : () -> Unit {
    override fun invoke() {
        api.fetchNewsImage(of.first, of.second)?.let { data ->
            BitmapFactory.decodeByteArray(data, 0, data.size)?.let {
                // Queued here and uploaded later on the GL thread; null bytes or a failed decode
                // add nothing.
                state.headerImgPending.add(it)
            }
        }
    }
}
