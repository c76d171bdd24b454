/*
 * Shows one exam's written sections as a scrolling page and tracks answering in timed blocks. init
 * loads the exam on a background thread into volatile fields. draw runs every frame and reads
 * those fields. It builds the blocks and answer key once, submits an expired running block, and
 * lays out tabs, block bar, questions and footer. While laying out, it records each focusable
 * row's y in rowYById, and update uses those recorded positions to scroll the newly focused row
 * into view. Exam images are fetched on worker threads, queued, and copied into the cover atlas
 * texture during draw. Answers and block attempts are read from and written to JlptSync, keyed by
 * exam id plus question key or block id.
 */
package com.jalnonia.v2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES30
import com.jalnonia.Diag
import com.jalnonia.Jlpt
import com.jalnonia.JlptSync
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

/**
 * One JLPT exam's written sections as a portrait scroll: header → section tabs →
 * block bar → numbered 問題 → groups (intro / passage / image) → questions →
 * tappable choices with 解説.
 *
 * Each block is timed separately: starting it stamps a start time in JlptSync; on
 * expiry (or manual submit) that block's answers lock and are scored.
 */
@Suppress("detekt:LongMethod", "detekt:TooManyFunctions")
class JlptExamState(private val examId: String) : GameState {

    /**
     * Written by init's loader thread and read by draw each frame; while null, draw shows only the
     * loading or error line.
     */
    @Volatile var exam: Jlpt.Exam? = null
        private set
    /**
     * Set by the loader thread when the fetch returns null or throws; an empty value makes draw
     * fall back to "Loading…".
     */
    @Volatile var loadError: String = ""
    /**
     * Indexes sections(), meaning written sections only; draw clamps it every frame before use.
     */
    private var sectionIdx = 0
    private var lastFocusId: String? = null
    /**
     * confirmBlock and confirmUntil together arm Start/Retake: the block id stays armed until this
     * wall-clock time, and drawBlockBar drops the arm once the time passes.
     */
    private var confirmUntil = 0L
    private var confirmBlock: String? = null
    /**
     * Length of the arm window, so a second tap must come within four seconds of the first.
     */
    private val CONFIRM_MS = 4000L
    /**
     * Question keys whose 解説 list is expanded; startBlock empties it.
     */
    private val explOpen = HashSet<String>()
    /**
     * Left empty until the first draw with a loaded exam, and that emptiness is what makes draw
     * build blocks and answerKey exactly once.
     */
    private var blocks = emptyList<Jlpt.Block>()
    /**
     * Question key to correct choice number; drawBlockBar treats a missing key as -1 so that it
     * can never equal a real pick.
     */
    private var answerKey = emptyMap<String, Int>()

    override fun init(app: App) {
        // Starts at the top, and the first choice drawn on the next frames takes initial focus.
        app.scrollY = 0f
        focusSeedPending = true
        val api = app.api
        // The worker only assigns exam or loadError; draw sees either one through the volatile
        // fields.
        thread {
            try {
                // Network off-thread; never throws into the thread.
                val e = api?.fetchJlptExam(examId)
                if (e != null) {
                    exam = e
                } else {
                    // A missing api means the user is not signed in; a null result with an api is
                    // treated as a connection or availability problem.
                    loadError = if (api == null) "Sign in to load the exam" else "Exam unavailable — check the connection"
                }
            } catch (ex: Exception) {
                Diag.report("jlpt:exam", ex, examId, toast = "Couldn't load the exam")
                loadError = "Couldn't load the exam"
            }
        }
    }

    /**
     * Audio sections are filtered out here, so tabs, sectionIdx and Jlpt.blocks all work on
     * written sections only.
     */
    private fun sections(): List<Jlpt.Section> = exam?.sections?.filter { !it.audio } ?: emptyList()

    // ── Image atlas (client-fetched, packed into shelves of the cover atlas texture) ──

    private val slots = HashMap<String, Slot>()
    /**
     * drawImage asks for a missing image on every frame, so this set limits each name to a single
     * fetch.
     */
    private val imgRequested = HashSet<String>()
    /**
     * Filled by worker threads and drained by uploadPending during draw, which is why it is a
     * concurrent queue.
     */
    val imgPending = ConcurrentLinkedQueue<Pair<String, Bitmap>>()
    /**
     * Shelf packer cursor. Images are placed left to right on a shelf starting at shelfY, shelfH
     * is the tallest image on that shelf, and a new shelf opens below it.
     */
    private var shelfX = 0
    private var shelfY = 0
    private var shelfH = 0

    /**
     * The name is marked as requested before the api check, so a screen without an api asks for it
     * only once, until cleanup clears the set.
     */
    private fun requestImage(app: App, name: String) {
        if (name in slots || name in imgRequested) return
        imgRequested.add(name)
        val api = app.api ?: return
        thread {
            // Null bytes or an undecodable image end the worker quietly, and the placeholder stays
            // in place.
            val bytes = api.fetchJlptImage(examId, name) ?: return@thread
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@thread
            imgPending.add(name to bmp)
        }
    }

