/*
 * Draws nine rounded buttons, a five-cell cross plus a four-button row, and pushes the matching
 * Action onto app.actionQueue when a finger lands on one. onSizeChanged computes every button
 * rectangle and text size from the view size and display density. onDraw and onTouchEvent only
 * read those rectangles. The pressed field is the one piece of state shared between touch handling
 * and drawing, and it highlights the held button.
 */
package com.jalnonia.v2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/**
 * Phone-side pad for glasses mode: one tappable button per logical Action.
 * Each press queues the Action on the app's action queue.
 *
 * Declared in the same units as the drawing (dp converted to px), never mixed.
 */
class GlassesPad(ctx: Context, private val app: App) : View(ctx) {

    private class Zone(val action: Action, val glyph: String, val label: String, val strong: Boolean = false) {
        val rect = RectF()
    }

    /**
     * Order is positional: onSizeChanged places indices 0 to 4 in the cross and 5 to 8 in the row,
     * so reordering this list moves buttons.
     */
    private val zones = listOf(
        Zone(Action.UP,         "▲", "up"),
        Zone(Action.LEFT,       "◀", "prev"),
        Zone(Action.SELECT,     "●", "select", strong = true),
        Zone(Action.RIGHT,      "▶", "next"),
        Zone(Action.DOWN,       "▼", "down"),
        Zone(Action.BACK,       "↩", "back"),
        Zone(Action.PLAY_PAUSE, "▶⏸", "play"),
        Zone(Action.MINE,       "＋", "mine", strong = true),
        Zone(Action.EDIT,       "✎", "edit"),
    )

    private var pressed: Zone? = null
    // Glyph size set for the current view size; onDraw shrinks long glyphs and restores it.
    private var glyphSize = 0f

    private val bg = Paint().apply { color = 0xFF07070F.toInt() }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1A1A2E.toInt() }
    private val fillOn = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFBB86FC.toInt() }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x66FFFFFF; style = Paint.Style.STROKE
    }
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER
    }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x99FFFFFF.toInt(); textAlign = Paint.Align.CENTER
    }
    private val hint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x66FFFFFF; textAlign = Paint.Align.CENTER
    }

    init {
        isClickable = true
        isHapticFeedbackEnabled = true
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        val d = resources.displayMetrics.density
        val gap = 6f * d

        val bar: RectF
        val regionCx: Float
        val regionCy: Float
        val btn: Float
        if (h >= w) {
            // Portrait: D-pad cross in the upper middle, the button row along
            // the bottom. Short screens shrink the row instead of letting it
            // run off the bottom.
            btn = min(w * 0.30f, h * 0.20f)
            regionCy = h * 0.40f
            // The row is never taller than a cross slot or 16% of the height. For example,
            // 1080×2000 px gives btn 324 and a row 320 tall, ending 24 dp above the bottom.
            val barH = min(btn, h * 0.16f)
            bar = RectF(gap, h - barH - 24f * d, w - gap, h - 24f * d)
            regionCx = w / 2f
        } else {
            // Landscape: the cross sits in the left part, the button row
            // takes the right half, vertically centred.
            btn = min(h * 0.30f, w * 0.18f)
            // The row spans from one gap left of the horizontal middle to one gap from the right
            // edge, one btn tall and centred vertically.
            bar = RectF(w - w * 0.5f - gap, h * 0.5f - btn / 2f, w - gap, h * 0.5f + btn / 2f)
            regionCx = w * 0.30f
            regionCy = h / 2f
        }

        // Offsets are whole button steps, so the five cells form a plus around the region centre.
        zones[0].rect.set(cellRect(regionCx, regionCy, btn, gap, 0, -1))
        zones[1].rect.set(cellRect(regionCx, regionCy, btn, gap, -1, 0))
        zones[2].rect.set(cellRect(regionCx, regionCy, btn, gap, 0, 0))
        zones[3].rect.set(cellRect(regionCx, regionCy, btn, gap, 1, 0))
        zones[4].rect.set(cellRect(regionCx, regionCy, btn, gap, 0, 1))

        // Four buttons share the row with three gaps between them. A 1050 px row with a 15 px gap
        // gives (1050 − 45) / 4 = 251.25 px per button.
        val barW = (bar.width() - 3 * gap) / 4
        for (i in 0 until 4) {
            val z = zones[5 + i]
            val left = bar.left + i * (barW + gap)
            z.rect.set(left, bar.top, left + barW, bar.bottom)
        }

        stroke.strokeWidth = 1.5f * d
        glyphSize = btn * 0.42f
        glyph.textSize = glyphSize
        small.textSize = 11f * d
        hint.textSize = 12f * d
    }

    private fun cellRect(cx: Float, cy: Float, btn: Float, cp: Float, dx: Int, dy: Int): RectF {
        // Each cell is a btn-wide slot inset by cp on every side. With centre 500,400, btn 300, cp
        // 15 and dx −1, the cell has left 65, right 335, top 265 and bottom 535.
        val l = cx + (dx - 0.5f) * btn + cp
        val t = cy + (dy - 0.5f) * btn + cp
        val r = cx + (dx + 0.5f) * btn - cp
        val b = cy + (dy + 0.5f) * btn - cp
        return RectF(l, t, r, b)
    }

    override fun onDraw(c: Canvas) {
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bg)
        val d = resources.displayMetrics.density
        val r = 10f * d
        for (z in zones) {
            c.drawRoundRect(z.rect, r, r, if (z === pressed) fillOn else fill)
            c.drawRoundRect(z.rect, r, r, stroke)
            val tx = z.rect.centerX()
            val ty = z.rect.centerY()
            // Multi-character glyphs, such as the play/pause pair, are drawn at 55% size so they
            // fit.
            val long = z.glyph.length > 1
            val gs = if (long) glyph.textSize * 0.55f else glyph.textSize
            glyph.textSize = gs
            // drawText positions the baseline, so it is pushed below the rect centre by about a
            // third of the size to sit the glyph near the middle.
            c.drawText(z.glyph, tx, ty + gs * 0.36f, glyph)
            glyph.textSize = glyphSize
            c.drawText(z.label, tx, z.rect.bottom - 8f * d, small)
        }
        c.drawText("Oros is on the glasses", width / 2f, 28f * d, hint)
    }

    private fun zoneAt(x: Float, y: Float): Zone? = zones.firstOrNull { it.rect.contains(x, y) }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Move events and extra fingers are ignored, so the highlight stays on the zone first
        // pressed until release.
        when (e.actionMasked) {
            // The action is queued on finger-down rather than release, so each tap fires once at
            // once and sliding off afterwards does not cancel it.
            MotionEvent.ACTION_DOWN -> {
                val z = zoneAt(e.x, e.y)
                // A down outside every button clears any earlier highlight.
                pressed = z
                if (z != null) {
                    performHapticFeedback(
                        if (z.strong) HapticFeedbackConstants.LONG_PRESS
                        else HapticFeedbackConstants.KEYBOARD_TAP)
                    app.actionQueue.add(z.action)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pressed = null
                invalidate()
            }
        }
        // Returning true for every event keeps this view receiving the rest of the gesture,
        // including the UP that clears pressed.
        return true
    }
}
