package com.jalnonia.v2

import com.jalnonia.OrosApi
import com.jalnonia.SrtParser

/**
 * Card editor, drawn over the paused player.
 *
 * A card is built around a *sentence*: it spans one or more subtitle cues.
 * The cue under pause is the base; you can grow outward to earlier/later cues
 * (boundary buttons) and fine-trim the exact in/out point (lead/tail ±).
 * Frame capture is separate from those cue points: the strip stays on the
 * subtitle range while a playhead slider picks the screenshot moment.
 *
 *  - At most [CAP_CUES] cues, at least the base cue.
 *  - lead ∈ [MIN_PAD_MS, MAX_PAD_MS] (negative = start a bit after the cue);
 *    tail likewise. Every mutation is recorded for [undo].
 *
 * Audio range = cues[firstIdx].start - lead → cues[lastIdx].end + tail.
 */
class CardEditor(
    private val cues: List<SrtParser.Cue>,
    private val baseIdx: Int,                 // cue under pause
    private val xrtCues: List<OrosApi.XRTCue>,
    private val base: PlayerState.CardSpec,
    private val surface: String,
    defaultLeadMs: Int,
    defaultTailMs: Int,
    private val host: Host,
) {
    interface Host {
        fun close()
        fun create(spec: PlayerState.CardSpec)
        val creating: Boolean
        val createStatus: String           // "!" after a failed create
        val peaks: OrosApi.Peaks?          // waveform peaks, null if unavailable
        val hold: Int                      // 0 none, 1 L1, 2 L2, 3 R1, 4 R2
        val previewing: Boolean
        val eink: Boolean
        val gamepad: Boolean               // show gamepad key hints
        fun playRange(startMs: Long, endMs: Long)
        fun stopPreview()
        fun previewFrame(ms: Long)              // show the video frame at [ms]
        fun drawVideoThumb(rc: RC, x: Float, y: Float, w: Float, h: Float)
    }

    companion object {
        const val CAP_CUES = 6                     // max span width
        const val MIN_PAD_MS = -2000
        const val MAX_PAD_MS = 5000
        const val STEP_MS = 200
        /**
         * This is the shortest audio range lead/tail changes may produce. Strip dragging uses it
         * too.
         */
        const val MIN_WINDOW_MS = 300L
        const val NUDGE_MS = 100L                  // default nudge granularity
    }

    /**
     * Kept so that firstIdx ≤ baseIdx ≤ lastIdx and lastIdx - firstIdx + 1 ≤ CAP_CUES.
     */
    var firstIdx = baseIdx; private set            // ≤ baseIdx ; index into cues
    var lastIdx = baseIdx; private set             // ≥ baseIdx
    var leadMs = defaultLeadMs.coerceIn(MIN_PAD_MS, MAX_PAD_MS); private set
    var tailMs = defaultTailMs.coerceIn(MIN_PAD_MS, MAX_PAD_MS); private set
    // Screenshot position within [startMs, endMs]. -1L = follow the pause
    // point (baseIdx midpoint).
    var frameMs: Long = -1L
    // Default pads — reset returns to the ORIGINAL pads, not to whatever they
    // were when Reset was pressed.
    private val defaultLead = leadMs; private val defaultTail = tailMs
    // Records the current state for undo, keeping at most 64 steps.
    private fun push() {
        // The oldest step is dropped once 64 are stored.
        undo.addLast(Snap(firstIdx, lastIdx, leadMs, tailMs, frameMs))
        if (undo.size > 64) undo.removeFirst()
    }
    fun undo(): Boolean {
        // Undo does not push, so an undone step cannot be redone.
        val s = undo.removeLastOrNull() ?: return false
        firstIdx = s.f; lastIdx = s.l
        leadMs = s.lead; tailMs = s.tail; frameMs = s.frame
        return true
    }
    /** Back to the pause cue with the default pads. */
    fun reset() {
        // Reset pushes first, so a reset can itself be undone.
        push(); firstIdx = baseIdx; lastIdx = baseIdx
        leadMs = defaultLead; tailMs = defaultTail; frameMs = -1L
    }


    /**
     * Snap captures every editable field, including frameMs, so slider and frame nudges undo too.
     */
    private data class Snap(val f: Int, val l: Int, val lead: Int, val tail: Int, val frame: Long)
    private val undo = ArrayDeque<Snap>()

    // ── model ─────────────────────────────────────────────────────────────────
    val startMs: Long get() = (cues[firstIdx].startMs - leadMs).coerceAtLeast(0)
    /**
     * Unlike startMs, this is not clamped, so a negative tail ends the audio before the last cue
     * ends.
     */
    val endMs: Long get() = cues[lastIdx].endMs + tailMs
    val cueCount: Int get() = lastIdx - firstIdx + 1
    /**
     * The screenshot position: the midpoint of the base cue until [frameMs]
     * has been set, then [frameMs].
     */
    fun frame(): Long = if (frameMs >= 0) frameMs
        else (cues[baseIdx].startMs + cues[baseIdx].endMs) / 2
    fun prepend(): Boolean {               // add an earlier cue
        // Growth stops once the span holds CAP_CUES cues or the first cue is already included.
        if (firstIdx > 0 && cueCount < CAP_CUES) { push(); firstIdx--; return true }
        return false
    }
    fun unprepend(): Boolean {             // remove the earliest cue (reverse)
        // The base cue can never be dropped: firstIdx never passes baseIdx.
        if (firstIdx >= baseIdx) return false
        push(); firstIdx++; return true
    }
    fun append(): Boolean {                // add a later cue
        if (lastIdx < cues.size - 1 && cueCount < CAP_CUES) { push(); lastIdx++; return true }
        return false
    }
    fun unappend(): Boolean {              // remove the latest cue (reverse)
        // Likewise lastIdx never drops below baseIdx, so the span always contains the base cue.
        if (lastIdx <= baseIdx) return false
        push(); lastIdx--; return true
    }
    fun lead(deltaMs: Int): Boolean {
        val n = (leadMs + deltaMs).coerceIn(MIN_PAD_MS, MAX_PAD_MS)
        if (n == leadMs) return false
        val newStart = (cues[firstIdx].startMs - n).coerceAtLeast(0)
        // The window is checked against the start as startMs clamps it, and must stay at least
        // MIN_WINDOW_MS. For a 1000→1400 cue with tail 0, a lead of -2000 gives start 3000, so it
        // is refused. A refused or clamped-to-same change records no undo step.
        if (cues[lastIdx].endMs + tailMs - newStart < MIN_WINDOW_MS) return false
        push(); leadMs = n; return true
    }
    fun tail(deltaMs: Int): Boolean {
        val n = (tailMs + deltaMs).coerceIn(MIN_PAD_MS, MAX_PAD_MS)
        if (n == tailMs) return false
        val newEnd = cues[lastIdx].endMs + n
        if (newEnd - startMs < MIN_WINDOW_MS) return false
        push(); tailMs = n; return true
    }
    // Absolute position setters (the strip's drag handles) — project onto the
    // pad relative to the cue edge, snapped to NUDGE_MS.
    private fun setStart(ms: Long) {
        // Integer division snaps toward zero in steps of NUDGE_MS. With the cue starting at 10000,
        // a drag to 9750 wants lead 200, and a drag to 10150 wants lead -100. lead() then clamps
        // and checks the window, and it rejects the whole move rather than a partial one.
        val want = (cues[firstIdx].startMs - ms) / NUDGE_MS * NUDGE_MS
        lead(want.toInt() - leadMs)
    }
    private fun setEnd(ms: Long) {
        val want = (ms - cues[lastIdx].endMs) / NUDGE_MS * NUDGE_MS
        tail(want.toInt() - tailMs)
    }
    fun nudgeFrame(deltaMs: Long) {
        // Nudges start from frame(), so the first nudge moves relative to the base cue's midpoint.
        // The result is clamped into the current audio window.
        push(); frameMs = (frame() + deltaMs).coerceIn(startMs, endMs)
        host.previewFrame(frameMs)
    }
    fun sentence(): String =
        (firstIdx..lastIdx).joinToString(" ") { cues[it].text.replace('\n', ' ').trim() }
    /** Furigana sentences of the XRT cues overlapping the card's cues (without
     *  the pads), empty ones skipped, joined by spaces. */
    fun sentenceFurigana(): String {
        val sBeg = cues[firstIdx].startMs; val sEnd = cues[lastIdx].endMs
        // The comparisons are strict, so XRT cues that only touch an edge of the span are left
        // out.
        return xrtCues.filter { it.endMs > sBeg && it.startMs < sEnd }
            .mapNotNull { ReadingUtils.buildFuriganaSentence(it.words).ifEmpty { null } }
            .joinToString(" ")
    }
    /** The finished spec for Create (frame clamped into the audio window). */
    fun spec(): PlayerState.CardSpec = base.copy(
        sentence = sentence(), sentenceFurigana = sentenceFurigana(),
        startMs = startMs, endMs = endMs, frameMs = frame().coerceIn(startMs, endMs),
    )

    // ── keys ──────────────────────────────────────────────────────────────────
    /** Handles an input action. Returns true if consumed. */
    fun handleAction(a: Action, focusedId: String?): Boolean {
        // MINE and PLAY_PAUSE both toggle the preview, EDIT undoes and MENU creates.
        return when (a) {
            // Consumed without effect.
            Action.REWIND, Action.FORWARD, Action.PREV_CUE, Action.NEXT_CUE -> true
            Action.BOUND_DEC -> { adjustBoundary(-1); true }
            Action.BOUND_INC -> { adjustBoundary(+1); true }
            Action.MINE -> { togglePreview(); true }
            Action.EDIT -> { undo(); true }
            Action.PLAY_PAUSE -> { togglePreview(); true }
            Action.MENU -> { create(); true }
            Action.FRAME_BACK -> { nudgeFrame(-500); true }    // frame ±0.5s
            Action.FRAME_FWD -> { nudgeFrame(500); true }
            // Returns false unless the slider has focus, leaving the arrows to the caller.
            Action.LEFT -> if (focusedId == "ce_shot") { nudgeFrame(-NUDGE_MS); true } else false
            Action.RIGHT -> if (focusedId == "ce_shot") { nudgeFrame(NUDGE_MS); true } else false
            Action.BACK -> { host.close(); true }
            else -> false
        }
    }
    // Moves the boundary selected by host.hold one step in [dir].
    private fun adjustBoundary(dir: Int) {
        // In every hold mode, D-pad left moves the chosen edge earlier and right moves it later.
        // For the start edge that means more lead or an extra earlier cue; for the end edge it
        // means less tail or one cue fewer. Any other hold value does nothing.
        when (host.hold) {
            1 -> lead(if (dir < 0) STEP_MS else -STEP_MS)
            2 -> if (dir < 0) prepend() else unprepend()
            3 -> tail(if (dir < 0) -STEP_MS else STEP_MS)
            4 -> if (dir < 0) unappend() else append()
        }
    }

    /** 🔊 toggle: play the span preview, or stop it. */
    private fun togglePreview() {
        if (host.previewing) host.stopPreview() else host.playRange(startMs, endMs)
    }
    /**
     * Ignored while a create is in flight, so repeated presses do not submit twice.
     */
    private fun create() { if (!host.creating) host.create(spec()) }

    // ── waveform strip drag handles ───────────────────────────────────────────
    var stripRect = FloatArray(4); private set      // x,y,w,h last drawn
    /**
     * The initial 0..1 window keeps the span nonzero before the first drawStrip sets the real one.
     */
    private var viewStart = 0L                 // visible ms window of the strip
    private var viewEnd = 1L
    private var drag = Drag.NONE
    // Screenshot slider.
    var shotRect = FloatArray(4); private set
    private var shotDragging = false

    private enum class Drag { NONE, START, END }
    private fun xToMs(x: Float): Long =
        viewStart + ((x - stripRect[0]) / stripRect[2] * (viewEnd - viewStart)).toLong()
    private fun shotXToMs(x: Float): Long {
        // Before the slider has been laid out its width is 0, so the current frame is returned
        // instead of dividing by it.
        if (shotRect[2] <= 0f) return frame()
        return startMs + ((x - shotRect[0]) / shotRect[2] * (endMs - startMs)).toLong()
    }
    /**
     * One undo step per slider drag, taken before the first move.
     */
    fun onShotDown(x: Float) { shotDragging = true; push(); onShotMove(x) }
    fun onShotMove(x: Float) {
        frameMs = shotXToMs(x).coerceIn(startMs, endMs)
        host.previewFrame(frameMs)
    }
    fun onShotUp(x: Float) { onShotMove(x); host.previewFrame(frame()); shotDragging = false }
    fun onStripDown(x: Float, hitDp: Float) {
        val sx = msToX(startMs); val ex = msToX(endMs)
        drag = when {
            // When both handles are within reach, the nearer one wins and a tie goes to the start
            // handle. This matters when a short span puts both edges close together on screen.
            kotlin.math.abs(x - sx) <= hitDp && kotlin.math.abs(x - sx) <= kotlin.math.abs(x - ex) -> Drag.START
            kotlin.math.abs(x - ex) <= hitDp -> Drag.END
            else -> Drag.NONE
        }
        // Only one undo step is pushed per drag, at press time, so a whole drag undoes at once.
        // Moves and release do not push.
        if (drag != Drag.NONE) { push(); onStripMove(x) }
    }
    fun onStripMove(x: Float) {
        val ms = xToMs(x)
        when (drag) {
            // The handles stay MIN_WINDOW_MS apart. The end handle also cannot go past the visible
            // window, viewEnd.
            Drag.START -> setStart(ms.coerceIn(0, endMs - MIN_WINDOW_MS))
            Drag.END -> setEnd(ms.coerceIn(startMs + MIN_WINDOW_MS, viewEnd))
            else -> {}
        }
    }
    fun onStripUp(x: Float) { onStripMove(x); drag = Drag.NONE }
    val dragging: Boolean get() = drag != Drag.NONE
    val shotDrag: Boolean get() = shotDragging
    private fun msToX(ms: Long): Float =
        stripRect[0] + ((ms - viewStart).toFloat() / (viewEnd - viewStart)) * stripRect[2]

    // ── draw ──────────────────────────────────────────────────────────────────
    fun draw(rc: RC, focusedId: String?) {
        val dp = rc.density
        // Short landscape: tighter rows and fewer sentence lines.
        val compact = rc.h < 430f * dp
        val rowGap = (if (compact) 6f else 8f) * dp
        val cpx = 24f * dp
        val cardW = kotlin.math.min(rc.w - cpx, 600f * dp)
        val cardX = (rc.w - cardW) / 2f
        val textS = rc.sp(if (compact) 14 else 15); val hintS = rc.sp(11)
        val titleS = rc.sp(if (compact) 16 else 18)
        val btnH = (if (compact) 34f else 40f) * dp
        val headerH = (if (compact) 22f else 26f) * dp
        val boxH = (if (compact) 46f else 60f) * dp
        val innerW = cardW - cpx
        // Underline the looked-up word inside the sentence.
        val hiLine = sentence()
        // Only the first occurrence is underlined, and an empty surface leaves the sentence plain.
        val hiAt = hiLine.indexOf(surface).takeIf { it >= 0 && surface.isNotEmpty() }
        val hiSentence = if (hiAt != null)
            hiLine.substring(0, hiAt) + "<u>" + surface + "</u>" +
                hiLine.substring(hiAt + surface.length) else hiLine
        val parsed = RichText.parse(hiSentence)
        // Lines beyond the cap are not drawn.
        val layouts = RichText.layout(rc, parsed, textS, innerW).take(if (compact) 2 else 3)
        val sentH = RichText.height(rc, layouts, textS, 1.3f)
        // Hint row (gamepad only).
        val hintH = if (host.gamepad) rc.textHeight(hintS) + rowGap else 0f
        val shotH = (if (compact) 52f else 68f) * dp
        val vpad = 10f * dp; val gap = 14f * dp
        // This must add up the rows drawn below, in order. Sentence is followed by gap+rowGap for
        // the span row, then the strip, boundary row, shot row, bottom row and optional hints. A
        // row added below without adding its height here spills past the panel.
        val cardH = vpad + headerH + rowGap + sentH + gap + rowGap + boxH + rowGap + btnH + rowGap + shotH + rowGap + btnH + hintH + vpad
        // The card is centred but its top stays at least 6 dp from the screen edge.
        val cardY = ((rc.h - cardH) / 2f).coerceAtLeast(6f * dp)
        val gamepad = host.gamepad
        val left = cardX + 12f * dp
        val right = left + innerW
        var y = cardY + vpad

        // While the screenshot drag is in progress the card steps aside:
        // just the time label and the slider remain over the video.
        if (shotDrag && shotRect[2] > 0f) {
            // The slider is not laid out on this pass, so the shotRect from the previous draw is
            // reused.
            val label = "screenshot ${mmss(frame())}"
            val ls = rc.sp(12)
            rc.text(label, shotRect[0] + (shotRect[2] - rc.measureText(label, ls)) / 2f, shotRect[1] - 8f * dp, ls, rc.textR, rc.textG, rc.textB)
            drawShotSlider(rc, shotRect[0], shotRect[1], shotRect[2], shotRect[3], focusedId)
            // Returning here skips the card panel and its tap sink entirely.
            return
        }
        // Card panel.
        rc.solid(cardX, cardY, cardW, cardH, rc.panelR, rc.panelG, rc.panelB, if (host.eink) 1f else 0.96f)
        rc.border(cardX, cardY, cardW, cardH, 1f * dp, if (host.eink) rc.textR else rc.dimR, if (host.eink) rc.textG else rc.dimG, if (host.eink) rc.textB else rc.dimB, if (host.eink) 1f else 0.5f)
        // Full-card sink so taps on the card don't fall through.
        rc.tappable(cardX, cardY, cardW, cardH, Layer.MODAL) {}
        // Header: expression + plain reading, and the close ×.
        val reading = plainReading()
        // The reading appears in full-width parentheses only when it differs from the expression.
        val ruby = base.expression + (if (reading.isNotEmpty() && reading != base.expression) "（$reading）" else "")
        rc.textClipped("Card · $ruby", left, rc.textMidY(y, headerH, titleS), titleS,
            innerW - 48f * dp, rc.textR, rc.textG, rc.textB)
        val cw = 36f * dp
        button(rc, "ce_close", right - cw, y - 3f * dp, cw, headerH + 6f * dp, "×", focusedId, hint = if (gamepad) "B" else null) { host.close() }
        y += headerH + rowGap

        // Sentence with the looked-up word underlined.
        RichText.draw(rc, parsed, layouts, left, y, textS, rc.textR, rc.textG, rc.textB, 1.3f)
        y += sentH

        // Span row: cue count · range · length.
        val n = cueCount
        // Length is shown in seconds to one decimal; 2300 ms shows "2.3 s".
        val badge = "$n cue${if (n > 1) "s" else ""} · ${mmss(startMs)} → ${mmss(endMs)} · ${"%.1f".format((endMs - startMs) / 1000f)} s"
        rc.text(badge, left, y + rc.textAscent(hintS) + 1f * dp, hintS, rc.dimR, rc.dimG, rc.dimB)
        y += gap + rowGap

        drawStrip(rc, left, y, innerW, boxH, focusedId)
        y += boxH + rowGap

        // Boundary controls: start group on the left, end group on the right.
        boundaryRow(rc, left, right, y, btnH, textS, hintS, focusedId)
        y += btnH + rowGap

        // Shot row: label · slider · 16:9 preview box.
        val shotW = 16f * shotH / 9f
        val shotX = right - shotW
        rc.text("Shot ${mmss(frame())}", left, rc.textMidY(y, shotH, hintS), hintS, rc.dimR, rc.dimG, rc.dimB)
        // The offset is measured on a fixed-width template, so the slider does not shift as the
        // time label changes.
        val sliderX = left + rc.measureText("Shot 88:88.8  ", hintS)
        val sliderH = 26f * dp
        // The slider stops vpad short of the thumbnail.
        drawShotSlider(rc, sliderX, y + (shotH - sliderH) / 2f, shotX - vpad - sliderX, sliderH, focusedId)
        host.drawVideoThumb(rc, shotX, y, shotW, shotH)
        rc.border(shotX, y, shotW, shotH, 1f * dp, if (host.eink) rc.textR else rc.dimR, if (host.eink) rc.textG else rc.dimG, if (host.eink) rc.textB else rc.dimB, if (host.eink) 1f else 0.6f)
        y += shotH + rowGap

        // Bottom row: undo on the left, create and cancel on the right,
        // preview centred in between. Create is sized for its widest label.
        val crW = rc.measureText("Failed — retry", textS) + 28f * dp
        // Per Host, createStatus "!" marks a failed create.
        val crTxt = if (host.creating) "Creating…" else if (host.createStatus == "!") "Failed — retry" else "Create card"
        val crX = right - crW
        button(rc, "ce_create", crX, y, crW, btnH, crTxt, focusedId, enabled = !host.creating, primary = true, hint = if (gamepad) "Start" else null) { create() }
        val cancelW = rc.measureText("Cancel", textS) + cpx
        val cancelX = crX - rowGap - cancelW
        button(rc, "ce_cancel", cancelX, y, cancelW, btnH, "Cancel", focusedId) { host.close() }
        val undoW = rc.measureText("Undo", textS) + cpx
        button(rc, "ce_undo", left, y, undoW, btnH, "Undo", focusedId, enabled = undo.isNotEmpty(), hint = if (gamepad) "Y" else null) { undo() }
        val pv = if (host.previewing) "■ stop" else "▶ %.1f s".format((endMs - startMs) / 1000f)
        val pvW = rc.measureText("▶ 88.8 s", textS) + 20f * dp  // widest preview label
        val afterUndo = left + undoW + rowGap
        // The preview button is centred between Undo and Cancel but never placed left of Undo's
        // right edge plus a gap.
        val preX = ((cancelX - rowGap - afterUndo - pvW) / 2f + afterUndo).coerceAtLeast(afterUndo)
        button(rc, "ce_preview", preX, y, pvW, btnH, pv, focusedId, primary = host.previewing, hint = if (gamepad) "X" else null) { togglePreview() }
        // Hint row (gamepad only): which held shoulder button moves which edge.
        if (host.gamepad) {
            y += btnH + rowGap
            val held = holdColor(rc, false)
            val heldCue = holdColor(rc, true)
            var hx = left
            fun seg(s: String, col: Triple<Float, Float, Float>? = null) {
                val c = col ?: Triple(rc.dimR, rc.dimG, rc.dimB)
                rc.text(s, hx, rc.textMidY(y, rc.textHeight(hintS), hintS), hintS, c.first, c.second, c.third)
                hx += rc.measureText(s, hintS)
            }
            seg("hold ")
            seg("L1", held)
            seg("/")
            seg("L2", heldCue)
            seg(" Start · ")
            seg("R1", held)
            seg("/")
            seg("R2", heldCue)
            seg(" End · then D-pad ←→")
        }
    }

    private fun holdColor(rc: RC, cue: Boolean): Triple<Float, Float, Float> = when {
        host.eink -> Triple(rc.textR, rc.textG, rc.textB)
        // The cue-hold colour is fixed rather than taken from the theme; e-ink uses the text
        // colour instead.
        cue -> Triple(0.96f, 0.62f, 0.15f)
        else -> Triple(rc.accentR, rc.accentG, rc.accentB)
    }

    /**
     * The boundary buttons: the start group at [x0], the end group ending at
     * [rightX]. A group whose boundary is held (host.hold) gets a glow.
     */
    private fun boundaryRow(rc: RC, x0: Float, rightX: Float, y: Float, h: Float, sz: Int, small: Int, focusedId: String?) {
        val dp = rc.density
        val bw = 40f * dp; val gap = 4f * dp
        val hold = host.hold
        val startCol = if (hold == 1 || hold == 2) holdColor(rc, hold == 2) else null
        val endCol = if (hold == 3 || hold == 4) holdColor(rc, hold == 4) else null
        // At density 1 a group is 4·40 + 3·4 = 172 wide.
        val groupW = 4 * bw + 3 * gap
        fun groupGlow(gx: Float, col: Triple<Float, Float, Float>?) {
            if (col == null) return
            val pad = 3f * dp
            val gx0 = gx - pad; val gy = y - pad
            val gw = groupW + 6f * dp; val gh = h + 6f * dp
            // E-ink gets no fill, only the border.
            rc.solid(gx0, gy, gw, gh, col.first, col.second, col.third, if (host.eink) 0f else 0.14f)
            rc.border(gx0, gy, gw, gh, 2f * dp, col.first, col.second, col.third)
        }
        val step = bw + gap

        // Start edge: ⏮ adds an earlier cue, ◀/▶ move the start, ⏭ drops the earliest cue.
        groupGlow(x0, startCol)
        button(rc, "ce_s0", x0, y, bw, h, "⏮", focusedId, enabled = firstIdx > 0 && cueCount < CAP_CUES) { prepend() }
        val s1 = x0 + step
        // Enablement checks only the pad limit; lead() may still refuse a step that would shrink
        // the window below MIN_WINDOW_MS.
        button(rc, "ce_s1", s1, y, bw, h, "◀", focusedId, enabled = leadMs < MAX_PAD_MS) { lead(STEP_MS) }
        val s2 = s1 + step
        button(rc, "ce_s2", s2, y, bw, h, "▶", focusedId, enabled = leadMs > MIN_PAD_MS) { lead(-STEP_MS) }
        button(rc, "ce_s3", s2 + step, y, bw, h, "⏭", focusedId, enabled = firstIdx < baseIdx) { unprepend() }
        // End edge: ⏮ drops the latest cue, ◀/▶ move the end, ⏭ adds a later cue.
        val e0 = rightX - groupW
        groupGlow(e0, endCol)
        button(rc, "ce_e0", e0, y, bw, h, "⏮", focusedId, enabled = lastIdx > baseIdx) { unappend() }
        val e1 = e0 + step
        button(rc, "ce_e1", e1, y, bw, h, "◀", focusedId, enabled = tailMs > MIN_PAD_MS) { tail(-STEP_MS) }
        val e2 = e1 + step
        button(rc, "ce_e2", e2, y, bw, h, "▶", focusedId, enabled = tailMs < MAX_PAD_MS) { tail(STEP_MS) }
        button(rc, "ce_e3", e2 + step, y, bw, h, "⏭", focusedId, enabled = lastIdx < cues.size - 1 && cueCount < CAP_CUES) { append() }
    }
    private fun mmss(ms: Long): String {
        // The format is minutes:seconds.tenths. For example, 83450 gives "1:23.4".
        val s = ms.coerceAtLeast(0) / 1000; return "%d:%02d.%d".format(s / 60, s % 60, (ms % 1000) / 100)
    }


    /** Screenshot slider over [startMs, endMs]: a tick at the base cue's
     *  midpoint and a draggable playhead. */
    private fun drawShotSlider(rc: RC, x: Float, y: Float, w: Float, h: Float, focusedId: String?) {
        val dp = rc.density
        shotRect = floatArrayOf(x, y, w, h)
        // Activating the slider toggles the preview.
        val sel = rc.focusable("ce_shot", x, y, w, h, Layer.MODAL, ring = false, captures = { it == Dir.LEFT || it == Dir.RIGHT }) { togglePreviewFromSlider() }
        val mid = y + h / 2f
        rc.solid(x, mid - 1.5f * dp, w, 3f * dp, rc.dimR, rc.dimG, rc.dimB, if (host.eink) 0.6f else 0.45f)
        // Tick at the base cue's midpoint (the default screenshot position).
        val span = (endMs - startMs).coerceAtLeast(1)
        // span is at least 1 ms, so a zero-length range cannot divide by zero. The tick is offset
        // by half its 1 dp width to centre it.
        val dx = x + (((cues[baseIdx].startMs + cues[baseIdx].endMs) / 2 - startMs).toFloat() / span).coerceIn(0f, 1f) * w - 0.5f * dp
        rc.solid(dx, mid - 5f * dp, 1f * dp, 10f * dp, rc.dimR, rc.dimG, rc.dimB, 0.7f)
        val px = x + (((frame() - startMs).toFloat() / span).coerceIn(0f, 1f)) * w
        // A set playhead is drawn in the accent colour, the default one in text colour.
        val touched = frameMs >= 0L
        rc.solid(px - 7f * dp, mid - 7f * dp, 14f * dp, 14f * dp, if (touched) rc.accentR else rc.textR, if (touched) rc.accentG else rc.textG, if (touched) rc.accentB else rc.textB)
        if (host.eink) rc.border(px - 7f * dp, mid - 7f * dp, 14f * dp, 14f * dp, 1f * dp, rc.textR, rc.textG, rc.textB)
        if (sel) rc.border(x, y, w, h, 2f * dp, rc.accentR, rc.accentG, rc.accentB)
    }


    private fun togglePreviewFromSlider() { togglePreview() }
    // The reading without ruby brackets: bracketed text plus kana outside the
    // brackets, falling back to the trimmed reading.
    private fun plainReading(): String {
        // A reading without brackets is only trimmed.
        val r = base.reading; if (!r.contains('[')) return r.trim()
        val sb = StringBuilder(); var on = false
        // Everything inside brackets is kept. Outside brackets, only non-space hiragana/katakana
        // is kept, so kanji are dropped. For "食[た]べる" the result is "たべる".
        for (c in r) when { c == '[' -> on = true; c == ']' -> on = false
            on -> sb.append(c); c != ' ' && c.code in 0x3040..0x30FF -> sb.append(c) }
        // If nothing was collected, the trimmed raw reading is used.
        return sb.toString().ifEmpty { r.trim() }
    }

    // ── shared styled button ──
    // `initial` seeds the autofocus, `enabled` keeps focus but ignores activation (dimmed).
    private fun button(rc: RC, id: String, x: Float, y: Float, w: Float, h: Float,
                       label: String, focusedId: String?, enabled: Boolean = true,
                       primary: Boolean = false, initial: Boolean = false, hint: String? = null,
                       action: () -> Unit) {
        val dp = rc.density
        // Always focusable, enabled or not, so D-pad doesn't skip them;
        // activating a disabled button does nothing.
        val sel = rc.focusable(id, x, y, w, h, Layer.MODAL, initial, false) { if (enabled) action() }
        // Disabled buttons are drawn at 35% alpha but stay focusable.
        val a = if (enabled) 1f else 0.35f
        rc.solid(x, y, w, h, rc.bgR, rc.bgG, rc.bgB, if (host.eink) 1f else 0.6f)
        if (primary && enabled) rc.solid(x, y, w, h, rc.accentR, rc.accentG, rc.accentB, rc.selectA)
        if (sel) rc.border(x, y, w, h, 2f * dp, rc.accentR, rc.accentG, rc.accentB)
        else if (primary) rc.border(x, y, w, h, 2f * dp, rc.accentR, rc.accentG, rc.accentB, a)
        else rc.border(x, y, w, h, 1f * dp, if (host.eink) rc.textR else rc.dimR, if (host.eink) rc.textG else rc.dimG, if (host.eink) rc.textB else rc.dimB, if (host.eink) a else a * 0.5f)
        val s = rc.sp(15)
        rc.text(label, x + (w - rc.measureText(label, s)) / 2f, rc.textMidY(y, h, s), s, rc.textR, rc.textG, rc.textB, a)
        if (hint != null) {   // gamepad binding label, top-right
            val ks = rc.sp(9); rc.text(hint, x + w - rc.measureText(hint, ks) - 3f * dp, rc.textAscent(ks) + y + 2f * dp, ks, rc.accentR, rc.accentG, rc.accentB, a * 0.9f)
        }
    }

    private fun drawStrip(rc: RC, x: Float, y: Float, w: Float, h: Float, focusedId: String?) {
        val dp = rc.density
        // View window: span ± 2.5s, widened to a neighbour cue on each side
        // when it's within 6s.
        val win0 = (startMs - 2500).coerceAtLeast(0)
        var win1 = endMs + 2500
        val prevStart = cues.getOrNull(firstIdx - 1)?.startMs
        // The view widens to the previous cue's start, with a 200 ms margin, when that cue starts
        // within 6 s. With startMs 10000, win0 is 7500; a previous start at 5000 gives viewStart
        // 4800.
        viewStart = if (prevStart != null && prevStart < win0 && startMs - prevStart < 6000) prevStart - 200 else win0
        // The same widening applies to the next cue's end on the right.
        cues.getOrNull(lastIdx + 1)?.endMs?.let { if (it > win1 && it - endMs < 6000) win1 = it + 200 }
        // The view keeps a span of at least 1000 ms when the end falls at or before the start, so
        // msToX never divides by zero.
        viewEnd = win1; if (viewStart < 0) viewStart = 0; if (win1 <= viewStart) viewEnd = viewStart + 1000
        stripRect = floatArrayOf(x, y, w, h)
        rc.solid(x, y, w, h, rc.bgR, rc.bgG, rc.bgB, if (host.eink) 1f else 0.6f)
        // Audio-range fill + cue blocks.
        val sx = msToX(startMs).coerceIn(x, x + w); val ex = msToX(endMs).coerceIn(x, x + w)
        rc.solid(sx, y, ex - sx, h, rc.accentR, rc.accentG, rc.accentB, if (host.eink) 0f else 0.18f)
        for ((i, cue) in cues.withIndex()) {
            // Cues entirely outside the view are skipped.
            if (cue.endMs < viewStart || cue.startMs > viewEnd) continue
            val c0 = msToX(cue.startMs).coerceIn(x, x + w); val c1 = msToX(cue.endMs).coerceIn(x, x + w)
            // Cues in the span get a thicker accent bar; the others get a thin dim one.
            if (i in firstIdx..lastIdx) rc.solid(c0, y + h - 3 * dp, c1 - c0, 3 * dp, rc.accentR, rc.accentG, rc.accentB, if (host.eink) 1f else 0.55f)
            else rc.solid(c0, y + h - 3 * dp, c1 - c0, 2 * dp, rc.dimR, rc.dimG, rc.dimB, 0.5f)
        }
        // Waveform bars over the view window.
        val pk = host.peaks; val mid = y + h / 2f; val barW = 2 * dp
        if (pk != null) {
            // There is one bar per 2 dp. For example, 150 bars over a 15000 ms view cover 100 ms
            // each.
            val nb = (w / barW).toInt().coerceAtLeast(1)
            val step = (viewEnd - viewStart).toFloat() / nb
            for (b in 0 until nb) {
                val a0 = viewStart + (b * step).toLong(); val a1 = viewStart + ((b + 1) * step).toLong()
                // A peak of 1 reaches 6 dp short of the strip edge, and silence still shows a 1 dp
                // bar.
                val amp = (pk.maxIn(a0, a1) * (h * 0.5f - 6 * dp)).coerceAtLeast(1f * dp)
                // A bar counts as inside the audio if any part of its time slice overlaps the
                // range.
                val inAudio = a1 > startMs && a0 < endMs
                val bx = x + b * barW; val by = mid - amp; val bh = amp * 2
                if (inAudio) rc.solid(bx, by, barW - 0.5f * dp, bh, rc.textR, rc.textG, rc.textB, if (host.eink) 1f else 0.9f)
                else rc.solid(bx, by, barW - 0.5f * dp, bh, rc.dimR, rc.dimG, rc.dimB, if (host.eink) 0.6f else 0.45f)
            }
        } else {
            val s = rc.sp(11); val ms = "waveform unavailable"
            rc.text(ms, x + (w - rc.measureText(ms, s)) / 2f, rc.textMidY(y, h, s), s, rc.dimR, rc.dimG, rc.dimB)
        }
        // Edge markers, coloured and thickened while their boundary is held.
        val lHeld = host.hold == 1 || host.hold == 2
        val rHeld = host.hold == 3 || host.hold == 4
        val leftC = if (lHeld) holdColor(rc, host.hold == 2) else Triple(rc.accentR, rc.accentG, rc.accentB)
        val rightC = if (rHeld) holdColor(rc, host.hold == 4) else Triple(rc.accentR, rc.accentG, rc.accentB)
        rc.solid(sx, y, (ex - sx).coerceAtLeast(0f), 2 * dp, rc.accentR, rc.accentG, rc.accentB)
        val slW = if (lHeld) 4 * dp else 3 * dp
        val srW = if (rHeld) 4 * dp else 3 * dp
        rc.solid(sx - slW / 2f, y, slW, h, leftC.first, leftC.second, leftC.third)
        rc.solid(ex - srW / 2f, y, srW, h, rightC.first, rightC.second, rightC.third)
        // Small flags at the top of each edge.
        val fw = 6 * dp; val fh = 7 * dp
        rc.solid(sx - fw, y, fw, fh, leftC.first, leftC.second, leftC.third); rc.solid(ex, y, fw, fh, rightC.first, rightC.second, rightC.third)
        if (host.eink) rc.border(x, y, w, h, 1f * dp, rc.textR, rc.textG, rc.textB)
        val s = rc.sp(9)
        rc.text(mmss(viewStart), x + 2 * dp, y + h - 2 * dp, s, rc.dimR, rc.dimG, rc.dimB)
        val e = mmss(viewEnd); rc.text(e, x + w - rc.measureText(e, s) - 2 * dp, y + h - 2 * dp, s, rc.dimR, rc.dimG, rc.dimB)
    }
}
