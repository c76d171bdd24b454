/*
 * Wraps App.goBack as a no-argument callback bound to one App.
 */
package com.jalnonia.v2

private class DownloadsBackAction(private val app: App) : () -> Unit {
    override fun invoke() {
        // Same action as the back button's handler in DownloadsState.draw.
        app.goBack()
    }
}
