package com.jalnonia.v2

import com.jalnonia.NewsAudio

/**
 * Play-button action: toggles news audio for this track and URL, passing any API token.
 */
internal class ReaderStateAudioToggle(private val track: String, private val url: String, private val app: App) : () -> Unit {
    override fun invoke() {
        NewsAudio.toggle(track, url, app.context, app.api?.token)
    }
}
