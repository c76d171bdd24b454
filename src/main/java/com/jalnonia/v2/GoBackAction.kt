package com.jalnonia.v2

/** Goes back one screen. */
internal class GoBackAction(
    private val app: App
) : Function0<Unit> by ({ app.goBack() })
