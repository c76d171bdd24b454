/*
 * Draws the credit sections as a scrolling list of focusable rows and keeps the focused row on
 * screen. Each draw lays rows out from the current scroll offset and records each row's screen y,
 * the row height and the screen height. The next update reads these when focus moves, so update
 * depends on at least one draw having run. The drawn content height goes back to the app for its
 * scroll limits, and the scroll resets on init and cleanup.
 */
package com.jalnonia.v2

import com.jalnonia.Credits
import com.jalnonia.Lang

/**
 * Open source credits.
 */
class CreditsState : GameState {

    private var layoutDone = false
    private var pad = 0f
    private var contentW = 0f
    private var rowH = 0f
    private var screenH = 0f
    private var lastFocusId: String? = null
    /**
     * Screen y from the last draw, keyed by row id; adding scrollY turns it into an absolute
     * position.
     */
    private val rowYById = HashMap<String, Float>()

    override fun init(app: App) {
        app.scrollY = 0f
        lastFocusId = null
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        for (a in actions) if (a == Action.BACK) { app.goBack(); return }
        val foc = app.focusManager.focusedId

        // Acting only when focus changes keeps this from fighting manual scrolling on every frame,
        // and nothing happens before the first draw sets screenH.
        if (foc == lastFocusId || foc == null || screenH <= 0f) return
        lastFocusId = foc

        if (foc == "back") { app.smoothScrollTo(0f); return }

        val rowYScreen = rowYById[foc] ?: return
        val rowYAbs = rowYScreen + app.scrollY
        val rowBottomAbs = rowYAbs + rowH
        val visibleBottom = app.scrollY + screenH

        // A row below the view is scrolled up until its bottom sits pad above the screen edge; for
        // example, rowYAbs 900, rowH 78, screenH 800 and pad 24 give a target scroll of 202.
        if (rowBottomAbs > visibleBottom) app.smoothScrollTo(rowYAbs + rowH - screenH + pad)
        if (rowYAbs < app.scrollY) app.smoothScrollTo((rowYAbs - pad).coerceAtLeast(0f))
    }

    override fun draw(app: App, rc: RC) {
        // contentW depends on pad and the width, so both are recomputed whenever the width
        // changes.
        if (!layoutDone || contentW != rc.w - pad * 2) {
            pad = rc.dp(24f)
            contentW = rc.w - pad * 2
            layoutDone = true
        }
        screenH = rc.h

        rc.bg()

        val titleSize = rc.sp(24)
        val arrowSize = rc.sp(20)
        val nameSize = rc.sp(16)
        val detailSize = rc.sp(13)
        val sectionSize = rc.sp(13)

        // ctY and y are in screen coordinates, already shifted by the scroll.
        var ctY = pad - app.scrollY

        val btnH = rc.dp(54f)
        val btnW = rc.measureText("←", arrowSize) + rc.dp(24f)

        val backFocused = rc.focusable(
            id = "back",
            x = pad,
            y = ctY,
            w = btnW,
            h = btnH,
            ring = false) { app.goBack() }

        if (backFocused) rc.border(pad, ctY, btnW, btnH, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)

        rc.text("←", pad + rc.dp(12f), ctY + rc.dp(36f), arrowSize, rc.textR, rc.textG, rc.textB)

        rc.text(Lang.s("credits"), pad + btnW + rc.dp(16f), ctY + rc.dp(38f), titleSize, rc.textR, rc.textG, rc.textB)

        ctY += btnH + rc.dp(16f)
        var y = ctY
        rowH = rc.dp(78f)

        var firstRow = true
        for (sec in Credits.sections) {
            rc.text(sec.title, pad, y + rc.dp(18f), sectionSize, rc.accentR, rc.accentG, rc.accentB)
            y += rc.dp(28f)

            for ((idx, e) in sec.entries.withIndex()) {
                val rx = pad - rc.dp(8f)
                val rw = contentW + rc.dp(16f)
                // The section title and index form the same id that update looks up in rowYById.
                val rid = "credit_${sec.title}_$idx"

                rowYById[rid] = y

                // Only the very first row of the first section asks to be the initial focus.
                val rowFocused = rc.focusable(
                    id = rid,
                    x = rx,
                    y = y,
                    w = rw,
                    h = rowH,
                    initial = firstRow,
                    ring = false
                ) { }

                if (rowFocused) rc.border(rx, y, rw, rowH, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)

                val licWid = rc.measureText(e.licence, detailSize)
                // The name is clipped to leave room for the right-aligned licence plus a 16dp gap.
                rc.textClipped(e.name, pad, y + rc.dp(24f), nameSize, contentW - licWid - rc.dp(16f), rc.textR, rc.textG, rc.textB)
                rc.text(e.licence, rc.w - pad - licWid, y + rc.dp(24f), detailSize, rc.textR, rc.textG, rc.textB)

                rc.textClipped(e.what, pad, y + rc.dp(47f), detailSize, contentW, rc.dimR, rc.dimG, rc.dimB)
                rc.textClipped(e.url, pad, y + rc.dp(67f), detailSize, contentW, rc.dimR, rc.dimG, rc.dimB, 0.8f)

                rc.solid(pad, y + rowH - rc.dp(1f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.2f)

                y += rowH
                firstRow = false
            }

            if (sec.note.isNotEmpty()) {
                y += rc.dp(8f)
                for (ln in wrap(rc, sec.note, detailSize, contentW)) {
                    rc.text(ln, pad, y + rc.dp(16f), detailSize, rc.dimR, rc.dimG, rc.dimB)
                    y += rc.dp(20f)
                }
            }
            y += rc.dp(24f)
        }

        // Adding scrollY back converts the screen-space bottom to an absolute content height.
        app.contentHeight = y + app.scrollY + pad
    }

    /** Breaks text into lines no wider than maxW, splitting over-long words. */
    private fun wrap(rc: RC, text: String, size: Int, maxW: Float): List<String> {
        val out = ArrayList<String>()
        var cur = ""
        for (word in text.split(' ')) {
            val cand = if (cur.isEmpty()) word else "$cur $word"
            if (rc.measureText(cand, size) <= maxW) { cur = cand; continue }
            if (cur.isNotEmpty()) out.add(cur)
            cur = word
            // Splits off the longest prefix that fits, always at least one character, so the loop
            // advances; if only "abc" of "abcdef" fits, "abc" is emitted and "def" carries on.
            while (rc.measureText(cur, size) > maxW && cur.length > 1) {
                var at = cur.length - 1
                while (at > 1 && rc.measureText(cur.substring(0, at), size) > maxW) at--
                out.add(cur.substring(0, at))
                cur = cur.substring(at)
            }
        }
        if (cur.isNotEmpty()) out.add(cur)
        return out
    }

    override fun cleanup(app: App) {
        app.scrollY = 0f
    }

}
