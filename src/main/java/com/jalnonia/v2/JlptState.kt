/*
 * Shows the JLPT exam list with per-exam progress, loaded on a background thread. init resets
 * scroll and calls load, which syncs answers, fetches exams and publishes rows through volatile
 * fields that draw reads each frame. draw lays out the list, registers each row as focusable and
 * records row positions. update handles BACK and, when focus changes, uses the positions from the
 * latest draw to scroll the focused row into view, so it does nothing until a draw has run.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Jlpt
import com.jalnonia.JlptSync
import com.jalnonia.Lang
import kotlin.concurrent.thread

/**
 * JLPT exam library — one row per exam, each with its local score
 * (answered / correct / total) and the state of its synced attempts.
 */
class JlptState : GameState {
    /**
     * Cached from the latest draw for ensureFocusVisible; while screenH is still zero, scrolling
     * is skipped.
     */
    private var rowH = 0f
    private var pad = 0f
    private var screenH = 0f
    /**
     * Scrolling reacts only to a change of focus, not on every frame.
     */
    private var lastFocusId: String? = null
    /**
     * Screen-relative top of each row, keyed by its focus id and rebuilt on every draw.
     */
    private val rowYById = HashMap<String, Float>()

    class Row(val meta: Jlpt.ExamMeta, val score: Jlpt.Score?)

    /**
     * Written by the loader thread and read by draw; rows is replaced as a whole, never mutated.
     */
    @Volatile private var rows: List<Row> = emptyList()
    @Volatile private var loading = true
    @Volatile private var error = ""

    override fun init(app: App) {
        app.scrollY = 0f
        load(app)
    }

    private fun load(app: App) {
        loading = true
        error = ""
        val api = app.api
        thread {
            try {
                // Sync answers first so the scores below are current.
                if (api != null) JlptSync.sync(api)
                val list = api?.fetchJlptExams()
                // A null list means either no api (not signed in) or a failed fetch, and each case
                // gets its own message.
                if (list == null) {
                    error = when (api) {
                        null -> "Sign in to load the exams"
                        else -> "Exam list unavailable — check the connection"
                    }
                    // The finally block still clears loading on this early return.
                    return@thread
                }
                // Each score combines the exam's key with the answers synced for its id.
                rows = list.map { meta ->
                    Row(meta, Jlpt.score(meta.key, JlptSync.answersFor(meta.id)))
                }
                loading = false
            } catch (e: Exception) {
                // Rows from an earlier load are kept, but draw shows the error and Retry instead.
                Diag.report("jlpt:list", e, toast = "Couldn't load JLPT exams")
                error = "Couldn't load exams"
            } finally {
                // Runs on every path, including the early return and exceptions, so the loading
                // text cannot stick.
                loading = false
            }
        }
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // A BACK anywhere in this frame's actions leaves at once, and the other actions are
        // dropped.
        for (a in actions) if (a == Action.BACK) {
            app.goBack()
            return
        }
        val fid = app.focusManager.focusedId
        if (fid != lastFocusId) {
            lastFocusId = fid
            ensureFocusVisible(app, fid)
        }
    }

    /** Scroll so the focused row is fully on screen. */
    private fun ensureFocusVisible(app: App, fid: String?) {
        if (fid == null || screenH <= 0f) return
        val ty = rowYById[fid] ?: return
        // ty already has the scroll subtracted, so adding scrollY gives the content position.
        // Example: scrollY 0, screenH 800, ty 780, rowH 64 gives bottom 844, so it scrolls to 44 +
        // pad.
        val top = ty + app.scrollY
        val bottom = top + rowH
        if (bottom > app.scrollY + screenH) {
            app.smoothScrollTo(bottom - screenH + pad)
        }
        if (top < app.scrollY + pad) {
            // Clamped so the scroll never goes above the top of the content.
            app.smoothScrollTo((top - pad).coerceAtLeast(0f))
        }
    }

