/*
 * Diagnostic screen that shows a fixed heading and, when the app has an SDF atlas, its glyph count
 * and texture size. A BACK action leaves the screen through app.goBack().
 */
package com.jalnonia.v2

class GlyphTestState : GameState {
    private var textPx = 0
    override fun reinitGL(app: App) { init(app) }
    override fun init(app: App) {
        // Text height scales with screen density: 16 at density 2.0 gives 32.
        textPx = (16 * app.density).toInt()
    }
    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        for (action in actions) {
            if (action == Action.BACK) {
                app.goBack()
            }
        }
    }
    override fun draw(app: App, rc: RC) {
        rc.solid(0f, 0f, rc.w, rc.h, 0f, .05f, 0f)
        rc.text("SDF Only — bitmap glyph tests removed", 20f, 60f, textPx, 1f, 1f, 1f)

        // Show SDF atlas info only
        val sdf = app.sdfAtlas
        if (sdf != null) {
            rc.text("SDF atlas: ${sdf.glyphs.size} glyphs, ${app.sdfTexW}x${app.sdfTexH}", 20f, 100f, textPx, .733f, .525f, .988f)
        }
    }
    override fun cleanup(app: App) {}
}
