package com.jalnonia.v2

/** Returns the app to its home screen. */
internal class ResetToHomeAction(
    private val app: App
) : Function0<Unit> by ({ app.resetToHome() })
