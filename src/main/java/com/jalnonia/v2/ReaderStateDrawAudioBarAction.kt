package com.jalnonia.v2

import com.jalnonia.NewsAudio

/**
 * Seek-zone tap: seeks when this bar's track is playing, otherwise starts or toggles it.
 */
internal class ReaderStateDrawAudioBarAction(private val mine: Boolean, private val at: Float, private val dur: Float, private val track: String, private val url: String, private val app: App) : () -> Unit {
    override fun invoke() {
        if (mine)
            // Fraction of the duration in ms, e.g. 0.5 of 120 s seeks to 60000.
            NewsAudio.seekTo((at * dur * 1000f).toInt())
        else
            NewsAudio.toggle(track, url, app.context, app.api?.token)
    }
}