    override fun draw(app: App, rc: RC) {
        // Content is drawn shifted up by the scroll, so every y below is a screen coordinate.
        val baseY = -app.scrollY
        val pad = rc.dp(24f)
        val rowH = rc.dp(64f)
        this.pad = pad
        this.rowH = rowH
        this.screenH = rc.h
        // Cleared so that in the error or loading states no stale row positions remain.
        rowYById.clear()

        rc.bg()
        var y = baseY + pad
        val bar = rc.topBar(y, "JLPT N3",
            backAction = { app.goBack() },
            settingsAction = { app.navigate(App.Nav.Settings) })
        y = bar.barBottom + rc.dp(16f)

        // Summary line
        val cap = rc.sp(13)
        // An exam counts as complete only when every question has an answer.
        val completed = rows.count { it.score != null && it.score.answered > 0 && it.score.answered == it.score.total }
        val pending = JlptSync.pendingCount()
        val summary = buildString {
            append("${rows.size} exams")
            if (completed > 0) append("  ·  $completed complete")
            if (pending > 0) append("  ·  $pending answers to sync")
        }
        rc.text(summary, pad, y + rc.textAscent(cap), cap, rc.dimR, rc.dimG, rc.dimB)
        y += rc.textHeight(cap) + rc.dp(12f)

        // The error state wins over any rows still held, showing only the message and Retry.
        if (error.isNotEmpty()) {
            rc.text(error, pad, y + rc.textAscent(rc.sp(15)), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            y += rc.dp(40f)
            val bw = rc.dp(32f) + rc.measureText("Retry", rc.sp(15))
            val bh = rc.dp(44f)
            // Retry takes the initial focus, and selecting it reruns load.
            val f = rc.focusable("retry", pad, y, bw, bh, initial = true) { load(app) }
            rc.solid(pad, y, bw, bh, rc.panelR, rc.panelG, rc.panelB)
            if (f || rc.eink) rc.border(pad, y, bw, bh, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            rc.text("Retry", pad + rc.dp(16f), y + (bh + rc.textAscent(rc.sp(15))) / 2 - rc.dp(2f), rc.sp(15), rc.textR, rc.textG, rc.textB)
            // Adding scrollY back turns the screen y into a content height.
            app.contentHeight = y + bh + app.scrollY + pad
            return
        }
        // During a reload with existing rows, the old list stays drawn instead of this text.
        if (loading && rows.isEmpty()) {
            rc.text(Lang.s("loading"), pad, y + rc.textAscent(rc.sp(15)), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            app.contentHeight = y + rc.dp(40f) + app.scrollY
            return
        }

        val innerW = rc.w - pad * 2
        val title = rc.sp(17)
        val sub = rc.sp(13)
        for ((i, row) in rows.withIndex()) {
            val id = "exam_${row.meta.id}"
            rowYById[id] = y
            // Only the painting is culled; every row stays focusable so that focus can reach
            // offscreen rows and ensureFocusVisible can scroll to them.
            val visible = y + rowH - rc.dp(8f) >= 0 && y <= rc.h
            // The 8dp taken off rowH leaves a gap between cards.
            val focused = rc.focusable(id, pad, y, innerW, rowH - rc.dp(8f),
                initial = i == 0) {
                app.navigate(App.Nav.JlptExam(row.meta.id))
            }
            if (visible) {
                rc.solid(pad, y, innerW, rowH - rc.dp(8f), rc.panelR, rc.panelG, rc.panelB)
                // On e-ink every card gets a thin outline, and the focused card's outline uses the
                // accent colour.
                if (focused || rc.eink) {
                    rc.border(pad, y, innerW, rowH - rc.dp(8f),
                        if (rc.eink) rc.dp(1f) else rc.dp(2f),
                        if (focused) rc.accentR else rc.textR,
                        if (focused) rc.accentG else rc.textG,
                        if (focused) rc.accentB else rc.textB)
                }
                rc.text(row.meta.label, pad + rc.dp(14f), y + rc.dp(10f) + rc.textAscent(title),
                    title, rc.textR, rc.textG, rc.textB)

                // Score line: answered / correct / total, percent when complete
                val s = row.score
                // Integer percent: 27 correct of 40 gives 2700 / 40 = 67%; coerceAtLeast guards a
                // zero total.
                val line = when {
                    s == null -> "…"
                    s.answered == 0 -> "not started"
                    s.answered < s.total -> "${s.answered} / ${s.total} answered  ·  ${s.correct} correct"
                    else -> "complete  ·  ${s.correct} / ${s.total}  (${s.correct * 100 / s.total.coerceAtLeast(1)}%)"
                }
                rc.text(line, pad + rc.dp(14f), y + rc.dp(34f) + rc.textAscent(sub),
                    sub, rc.dimR, rc.dimG, rc.dimB)

                // Progress bar (answered) with correct overlay
                if (s != null && s.total > 0) {
                    val barY = y + rowH - rc.dp(8f) - rc.dp(3f)
                    rc.solid(pad, barY, innerW * s.answered / s.total, rc.dp(3f),
                        rc.dimR, rc.dimG, rc.dimB, a = 0.6f)
                    rc.solid(pad, barY, innerW * s.correct / s.total, rc.dp(3f),
                        rc.accentR, rc.accentG, rc.accentB)
                }

                // Right-side badges: 解説 / running-timed (synced attempts)
                var rx = pad + innerW - rc.dp(14f)
                // Badges are laid out from the right edge leftwards, with rx moving past each
                // label's width.
                if (row.meta.hasExpl) {
                    val lbl = "解説"
                    rx -= rc.measureText(lbl, sub)
                    rc.text(lbl, rx, y + rc.dp(10f) + rc.textAscent(sub), sub, rc.dimR, rc.dimG, rc.dimB)
                    rx -= rc.dp(10f)
                }
                val attempts = JlptSync.attemptsFor(row.meta.id)
                if (attempts.isNotEmpty()) {
                    // One running attempt is enough to show the accent "running" badge.
                    val running = attempts.any { it.running }
                    val lbl = if (running) "running" else "timed"
                    rx -= rc.measureText(lbl, sub)
                    rc.text(lbl, rx, y + rc.dp(10f) + rc.textAscent(sub), sub,
                        if (running) rc.accentR else rc.dimR,
                        if (running) rc.accentG else rc.dimG,
                        if (running) rc.accentB else rc.dimB)
                }
            }
            // Advances by the full row height even for culled rows, so positions stay consistent.
            y += rowH
        }
        app.contentHeight = y + app.scrollY + pad
    }

    override fun cleanup(app: App) { app.scrollY = 0f }
}
