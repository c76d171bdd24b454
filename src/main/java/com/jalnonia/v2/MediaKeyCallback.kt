/*
 * Turns media session callbacks into key codes appended to the app's keyQueue, so transport
 * commands and raw button presses reach one consumer.
 */
package com.jalnonia.v2

import android.content.Intent
import android.media.session.MediaSession
import android.view.KeyEvent

// Maps lockscreen / hardware-headset media buttons into keyQueue.
class MediaKeyCallback(private val activity: MainActivity) : MediaSession.Callback() {
    override fun onPlay() { activity.app.keyQueue.add(KeyEvent.KEYCODE_MEDIA_PLAY) }
    override fun onPause() { activity.app.keyQueue.add(KeyEvent.KEYCODE_MEDIA_PAUSE) }
    override fun onRewind() { activity.app.keyQueue.add(KeyEvent.KEYCODE_MEDIA_REWIND) }
    override fun onFastForward() { activity.app.keyQueue.add(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) }
    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
        val e = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        // Only key-down presses are queued and consumed; key-up events and intents without a key
        // event fall through to default handling.
        if (e != null && e.action == KeyEvent.ACTION_DOWN) {
            activity.app.keyQueue.add(e.keyCode)
            return true
        }
        return super.onMediaButtonEvent(mediaButtonIntent)
    }
}
