/*
 * Per-screen lifecycle: init, per-frame update and draw, then cleanup; reinitGL reruns init by
 * default.
 */
package com.jalnonia.v2

interface GameState {
    fun init(app: App)
    fun reinitGL(app: App) { init(app) }
    fun update(app: App, touches: List<Touch>, actions: List<Action>)
    fun draw(app: App, rc: RC)
    fun cleanup(app: App)
}