    /**
     * Binds and writes a GL texture, so it must run where the GL context is current; draw calls it
     * at the start of each frame.
     */
    private fun uploadPending(app: App) {
        val c = app.coverAtlas
        // A zero texture id means the atlas has no texture yet, so queued bitmaps wait for a later
        // frame.
        if (c.ownTextureId == 0) return
        val size = app.texArray.size
        while (true) {
            val (name, raw) = imgPending.poll() ?: break
            // Downscale only when larger than half the atlas.
            val scale = minOf(1f, (size / 2).toFloat() / maxOf(raw.width, raw.height))
            val bmp = if (scale < 1f) {
                val sw = (raw.width * scale).toInt().coerceAtLeast(1)
                val sh = (raw.height * scale).toInt().coerceAtLeast(1)
                val s = Bitmap.createScaledBitmap(raw, sw, sh, true)
                raw.recycle()
                s
            } else raw
            // The upload below passes GL_RGBA with GL_UNSIGNED_BYTE, which is four bytes per
            // pixel, so any other config is copied to ARGB_8888 and the source is recycled.
            val normalized = if (bmp.config != Bitmap.Config.ARGB_8888) bmp.copy(Bitmap.Config.ARGB_8888, false).also { bmp.recycle() } else bmp
            val w = normalized.width
            val h = normalized.height
            // Wraps to a new shelf. For example, with size 2048, shelfX 1500 and w 600, the image
            // starts at x 0, just below the tallest image of the finished shelf.
            if (shelfX + w > size) { shelfX = 0; shelfY += shelfH; shelfH = 0 }
            // When the image no longer fits vertically it is released and skipped, and drawImage
            // keeps showing the placeholder for that name.
            if (shelfY + h > size) { normalized.recycle(); continue }

            // A direct buffer of w·h·4 bytes holds the 32-bit pixels; it is rewound so GL reads
            // from its first byte.
            val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
            normalized.copyPixelsToBuffer(buf)
            buf.position(0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, c.ownTextureId)
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, shelfX, shelfY, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)

            val fs = size.toFloat()
            // UVs are the pixel rectangle divided by the atlas side: with shelfX 1024, w 512 and
            // size 2048, u0 is 0.5 and u1 is 0.75. The pixel size is kept for drawImage's scaling.
            slots[name] = Slot(shelfX / fs, shelfY / fs, (shelfX + w) / fs, (shelfY + h) / fs, w, h)
            shelfX += w
            shelfH = maxOf(shelfH, h)
            normalized.recycle()
        }
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // BACK wins over focus handling and ends this update.
        if (actions.any { it == Action.BACK }) {
            app.goBack(); return
        }
        val fid = app.focusManager.focusedId
        // Scrolling happens only when focus moves to another id, so a manual scroll is left alone
        // on later frames.
        if (fid != lastFocusId) {
            lastFocusId = fid
            ensureFocusVisible(app, fid)
        }
    }

    /**
     * Focus scroll: uses the row positions recorded by the last draw and only nudges
     * when the newly focused row sits too close to (or past) the top or bottom edge.
     */
    private var screenH = 0f
    private var rowH = 0f
    private fun ensureFocusVisible(app: App, fid: String?) {
        if (fid == null || screenH <= 0f) return
        // rowYById holds screen y (content y minus scrollY) from the last draw, so adding scrollY
        // back gives the content position.
        val y = rowYById[fid] ?: return // not laid out yet
        val top = y + app.scrollY
        val bot = top + rowH
        // Keeps one row height of margin at the bottom. With screenH 800, rowH 44 and scrollY 0, a
        // row at 780 has bot 824, which is above 756, so the page scrolls to 824 − 800 + 44 + pad.
        if (bot > app.scrollY + screenH - rowH) app.smoothScrollTo(bot - screenH + rowH + pad)
        // Same margin at the top, clamped so the scroll never goes above 0.
        if (top < app.scrollY + rowH) app.smoothScrollTo((top - rowH - pad).coerceAtLeast(0f))
    }

    /** Tap a choice: set it (or toggle off if re-tapped). Once the block's submitted
     *  the answers are sealed, so a tap says Retake instead. */
    private fun answer(app: App, qkey: String, choice: Int, locked: Boolean) {
        if (locked) {
            Diag.toast("Submitted — Retake to answer again")
            return
        }
        val cur = JlptSync.answer(examId, qkey)
        // Tapping the current pick again stores 0, which every count and the styling treat as
        // unanswered.
        JlptSync.set(app.api, examId, qkey, if (cur == choice) 0 else choice)
    }

    // ── Per-block sessions (start / submit / retake) ───────────────────────

    private fun startBlock(app: App, block: Jlpt.Block) {
        // Clears the block's stored answers, then stamps a fresh start time with end 0L, the same
        // end that submitBlock later replaces with a real time.
        JlptSync.clearAnswers(app.api, examId, block.qkeys)
        JlptSync.setAttempt(app.api, examId, block.id, System.currentTimeMillis(), 0L)
        // Expanded explanations and any pending confirmation belong to the previous attempt.
        explOpen.clear()
        confirmBlock = null
        app.scrollY = 0f
    }

    private fun submitBlock(app: App, block: Jlpt.Block, att: Jlpt.Attempt) {
        // Keeps the attempt's original start and sets its end to now, which draw then reads as
        // submitted.
        JlptSync.setAttempt(app.api, examId, block.id, att.s, System.currentTimeMillis())
        confirmBlock = null
    }

    /** Start/Retake wipe answered work, so require a second tap while armed. */
    private fun startOrArm(app: App, block: Jlpt.Block, answersInBlock: Int, now: Long) {
        // Arms instead of starting when answers would be lost and this block is not already armed
        // within its window. If the first tap comes at t with 3 answers, it arms until t+4000; a
        // second tap before then starts the block, and a later one arms again. With 0 answers the
        // block starts at once.
        if (answersInBlock != 0 && (confirmBlock != block.id || now >= confirmUntil)) {
            confirmBlock = block.id
            confirmUntil = now + CONFIRM_MS
        } else {
            startBlock(app, block)
        }
    }

    /** Milliseconds as m:ss, rounded to the nearest second; negatives show 0:00. */
    private fun mmss(ms: Long): String {
        // Adding 500 before integer division rounds to the nearest second: 89 500 ms becomes 90 s,
        // shown "1:30", while 89 499 ms gives "1:29".
        val secs = (ms.coerceAtLeast(0L) + 500) / 1000
        return String.format("%d:%02d", secs / 60, secs % 60)
    }

    // ── Drawing ──────────────────────────────────────────────────────────────

    private var pad = 0f
    private var screenW = 0f
    /**
     * Cleared at the start of every draw and refilled by every focusable, including culled ones,
     * so update can scroll to rows that are off-screen.
     */
    private val rowYById = HashMap<String, Float>()
    /**
     * True after init or a tab switch; draw sets it false at the end of the frame, so the seed is
     * offered during a single frame.
     */
    private var focusSeedPending = true

    /**
     * The key includes size and integer width, so a new font size or screen width adds fresh
     * entries instead of reusing old wraps.
     */
    private val laidCache = HashMap<String, Laid>()

    private class Laid(val parsed: RichText.Parsed, val lines: List<RichText.Line>)

    /** Wrapped layout cached by (text, size, width) so passages aren't re-wrapped every frame. */
    private fun laid(rc: RC, src: String, size: Int, maxW: Float): Laid = laidCache.getOrPut("$size|${maxW.toInt()}|$src") {
        val p = RichText.parse(src)
        Laid(p, RichText.layout(rc, p, size, maxW))
    }

    /**
     * Reset every frame so only the first choice drawn can use the initial-focus seed.
     */
    private var seedUsed = false

    /** Focusable button: registers its y for focus scrolling, draws bg/focus
     *  ring/label and handles the tap. Returns focused. */
    private fun drawButton(
        rc: RC,
        id: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        label: String,
        primary: Boolean = false,
        layer: Int = 0,
        action: () -> Unit,
    ): Boolean {
        rowYById[id] = y
        // Registers the hit area before drawing, so focus styling reflects this frame's layout.
        val focused = rc.focusable(id, x, y, w, h, layer, ring = false, action = action)
        rc.solid(x, y, w, h, rc.panelR, rc.panelG, rc.panelB)
        // A primary button gets an accent tint over the panel and always has the thick border.
        if (primary) rc.solid(x, y, w, h, rc.accentR, rc.accentG, rc.accentB, rc.selectA)
        if (focused || primary) {
            rc.border(x, y, w, h, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
        } else {
            // On e-ink the thin border uses the text colour at full opacity; otherwise it uses the
            // dim colour at 0.6 alpha.
            rc.border(x, y, w, h, rc.dp(1f), if (rc.eink) rc.textR else rc.dimR, if (rc.eink) rc.textG else rc.dimG, if (rc.eink) rc.textB else rc.dimB, if (rc.eink) 1f else 0.6f)
        }
        val textSize = rc.sp(15)
        rc.text(label, x + (w - rc.measureText(label, textSize)) / 2f, rc.textMidY(y, h, textSize), textSize, rc.textR, rc.textG, rc.textB)
        return focused
    }

    /** Timer + Start/Retake/Submit for a section's block; returns next y. */
    private fun drawBlockBar(app: App, rc: RC, block: Jlpt.Block, att: Jlpt.Attempt?, answers: Map<String, Int>, y: Float, w: Float, now: Long): Float {
        val h = rc.dp(64f)
        val bk = block.qkeys
        // A missing entry or 0 both count as unanswered.
        val answered = bk.count { (answers[it] ?: 0) != 0 }
        // Counts picks that are nonzero and equal to the key; the -1 default keeps questions
        // missing from answerKey out of the count.
        val correct = bk.count { (answers[it] ?: 0).let { v -> v != 0 && v == (answerKey[it] ?: -1) } }
        val total = bk.size
        val confirming = confirmBlock == block.id && now < confirmUntil
        // The arm expires lazily: once now reaches confirmUntil, drawing the bar drops this
        // block's arm.
        if (!confirming && confirmBlock == block.id) confirmBlock = null

        rc.solid(pad, y, w, h, rc.panelR, rc.panelG, rc.panelB, if (rc.eink) 0f else 0.6f)
        rc.border(pad, y, w, h, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, if (rc.eink) 1f else 0.4f)
        val tSize = rc.sp(20)
        val sSize = rc.sp(12)
        val tx = pad + rc.dp(14f)
        val ty1 = y + rc.dp(10f) + rc.textAscent(tSize)
        val ty2 = y + h - rc.dp(10f)
        val bh = rc.dp(38f)
        val by = y + (h - bh) / 2f
        val dur = "${block.minutes} min"

        when {
            // ── Running: live countdown + manual end ──
            att != null && att.running -> {
                // left can go below zero before draw submits the block, and mmss then shows 0:00;
                // under five minutes the time turns red.
                val left = att.deadline(block.minutes) - now
                val warn = left < 5 * 60_000L
                rc.text(mmss(left), tx, ty1, tSize, if (warn) rc.badR else rc.textR, if (warn) rc.badG else rc.textG, if (warn) rc.badB else rc.textB)
                rc.text("${block.title} · $answered / $total answered · $dur", tx, ty2, sSize, rc.dimR, rc.dimG, rc.dimB)
                val submitLabel = "Submit"
                val bw = rc.measureText(submitLabel, rc.sp(15)) + rc.dp(28f)
                // The lambda captures this frame's attempt, so submit keeps its start time.
                drawButton(rc, "blk_submit", pad + w - bw - rc.dp(12f), by, bw, bh, submitLabel, primary = true) {
                    submitBlock(app, block, att)
                }
                return y + h
            }
            // ── Submitted: score in place (review below) ──
            att != null && att.submitted -> {
                // The integer percentage truncates, so 7 of 9 shows 77%; a total of 0 shows 0%
                // instead of dividing.
                rc.text("$correct / $total  (${if (total > 0) correct * 100 / total else 0}%)", tx, ty1, tSize, rc.textR, rc.textG, rc.textB)
                val used = mmss(att.used(now))
                // The stamp is formatted from the attempt's e field in milliseconds, using the
                // device locale.
                val stamp = SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(att.e))
                rc.text("${block.title} · $used of $dur · sat $stamp", tx, ty2, sSize, rc.dimR, rc.dimG, rc.dimB)
                val retake = if (confirming) "Clear & retake?" else "Retake"
                val bw = rc.measureText(retake, rc.sp(15)) + rc.dp(28f)
                drawButton(rc, "blk_retake", pad + w - bw - rc.dp(12f), by, bw, bh, retake, primary = confirming) {
                    // Passes this frame's answered count and time into the arming rule.
                    startOrArm(app, block, answered, now)
                }
                return y + h
            }
            // ── Not started ──
            else -> {
                rc.text(block.title, tx, ty1, tSize, rc.textR, rc.textG, rc.textB)
                rc.text("Practice · answers check as you go · paper: $dur", tx, ty2, sSize, rc.dimR, rc.dimG, rc.dimB)
                // While armed, the label says how many answers the start will clear.
                val label = if (confirming) "Clear $answered & start?" else "▶ Start · $dur"
                val bw = rc.measureText(label, rc.sp(15)) + rc.dp(28f)
                drawButton(rc, "blk_start", pad + w - bw - rc.dp(12f), by, bw, bh, label, primary = confirming) {
                    startOrArm(app, block, answered, now)
                }
                return y + h
            }
        }
    }

    override fun draw(app: App, rc: RC) {
        // Metrics are stored in fields because ensureFocusVisible and the row helpers read them
        // between and within frames.
        pad = rc.dp(24f)
        screenW = rc.w
        screenH = rc.h
        val rowH = rc.dp(44f)
        this.rowH = rowH
        rowYById.clear()
        rc.bg()
        // Uploads images before layout, so a bitmap decoded since the last frame can appear in
        // this one.
        uploadPending(app)

        val e = exam
        // y is in screen coordinates: content position minus scroll.
        var y = -app.scrollY + pad

        val hdr = rc.topBar(y, e?.label ?: "JLPT N3", backAction = { app.goBack() }, settingsAction = { app.navigate(App.Nav.Settings) })
        y = hdr.barBottom + rc.dp(12f)
        // Until the exam loads, only the header and a status line are drawn, with a short content
        // height.
        if (e == null) {
            rc.text(loadError.ifEmpty { "Loading…" }, pad, y + rc.textAscent(rc.sp(15)), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            app.contentHeight = y + rc.dp(40f) + app.scrollY
            focusSeedPending = false
            return
        }
        val secs = sections()
        if (secs.isEmpty()) {
            rc.text("No written sections in this exam", pad, y + rc.textAscent(rc.sp(15)), rc.sp(15), rc.dimR, rc.dimG, rc.dimB)
            return
        }
        // Clamped every frame because the index must stay within the current written section list.
        sectionIdx = sectionIdx.coerceIn(0, secs.size - 1)
        val answers = JlptSync.answersFor(examId)
        val now = System.currentTimeMillis()
        // Runs only while this.blocks is still empty, building the blocks and answer key once per
        // screen.
        val blocks = this.blocks.ifEmpty {
            this.blocks = Jlpt.blocks(secs)
            this.answerKey = e.writtenQuestions().associate { (k, q) -> k to q.a }
            this.blocks
        }
        seedUsed = false
        val sec = secs[sectionIdx]
        // Picks the block that contains this section, so every tab in the same block shares one
        // timer and attempt.
        val block = blocks.first { it.contains(sec) }
        // Expired running block → submit it, stamped at its deadline.
        val curRaw = JlptSync.attempt(examId, block.id)
        // A running attempt past its deadline is saved with end = deadline, not now, so its used
        // time is the full block length; it is then read back so cur already shows it as
        // submitted.
        val cur = if (curRaw != null && curRaw.running && now >= curRaw.deadline(block.minutes)) {
            JlptSync.setAttempt(app.api, examId, block.id, curRaw.s, curRaw.deadline(block.minutes))
            JlptSync.attempt(examId, block.id)
        } else {
            curRaw
        }
        // Three states follow from this. Running hides correctness. Submitted still reveals but
        // refuses picks. Not started both reveals and accepts picks, which is the practice mode.
        val running = cur?.running == true
        val locked = cur?.submitted == true // submitted blocks refuse new picks
        val reveal = !running
        // ── Section tabs with per-section scores ────────────────────────────
        val tabSize = rc.sp(14)
        val tabH = rc.dp(38f)
        var tx = pad
        secs.forEachIndexed { i, s ->
            val sc = Jlpt.score(Jlpt.Exam(e.id, e.label, listOf(s), e.expl), answers)
            val label = "${Jlpt.shortTitle(s)}  ${sc.answered}/${sc.total}"
            val tw = rc.measureText(label, tabSize) + rc.dp(24f)
            val resting = i == sectionIdx
            // Tabs register on focus layer 10.
            val focused = rc.focusable("sec_$i", tx, y, tw, tabH, 10, ring = false, action = {
                if (sectionIdx != i) {
                    sectionIdx = i
                    app.scrollY = 0f
                    app.focusManager.reset()
                    focusSeedPending = true
                }
            })
            rc.solid(tx, y, tw, tabH, rc.panelR, rc.panelG, rc.panelB)
            if (resting) rc.solid(tx, y, tw, tabH, rc.accentR, rc.accentG, rc.accentB, rc.selectA)
            if (resting || focused) {
                rc.border(tx, y, tw, tabH, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            } else if (rc.eink) {
                rc.border(tx, y, tw, tabH, rc.dp(1f), rc.textR, rc.textG, rc.textB)
            }
            val lit = resting || focused
            rc.text(label, tx + rc.dp(12f), rc.textMidY(y, tabH, tabSize), tabSize, if (lit) rc.textR else rc.dimR, if (lit) rc.textG else rc.dimG, if (lit) rc.textB else rc.dimB)
            tx += tw + rc.dp(8f)
        }
        y += tabH + rc.dp(12f)
        // Screen y of the block bar, kept for deciding whether the floating clock is needed.
        val blockY = y

        // Spanning block bar above this section's 問題.
        y = drawBlockBar(app, rc, block, cur, answers, y, rc.w - pad * 2, now) + rc.dp(16f)

        val bodySize = rc.sp(13)
        val stemSize = rc.sp(17)
        val choiceSize = rc.sp(15)
        val monSize = rc.sp(16)
        val expSize = rc.sp(15)
        val cw = rc.w - pad * 2
        val minChoiceH = rc.dp(44f)

        // Viewport cull: skip drawing items whose y is off-screen, but ALWAYS advance y
        // so layout stays identical to the full draw.
        val vTop = -rc.dp(200f)
        val vBot = rc.h + rc.dp(200f)
        // An item is drawn when it overlaps the screen extended by 200dp above and below.
        fun vis(top: Float, h: Float) = top + h >= vTop && top <= vBot
        for (m in sec.mondai) {
            val mLabel = "問題${m.n}"
            // The cull test uses a fixed 30dp for the 問題 label height.
            if (vis(y, rc.dp(30f))) rc.text(mLabel, pad, y + rc.textAscent(monSize), monSize, rc.accentR, rc.accentG, rc.accentB)
            y += rc.textHeight(monSize) + rc.dp(4f)

            if (m.inst.isNotEmpty()) {
                val inst = laid(rc, m.inst, bodySize, cw)
                val h = RichText.height(rc, inst.lines, bodySize)
                if (vis(y, h)) RichText.draw(rc, inst.parsed, inst.lines, pad, y, bodySize, rc.dimR, rc.dimG, rc.dimB)
                y += h + rc.dp(10f)
            }
            for (g in m.groups) {
                g.intro?.let {
                    val iv = laid(rc, it, bodySize, cw)
                    val h = RichText.height(rc, iv.lines, bodySize)
                    if (vis(y, h)) RichText.draw(rc, iv.parsed, iv.lines, pad, y, bodySize, rc.dimR, rc.dimG, rc.dimB)
                    y += h + rc.dp(8f)
                }
                // Passage: inset panel, wraps its own lines (長文).
                g.passage?.let {
                    val pLaid = laid(rc, it, expSize, cw - rc.dp(24f))
                    // Height uses line spacing 1.45 plus 10dp of padding at top and bottom,
                    // matching the 10dp offset used when drawing.
                    val h = RichText.height(rc, pLaid.lines, expSize, 1.45f) + rc.dp(20f)
                    if (vis(y, h)) {
                        rc.solid(pad, y, cw, h, rc.panelR, rc.panelG, rc.panelB, if (rc.eink) 0f else 0.6f)
                        rc.border(pad, y, cw, h, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, if (rc.eink) 1f else 0.4f)
                        RichText.draw(rc, pLaid.parsed, pLaid.lines, pad + rc.dp(12f), y + rc.dp(10f), expSize, rc.textR, rc.textG, rc.textB, 1.45f)
                    }
                    y += h + rc.dp(12f)
                }
                g.img?.let { nm ->
                    y = drawImage(app, rc, nm, y, cw, rc.h * 0.7f)
                }

                for (q in g.qs) {
                    // The same key indexes answers, answerKey, e.expl, explOpen and the focus ids.
                    val qk = e.qkey(sec, m, q)
                    val chosen = answers[qk] ?: 0
                    var qy = y
                    val numLabel = "${q.n}."
                    val numW = rc.measureText(numLabel, stemSize) + rc.dp(8f)
                    if (q.stem.isNotEmpty()) {
                        // The stem wraps in the width left after the number, so its lines start
                        // after labels such as "12.".
                        val stemLaid = laid(rc, q.stem, stemSize, cw - numW)
                        val stemH = RichText.height(rc, stemLaid.lines, stemSize)
                        if (vis(qy, stemH)) {
                            rc.text(numLabel, pad, qy + rc.textAscent(stemSize), stemSize, rc.dimR, rc.dimG, rc.dimB)
                            RichText.draw(rc, stemLaid.parsed, stemLaid.lines, pad + numW, qy, stemSize, rc.textR, rc.textG, rc.textB)
                        }
                        qy += stemH + rc.dp(6f)
                    } else {
                        val stemAsc = rc.textAscent(stemSize)
                        if (vis(qy, rc.dp(24f))) rc.text(numLabel, pad, qy + stemAsc, stemSize, rc.dimR, rc.dimG, rc.dimB)
                        qy += rc.textHeight(stemSize)
                    }
                    q.img?.let { qy = drawImage(app, rc, it, qy, cw, rc.h * 0.45f) }

                    // Choices with text get full rows; otherwise numbered chips for the
                    // declared choice count.
                    if (q.choices.isNotEmpty()) {
                        q.choices.forEachIndexed { ci, txt ->
                            val n = ci + 1
                            // 56dp is reserved on the left for the marker (centred at 18dp) and
                            // the number (at 34dp); the text starts at 46dp.
                            val laid = laid(rc, txt, choiceSize, cw - rc.dp(56f))
                            val textH = RichText.height(rc, laid.lines, choiceSize)
                            // A row is at least 44dp, or text height plus 7dp on each side; body
                            // centres the text within that height.
                            val h = maxOf(minChoiceH, rc.dp(14f) + textH)
                            qy = drawChoice(app, rc, qk, n, chosen, q.a, reveal = reveal, locked = locked, y = qy, w = cw, h = h) { y2 ->
                                RichText.draw(rc, laid.parsed, laid.lines, pad + rc.dp(46f), y2 + (h - textH) / 2f, choiceSize, rc.textR, rc.textG, rc.textB)
                            }
                        }
                    } else if (q.nc > 0) {
                        val sq = rc.dp(56f)
                        var cx = pad
                        // All chips sit in one row without wrapping, each taking 66dp across.
                        for (n in 1..q.nc) {
                            drawChoiceChip(app, rc, qk, n, chosen, q.a, reveal = reveal, locked = locked, x = cx, y = qy, w = sq, h = minChoiceH)
                            cx += sq + rc.dp(10f)
                        }
                        qy += minChoiceH + rc.dp(8f)
                    }

                    // Post-exam reveal: explanations behind a per-question toggle.
                    val expl = e.expl[qk]
                    // Explanations appear only outside a running block and only for questions that
                    // have a pick.
                    if (!running && chosen != 0 && expl != null && expl.isNotEmpty()) {
                        val open = qk in explOpen
                        val toggleLabel = if (open) "解説 ▲" else "解説 ▼"
                        val tw = rc.measureText(toggleLabel, bodySize) + rc.dp(20f)
                        val th = rc.dp(30f)
                        val id = "expl_$qk"
                        rowYById[id] = qy
                        val focused = rc.focusable(id, pad + rc.dp(46f), qy, tw, th, ring = false) {
                            // remove returns false when the key was absent, so the same tap opens
                            // or closes the list.
                            if (!explOpen.remove(qk)) explOpen.add(qk)
                        }
                        if (vis(qy, th)) {
                            rc.solid(pad + rc.dp(46f), qy, tw, th, rc.panelR, rc.panelG, rc.panelB)
                            if (focused) {
                                rc.border(pad + rc.dp(46f), qy, tw, th, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
                            } else if (rc.eink) {
                                rc.border(pad + rc.dp(46f), qy, tw, th, rc.dp(1f), rc.textR, rc.textG, rc.textB)
                            }
                            rc.text(toggleLabel, pad + rc.dp(56f), rc.textMidY(qy, th, bodySize), bodySize, rc.textR, rc.textG, rc.textB)
                        }
                        qy += th + rc.dp(6f)
                        if (open) {
                            expl.forEachIndexed { ci, t ->
                                val n = ci + 1
                                val ex = laid(rc, "$n.  $t", bodySize, cw - rc.dp(56f))
                                val eh = RichText.height(rc, ex.lines, bodySize)
                                // The correct choice is green and a wrong pick is red; when the
                                // pick is correct, the correct-choice test comes first, so it
                                // stays green.
                                val col = if (n == q.a) Triple(rc.okR, rc.okG, rc.okB)
                                else if (n == chosen) Triple(rc.badR, rc.badG, rc.badB)
                                else Triple(rc.dimR, rc.dimG, rc.dimB)
                                if (vis(qy, eh)) RichText.draw(rc, ex.parsed, ex.lines, pad + rc.dp(46f), qy, bodySize, col.first, col.second, col.third)
                                qy += eh + rc.dp(4f)
                            }
                            qy += rc.dp(6f)
                        }
                    }
                    // 14dp of space before the next question.
                    y = qy + rc.dp(14f)
                }
            }
            y += rc.dp(10f)
        }

        // ── Footer ───────────────────────────────────────────────────────────
        val sc = Jlpt.score(Jlpt.Exam(e.id, e.label, listOf(sec), e.expl), answers)
        // The correct count is left out while the block is running.
        val summary = if (reveal) {
            "${sec.title}  ·  ${sc.answered} / ${sc.total} answered  ·  ${sc.correct} correct"
        } else {
            "${sec.title}  ·  ${sc.answered} / ${sc.total} answered"
        }
        rc.text(summary, pad, y + rc.textAscent(bodySize), bodySize, rc.dimR, rc.dimG, rc.dimB)
        y += rc.textHeight(bodySize) + rc.dp(12f)
        if (running) {
            val frH = rc.dp(44f)
            val frW = rc.measureText("Submit", rc.sp(15)) + rc.dp(32f)
            drawButton(rc, "blk_submit_foot", pad, y, frW, frH, "Submit", primary = true) { submitBlock(app, block, cur) }
            y += frH + rc.dp(12f)
        }
        y += rc.dp(12f)
        // Converts the final screen y back to content coordinates and adds bottom padding.
        app.contentHeight = y + app.scrollY + pad
        // Ends the seeding frame whether or not a choice took the seed.
        focusSeedPending = false

        // ── Floating block clock: visible whenever the spanning block-bar has scrolled
        // off the top, so the running timer never leaves the viewport; drawn after the
        // content height is set, so it doesn't affect it. Only shown for a RUNNING block.
        if (running && (blockY + rc.dp(64f)) < 0f) {
            val blockLeft = cur.deadline(block.minutes) - now
            val txt = mmss(blockLeft)
            val sz = rc.sp(16)
            val tw = rc.measureText(txt, sz)
            val bw = tw + rc.dp(24f)
            val bh = rc.dp(34f)
            val bx = rc.w - pad - bw
            val by = rc.dp(10f)
            rc.solid(bx, by, bw, bh, rc.panelR, rc.panelG, rc.panelB)
            val warn = blockLeft < 5 * 60_000L
            rc.border(bx, by, bw, bh, rc.dp(1f), if (warn) rc.badR else rc.dimR, if (warn) rc.badG else rc.dimG, if (warn) rc.badB else rc.dimB)
            rc.text(txt, bx + rc.dp(12f), rc.textMidY(by, bh, sz), sz, if (warn) rc.badR else rc.textR, if (warn) rc.badG else rc.textG, if (warn) rc.badB else rc.textB)
        }
    }

    /** Focusable row: tap = pick. Once the block is submitted the answers are sealed,
     *  so a tap says Retake. Caller draws the row's content via [body]. Returns next y. */
    private fun drawChoice(app: App, rc: RC, qkey: String, n: Int, chosen: Int, correct: Int, reveal: Boolean, locked: Boolean, y: Float, w: Float, h: Float, body: (Float) -> Unit): Float {
        // Uses the same id pattern as drawChoiceChip, "c_<qkey>_<n>".
        val id = "c_${qkey}_$n"
        rowYById[id] = y
        val seed = focusSeedPending && !seedUsed
        if (seed) seedUsed = true
        // Registered before the cull, so off-screen rows can still take focus and be tapped
        // through navigation.
        val focused = rc.focusable(id, pad, y, w, h, initial = seed, ring = false) {
            answer(app, qkey, n, locked)
        }
        // A culled row still returns the same y, so the layout below it is unchanged.
        if (y + h < 0 || y > rc.h) return y + h // culled — layout-only, same return

        // Selection / reveal styling: pick = filled accent; after reveal, the correct
        // choice gets ○ and a wrong pick gets ×.
        val wasPicked = chosen != 0 && reveal
        val isChosen = n == chosen
        val isCorrect = n == correct
        if (isChosen) rc.solid(pad, y, w, h, rc.accentR, rc.accentG, rc.accentB, rc.selectA * 0.7f)
        if (focused) rc.border(pad, y, w, h, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)

        // Marker: reveal feedback (○/×) or a plain ring; picked = solid dot.
        val markR = rc.dp(9f)
        val markX = pad + rc.dp(18f)
        val markY = y + h / 2f
        val mark: String? = when {
            // The correct choice gets ○ whenever any pick exists, and a wrong pick gets ×; a
            // correct pick shows only ○ because that branch is checked first.
            wasPicked && isCorrect -> "○"
            wasPicked && isChosen -> "×"
            else -> null
        }
        if (mark != null) {
            val good = mark == "○"
            val mr = if (good) rc.okR else rc.badR
            val mg = if (good) rc.okG else rc.badG
            val mb = if (good) rc.okB else rc.badB
            val ms = rc.sp(18)
            rc.text(mark, markX - rc.measureText(mark, ms) / 2f, rc.textMidY(y, h, ms), ms, mr, mg, mb)
        } else {
            rc.border(markX - markR, markY - markR, 2 * markR, 2 * markR, rc.dp(1.5f), if (isChosen) rc.accentR else rc.dimR, if (isChosen) rc.accentG else rc.dimG, if (isChosen) rc.accentB else rc.dimB)
            // The inner dot is about 55% of the ring's radius, centred on the marker.
            if (isChosen) rc.solid(markX - markR * 0.55f, markY - markR * 0.55f, markR * 1.1f, markR * 1.1f, rc.accentR, rc.accentG, rc.accentB)
        }

        // Number + body.
        val numSize = rc.sp(13)
        rc.text("$n", pad + rc.dp(34f), rc.textMidY(y, h, numSize), numSize, rc.dimR, rc.dimG, rc.dimB)
        // body gets the row top and centres its own text within the row height.
        body(y)

        // Row divider.
        rc.solid(pad, y + h - rc.dp(1f), w, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.15f)
        return y + h
    }

    /** Compact selectable box for a choice that has no text of its own. */
    private fun drawChoiceChip(app: App, rc: RC, qkey: String, n: Int, chosen: Int, correct: Int, reveal: Boolean, locked: Boolean, x: Float, y: Float, w: Float, h: Float) {
        val id = "c_${qkey}_$n"
        rowYById[id] = y
        val focused = rc.focusable(id, x, y, w, h, ring = false) { answer(app, qkey, n, locked) }
        // Like drawChoice, the chip is registered before the cull so navigation still reaches it.
        if (y + h < 0 || y > rc.h) return
        val wasPicked = chosen != 0 && reveal
        val isChosen = n == chosen
        val isCorrect = n == correct
        rc.solid(x, y, w, h, rc.panelR, rc.panelG, rc.panelB)
        if (isChosen) rc.solid(x, y, w, h, rc.accentR, rc.accentG, rc.accentB, rc.selectA)
        if (isChosen || focused) rc.border(x, y, w, h, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
        else if (rc.eink) rc.border(x, y, w, h, rc.dp(1f), rc.textR, rc.textG, rc.textB)
        val label = when {
            // Same mark rule as drawChoice, shown next to the number.
            wasPicked && isCorrect -> "$n ○"
            wasPicked && isChosen -> "$n ×"
            else -> "$n"
        }
        val (cr, cg, cb) = when {
            wasPicked && isCorrect -> Triple(rc.okR, rc.okG, rc.okB)
            wasPicked && isChosen -> Triple(rc.badR, rc.badG, rc.badB)
            else -> Triple(rc.textR, rc.textG, rc.textB)
        }
        val lSize = rc.sp(15)
        rc.text(label, x + (w - rc.measureText(label, lSize)) / 2f, rc.textMidY(y, h, lSize), lSize, cr, cg, cb)
    }

    /** Draw an isolated exam image scaled to fit ([w] × ≤[maxH]); placeholder until
     *  it uploads. Returns the new y. */
    private fun drawImage(app: App, rc: RC, name: String, y: Float, w: Float, maxH: Float): Float {
        // Without a slot the image is requested (at most once per name) and an 80dp placeholder
        // takes its place in the layout.
        val slot = slots[name]
        if (slot == null) {
            requestImage(app, name)
            val ph = rc.dp(80f)
            if (y + ph >= 0 && y <= rc.h) {
                rc.solid(pad, y, w, ph, rc.panelR, rc.panelG, rc.panelB, if (rc.eink) 0f else 0.6f)
                rc.border(pad, y, w, ph, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.4f)
                rc.text("画像を読み込み中…", pad + rc.dp(12f), rc.textMidY(y, ph, rc.sp(13)), rc.sp(13), rc.dimR, rc.dimG, rc.dimB)
            }
            return y + ph + rc.dp(12f)
        }
        // Fit the width and maxH, never larger than one image pixel per dp.
        val scale = minOf(w / slot.w, minOf(maxH / slot.h, rc.density * 1f))
        val dw = slot.w * scale
        val dh = slot.h * scale
        if (y + dh >= 0 && y <= rc.h) {
            // The image quad is drawn over this solid white rectangle.
            rc.solid(pad, y, dw, dh, 1f, 1f, 1f) // white paper backing
            // Samples the slot's UV rectangle from the atlas at full white tint.
            rc.batch.addQuad(pad, y, dw, dh, slot.u0, slot.v0, slot.u1, slot.v1, 1f, 1f, 1f, 1f, -2f)
            if (rc.eink) rc.border(pad, y, dw, dh, rc.dp(1f), rc.textR, rc.textG, rc.textB)
        }
        return y + dh + rc.dp(12f)
    }

    override fun cleanup(app: App) {
        // Drops every slot and request, so the atlas area written so far is no longer referenced.
        app.scrollY = 0f
        slots.clear()
        imgRequested.clear()
        imgPending.clear()
        // The images are uploaded again from the top when the screen is shown again.
        shelfX = 0; shelfY = 0; shelfH = 0
    }

    /**
     * Atlas placement: UV corners from 0 to 1 plus the stored pixel size used for on-screen
     * scaling.
     */
    private class Slot(val u0: Float, val v0: Float, val u1: Float, val v1: Float, val w: Int, val h: Int)
}
