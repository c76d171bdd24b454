/*
 * Runs the Anki setup wizard as a sequence of steps: pick a deck, pick a note type, pick a field
 * for each slot, then review. init reads the saved deck and mapping, and loadLists fetches the
 * deck and note-type names on a background thread. Choosing a note type fetches its fields into an
 * AnkiPlacement on another thread. The @Volatile fields carry those results to draw, which
 * rebuilds the whole screen each frame, registers focus targets and records row positions so
 * update can scroll focus into view. Done writes the choices to prefs; the review step can also
 * add a test card built from generated image and WAV files.
 */
package com.jalnonia.v2

import android.app.Activity
import android.content.Context
import com.jalnonia.AnkiHelper
import com.jalnonia.AnkiPlacement
import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.SettingsSync
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

/**
 * The Anki setup wizard: deck, note type, one field per slot, then review.
 */
class AnkiSetupState : GameState {

    /**
     * Screen y where the footer begins, set on each draw. Content rows that reach past it are not
     * made focusable, and ensureFocusVisible uses it as the visible height, falling back to
     * screenH while it is still 0 before the first draw.
     */
    private var footerTop = 0f

    /**
     * Declaration order is the wizard order; SLOT is shown once for each index in slots.
     */
    private enum class Step { DECK, MODEL, SLOT, REVIEW }

    /**
     * A getter, so AnkiPlacement.SLOTS is read on every access rather than copied into this state.
     */
    private val slots get() = AnkiPlacement.SLOTS

    private lateinit var anki: AnkiHelper

    /**
     * An empty model means the built-in note type, which needs no field mapping and skips every
     * SLOT step.
     */
    private var deck: String = ""
    private var model: String = ""
    private var fields: List<String> = emptyList()
    /**
     * The field map read from prefs in init. loadFields applies it to the first placement only and
     * then clears it.
     */
    private var savedFieldMap: Map<String, String> = emptyMap()
    /**
     * Built on a background thread and read by draw, so it is assigned only after it is fully
     * built.
     */
    @Volatile private var placement: AnkiPlacement? = null

    private var step = Step.DECK
    /**
     * Index into slots while on the SLOT step; next and back keep it within 0 to slots.size - 1.
     */
    private var slotIdx = 0

    @Volatile private var decks: List<String> = emptyList()
    @Volatile private var models: List<String> = emptyList()
    @Volatile private var loading = true
    @Volatile private var loadError = ""
    @Volatile private var fieldsLoading = false
    /**
     * "…" while a test card is being added; otherwise the result text shown next to the test
     * button.
     */
    @Volatile private var testStatus = ""

    /**
     * Advanced by a fixed 0.016 per draw, so the focus pulse speed follows the frame rate.
     */
    private var animTime = 0f
    private var layoutDone = false
    private var pad = 0f
    private var rowH = 0f
    private var footerBtnH = 0f
    private var screenH = 0f

    /**
     * Screen y, with scroll already subtracted, of each option row and of the test button as of
     * the last draw. It is cleared and refilled on every draw.
     */
    private val rowYById = HashMap<String, Float>()
    private var lastFocusId: String? = null
    /**
     * Set by each step change so the next draw marks one target as initially focused. draw clears
     * it at its end, so the seeding happens once per step.
     */
    private var focusSeedPending = true

    /** The option that leaves a slot out of every field. */
    private val NOWHERE = ""

    override fun reinitGL(app: App) { super.reinitGL(app) }

    /**
     * Resets scroll, then takes the deck from app and the note type and field map from the
     * helper's saved mapping. A null mapping gives the built-in type and an empty map. loadLists
     * is started last, once model is known.
     */
    override fun init(app: App) {
        app.scrollY = 0f
        anki = app.anki
        deck = app.ankiDeckName
        val loaded = anki.loadMapping()
        model = loaded?.first ?: ""
        savedFieldMap = loaded?.second ?: emptyMap()
        loadLists(app)
    }

    // ========================================================================
    // DATA
    // ========================================================================

    private fun loadLists(app: App) {
        // Reset before the thread starts, so the next draw shows the loading message rather than
        // an old error. Retry goes through here as well.
        loading = true; loadError = ""
        thread {
            // A failed query must not leave the screen stuck on
            // "Reading AnkiDroid…".
            try {
                // return@thread still runs the finally below, so loading drops to false and draw
                // shows this error with a Retry button.
                if (!anki.isAvailable()) { loadError = "AnkiDroid is not installed"; return@thread }
                if (!anki.hasPermission()) {
                    // The permission request needs an Activity, so it is posted to the main
                    // thread; this thread ends with an error at once instead of waiting for the
                    // answer.
                    app.onMainThread?.invoke(Runnable {
                        (app.context as? Activity)?.let { anki.requestPermission(it) }
                    })
                    loadError = "AnkiDroid permission needed — grant it and reopen"
                    return@thread
                }
                // Only the names are kept, sorted; any ids that listDecks and listModels map to
                // are dropped here.
                decks = anki.listDecks().values.sorted()
                models = anki.listModels().values.sorted()
                // With a saved note type, its fields are fetched on this same thread, so the SLOT
                // step usually finds them ready.
                if (model.isNotEmpty() && fields.isEmpty()) loadFields()
            } catch (e: Exception) {
                Diag.report("anki:setup", e, toast = "Couldn't reach AnkiDroid")
                loadError = "Couldn't reach AnkiDroid"
            } finally {
                loading = false
            }
        }
    }

    /** Fetches the fields of [model] and builds a placement from the saved
     *  map and the guessed slots. Runs off the main thread; the field step
     *  shows "Reading fields…" while [fieldsLoading] is set. */
    private fun loadFields() {
        // Set first so the SLOT step shows "Reading fields…" and Next stays disabled until the
        // placement is assigned.
        fieldsLoading = true
        try {
            val id = anki.findModelByName(model)
            // A note type AnkiDroid no longer has is named in an error and dropped, so Retry
            // starts over from the lists instead of asking for it again.
            if (id == null) { loadError = "Note type “$model” is not in AnkiDroid"; model = "" }
            // A null field list from the helper becomes empty. With no fields, the SLOT step keeps
            // showing its loading message and Next stays disabled.
            fields = if (id != null) anki.getModelFields(id) ?: emptyList() else emptyList()
            val fresh = AnkiPlacement(fields)
            // The saved map is loaded into the fresh placement before seed runs with the helper's
            // guessSlot.
            fresh.loadFieldMap(savedFieldMap)
            fresh.seed(anki::guessSlot)
            // Published only once it is built, so draw never sees a placement without its saved
            // map applied.
            placement = fresh
            savedFieldMap = emptyMap() // consumed: never re-applied over a later model change
        } finally {
            // Cleared even when a query throws; the exception still reaches the caller's catch,
            // which sets loadError.
            fieldsLoading = false
        }
    }

    // ========================================================================
    // STEPS
    // ========================================================================

    private fun goTo(s: Step, app: App) {
        // Also used for SLOT to SLOT moves, so each slot page starts scrolled to the top, with
        // fresh focus and a newly seeded initial target.
        step = s; app.scrollY = 0f; focusSeedPending = true
        app.focusManager.reset()
    }

    /** Advance to the next step, or finish on the review step. */
    private fun next(app: App) {
        when (step) {
            Step.DECK -> goTo(Step.MODEL, app)
            // The built-in type goes straight to REVIEW. Otherwise fields are fetched on a new
            // thread when missing, and the SLOT step is entered at once, showing "Reading fields…"
            // until they arrive.
            Step.MODEL -> if (model.isEmpty()) goTo(Step.REVIEW, app)
                          else { slotIdx = 0
                                 if (fields.isEmpty()) thread {
                                     // As on the loader thread, a failed query shows as an error.
                                     try { loadFields() } catch (e: Exception) {
                                         Diag.report("anki:fields", e, toast = "Couldn't reach AnkiDroid")
                                         loadError = "Couldn't reach AnkiDroid"
                                     }
                                 }
                                 goTo(Step.SLOT, app) }
            // With 3 slots, slotIdx goes 0, 1, 2; Next on index 2 goes to REVIEW.
            Step.SLOT -> if (slotIdx < slots.size - 1) { slotIdx++; goTo(Step.SLOT, app) }
                         else goTo(Step.REVIEW, app)
            Step.REVIEW -> finish(app)
        }
    }

    /** @return false once there is nowhere left to go back to. */
    private fun back(app: App): Boolean {
        // Mirrors next. From REVIEW with a mapped note type it returns to the last slot; with the
        // built-in type it returns to the note-type step.
        when (step) {
            Step.DECK -> return false
            Step.MODEL -> goTo(Step.DECK, app)
            Step.SLOT -> if (slotIdx > 0) { slotIdx--; goTo(Step.SLOT, app) }
                         else goTo(Step.MODEL, app)
            Step.REVIEW -> if (model.isEmpty()) goTo(Step.MODEL, app)
                           else { slotIdx = slots.size - 1; goTo(Step.SLOT, app) }
        }
        return true
    }

    private fun finish(app: App) {
        // The inner `.apply { }` is Kotlin's scope function on the editor, and the trailing
        // `.apply()` is the editor's asynchronous save. The built-in type, or a missing placement,
        // stores "{}" as the map.
        app.context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).edit()
            .putString("anki_deck", deck).putString("anki_model", model).apply {
                if (model.isNotEmpty()) {
                    putString("anki_map", placement?.toJson() ?: "{}")
                } else putString("anki_map", "{}")
            }.apply()
        // Keeps the in-memory deck name in step with the prefs before settings are pushed and the
        // wizard closes.
        app.ankiDeckName = deck
        SettingsSync.push(app.context, app.api)
        Diag.toast("Anki setup saved")
        app.goBack()
    }

    // ========================================================================
    // TEST CARD — sample media written to the cache dir, deleted once the
    // card has been added
    // ========================================================================

    private fun testImage(dir: File): File {
        // Fixed name in the cache dir, so each test overwrites the last file; testCard deletes it
        // afterwards.
        val f = File(dir, "oros_setup_test.jpg")
        // 640×360 image with a band across y 250 to 330 and the sentence centred at x 320, half
        // the width.
        val bmp = android.graphics.Bitmap.createBitmap(640, 360, android.graphics.Bitmap.Config.ARGB_8888)
        val cv = android.graphics.Canvas(bmp)
        cv.drawColor(0xFF0A0A1A.toInt())
        val band = android.graphics.Paint().apply { color = 0x99000000.toInt() }
        cv.drawRect(0f, 250f, 640f, 330f, band)
        val txt = android.graphics.Paint().apply {
            color = 0xFFFFFFFF.toInt(); textSize = 40f; isAntiAlias = true
            textAlign = android.graphics.Paint.Align.CENTER
        }
        cv.drawText("彼女は人気がある", 320f, 305f, txt)
        val tag = android.graphics.Paint().apply {
            color = 0xFFBB86FC.toInt(); textSize = 22f; isAntiAlias = true
        }
        cv.drawText("Oros · setup test", 16f, 36f, tag)
        // Written as JPEG at quality 88. The bitmap is recycled only after the file has been
        // written.
        f.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, it) }
        bmp.recycle()
        return f
    }

    /** Two short sine beeps as 16-bit mono WAV data. */
    private fun testAudio(dir: File): File {
        val f = File(dir, "oros_setup_test.wav")
        // 22050 × 0.8 = 17640 samples of 2 bytes each, giving 35280 data bytes after the 44-byte
        // header.
        val rate = 22050; val secs = 0.8; val n = (rate * secs).toInt()
        val out = java.io.ByteArrayOutputStream(44 + n * 2)
        // Little-endian writers, the byte order that RIFF/WAV headers and samples use.
        fun s32(v: Int) { out.write(v and 0xff); out.write(v shr 8 and 0xff); out.write(v shr 16 and 0xff); out.write(v shr 24 and 0xff) }
        fun s16(v: Int) { out.write(v and 0xff); out.write(v shr 8 and 0xff) }
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        out.write("RIFF".toByteArray()); s32(36 + n * 2); out.write("WAVEfmt ".toByteArray())
        // fmt chunk: length 16, PCM (1), mono (1), sample rate, byte rate rate × 2, block align 2,
        // 16 bits per sample.
        s32(16); s16(1); s16(1); s32(rate); s32(rate * 2); s16(2); s16(16)
        out.write("data".toByteArray()); s32(n * 2)
        for (i in 0 until n) {
            val t = i.toDouble() / rate
            // Beeps run from 0 to 0.30 s and from 0.45 to 0.75 s, with silence between and after;
            // lt is the time within the current beep. Fade-in takes 0.02 s and fade-out 0.05 s,
            // capped at 1. At t = 0.01 this gives min(0.5, 5.8) = 0.5; at t = 0.28 it gives
            // min(14, 0.4) = 0.4.
            val env = if (t < 0.30 || (t in 0.45..0.75)) {
                val lt = if (t < 0.30) t else t - 0.45
                kotlin.math.min(1.0, kotlin.math.min(lt / 0.02, (0.30 - lt) / 0.05).coerceAtLeast(0.0))
            } else 0.0
            // A 660 Hz sine scaled to at most 12000, inside the 16-bit range.
            s16((12000.0 * env * kotlin.math.sin(2.0 * PI * 660.0 * t)).toInt())
        }
        f.writeBytes(out.toByteArray())
        return f
    }

    private fun testCard(app: App) {
        // "…" marks a test already running, so further presses do nothing until it finishes.
        if (testStatus == "…") return
        testStatus = "…"
        thread {
            var img: File? = null
            var aud: File? = null
            try {
                img = testImage(app.context.cacheDir)
                aud = testAudio(app.context.cacheDir)
                val prefs = app.context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
                // The current prefs are kept so the finally block can put them back after the
                // helper has read the wizard's unsaved choices.
                val oldModel = prefs.getString("anki_model", "") ?: ""
                val oldMap = prefs.getString("anki_map", null)
                // `commit`, not `apply`: the helper runs on this thread and
                // reads the prefs when it is called.
                prefs.edit().putString("anki_model", model)
                    .putString("anki_map", placement?.toJson() ?: "{}").commit()
                try {
                    // Each helper result becomes the status text that drawReview shows beside the
                    // button.
                    testStatus = when (val r = anki.addCard(AnkiHelper.CardData(
                        "人気", "人気[にんき]",
                        "popularity; public favor",
                        "彼女は人気がある", "Oros setup test",
                        img, aud,
                        "彼女[かのじょ]は 人気[にんき]がある",
                        "N3", "She is popular."), deck)) {
                        is AnkiHelper.Result.Success -> "✓ 人気 added to $deck — check image + audio in AnkiDroid"
                        is AnkiHelper.Result.Duplicate -> "already exists (delete the 人気 test card first)"
                        is AnkiHelper.Result.Error -> "✗ ${r.message}"
                        AnkiHelper.Result.NotInstalled -> "✗ AnkiDroid not installed"
                        AnkiHelper.Result.NoPermission -> "✗ no permission"
                    }
                } finally {
                    // Restored with commit as well. A map key that did not exist before is removed
                    // rather than left behind.
                    prefs.edit().putString("anki_model", oldModel).apply {
                        if (oldMap == null) remove("anki_map") else putString("anki_map", oldMap)
                    }.commit()
                }
            } catch (e: Exception) {
                Diag.report("anki:setup-test", e)
                testStatus = "✗ ${e.javaClass.simpleName}"
            } finally {
                // The temp files are deleted on success and on failure; either may still be null
                // if creating it threw.
                img?.delete(); aud?.delete()
            }
        }
    }

    // ========================================================================
    // UPDATE
    // ========================================================================

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Only BACK is handled. On the DECK step back returns false, so the wizard closes, and the
        // rest of update is skipped for this frame.
        for (a in actions) if (a == Action.BACK) { if (!back(app)) app.goBack(); return }

        val fid = app.focusManager.focusedId
        // Scrolls only when focus moves, so a manual scroll is not pulled back every frame.
        if (fid != lastFocusId) { lastFocusId = fid; ensureFocusVisible(app, fid) }
    }

    /**
     * Adds scrollY back to the recorded screen y to get the content position. Example: rowH 56,
     * visible height 700, scrollY 0 and row y 680 give bottom 736 > 672, so it scrolls to 736 −
     * 700 + 28 = 64. A row above scrollY + rowH is scrolled to its top minus rowH and pad, but not
     * below 0.
     */
    private fun ensureFocusVisible(app: App, fid: String?) {
        if (fid == null || screenH <= 0f) return
        val y = rowYById[fid] ?: return
        val absY = y + app.scrollY
        val bottom = absY + rowH
        val viewH = footerTop.takeIf { it > 0f } ?: screenH
        val vbBot = app.scrollY + viewH
        if (bottom > vbBot - rowH * 0.5f) app.smoothScrollTo(bottom - viewH + rowH * 0.5f)
        if (absY < app.scrollY + rowH) app.smoothScrollTo((absY - rowH - pad).coerceAtLeast(0f))
    }

    // ========================================================================
    // DRAW
    // ========================================================================

    private fun computeLayout(rc: RC) {
        // Layout runs on the first draw and again when the height changes.
        pad = rc.dp(24f); rowH = rc.dp(56f); screenH = rc.h
        // Only pad, rowH and screenH come from layout; everything else is measured on each draw.
        layoutDone = true
    }

    override fun draw(app: App, rc: RC) {
        if (!layoutDone || screenH != rc.h) computeLayout(rc)
        animTime += 0.016f
        // Cleared each frame and refilled by drawChoices and drawReview, so ids from the previous
        // step do not stay.
        rc.bg(); rowYById.clear()

        // Deck, note type and review, plus one step per slot unless the built-in type is chosen.
        // With 4 slots the total is 7, and the slot at index 2 shows 5 / 7.
        val totalSteps = 3 + if (model.isEmpty()) 0 else slots.size
        val cur = when (step) {
            Step.DECK -> 1; Step.MODEL -> 2
            Step.SLOT -> 3 + slotIdx; Step.REVIEW -> totalSteps
        }
        // Content y is in screen coordinates: the whole page is shifted up by the current scroll.
        var y = pad - app.scrollY

        val titleSize = rc.sp(24)
        rc.text("Anki setup", pad, y + rc.textAscent(titleSize), titleSize, rc.textR, rc.textG, rc.textB)
        val c = "$cur / $totalSteps"
        val cSize = rc.sp(13)
        rc.text(c, rc.w - pad - rc.measureText(c, cSize), y + rc.textAscent(titleSize), cSize, rc.dimR, rc.dimG, rc.dimB)
        y += rc.textHeight(titleSize) + rc.dp(10f)
        rc.solid(pad, y, rc.w - pad * 2, rc.dp(3f), rc.dimR, rc.dimG, rc.dimB, 0.3f)
        // Fill width is the share cur / totalSteps of the track.
        rc.solid(pad, y, (rc.w - pad * 2) * (cur.toFloat() / totalSteps), rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        y += rc.dp(24f)

        val qSize = rc.sp(18)
        val question = when (step) {
            Step.DECK -> "Which deck should cards go to?"
            Step.MODEL -> "Which note type?"
            Step.SLOT -> "${slots[slotIdx].question} — which field?"
            Step.REVIEW -> "Review"
        }
        rc.text(question, pad, y + rc.textAscent(qSize), qSize, rc.textR, rc.textG, rc.textB)
        y += rc.textHeight(qSize) + rc.dp(4f)
        val hint = when (step) {
            Step.MODEL -> "The built-in note type needs no mapping."
            Step.SLOT -> "e.g.  ${slots[slotIdx].sample}"
            else -> ""
        }
        if (hint.isNotEmpty()) {
            rc.text(hint, pad, y + rc.textAscent(cSize), cSize, rc.dimR, rc.dimG, rc.dimB)
            y += rc.textHeight(cSize)
        }
        y += rc.dp(12f)

        footerBtnH = rc.dp(52f)
        // Computed before the content so this frame's underFooter checks use the same footer edge;
        // it sits 12dp above the buttons' top in drawFooter.
        footerTop = rc.h - footerBtnH - pad * 0.6f - rc.dp(12f)

        // An error takes priority over loading, and both take priority over the step's choices.
        // Retry reruns loadLists.
        val totalH = if (loadError.isNotEmpty()) {
            drawMessage(rc, y, loadError) { loadLists(app) }
        } else if (loading) {
            drawMessage(rc, y, "Reading AnkiDroid…")
        } else when (step) {
            Step.DECK -> drawChoices(rc, y, decks, deck,
                initialSel = true) { deck = it }
            // The leading empty string is the built-in note type.
            Step.MODEL -> drawChoices(rc, y, listOf("") + models, model,
                initialSel = true,
                label = { if (it.isEmpty()) "Oros Sentences  (built-in)" else it }) {
                // A different type drops the old fields, placement and saved map, so Next fetches
                // the new type's fields. Choosing the same type again keeps them.
                if (it != model) { model = it; fields = emptyList(); placement = null; savedFieldMap = emptyMap() }
            }
            Step.SLOT -> {
                // Choices only once fields and placement are both loaded.
                val p = placement
                if (fieldsLoading || fields.isEmpty() || p == null) {
                    drawMessage(rc, y, "Reading fields…")
                } else {
                    val slot = slots[slotIdx]
                    // NOWHERE is offered first. The selected row is the field the slot is placed
                    // in now, and the note names any other slot already in that field.
                    drawChoices(rc, y, listOf(NOWHERE) + fields, p.fieldFor(slot.key),
                        initialSel = true,
                        label = { if (it == NOWHERE) "Nowhere  (don't write this)" else it },
                        note = {
                            val other = if (it == NOWHERE) null else p.slotIn(it)
                            if (other != null && other != slot.key) "← $other" else "" }) {
                        p.place(slot.key, it)
                    }
                }
            }
            Step.REVIEW -> drawReview(rc, app, y)
        }
        // totalH is a screen y, so scrollY is added back to get the full content height that
        // bounds scrolling.
        app.contentHeight = totalH + app.scrollY

        drawFooter(rc, app)
        // Cleared after the targets are registered, so initial focus is seeded only on the first
        // draw of each step.
        focusSeedPending = false
    }

    /**
     * True when the item's bottom edge goes past the footer's top.
     */
    private fun underFooter(y: Float, h: Float) = y + h > footerTop

    /** Draws a message, with a Retry button when [retry] is given. A target
     *  hidden under the footer is not made focusable, so D-pad focus never
     *  lands where the user cannot see it. */
    private fun drawMessage(rc: RC, y0: Float, msg: String,
                            retry: (() -> Unit)? = null): Float {
        var y = y0
        val size = rc.sp(15)
        rc.text(msg, pad, y + rc.textAscent(size), size, rc.dimR, rc.dimG, rc.dimB)
        y += rc.textHeight(size) + rc.dp(16f)
        if (retry != null) {
            val bw = rc.measureText("Retry", size) + rc.dp(32f); val bh = rc.dp(44f)
            val onScreen = !underFooter(y, bh)
            // The && short-circuits, so a Retry hidden under the footer is never registered as a
            // focus target.
            val f = onScreen && rc.focusable("retry", pad, y, bw, bh, initial = focusSeedPending, action = retry)
            rc.solid(pad, y, bw, bh, rc.panelR, rc.panelG, rc.panelB)
            if (f || rc.eink) rc.border(pad, y, bw, bh, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            rc.text("Retry", pad + rc.dp(16f), y + (bh + rc.textAscent(size)) / 2f - rc.dp(2f), size,
                rc.textR, rc.textG, rc.textB)
            y += bh
        }
        return y
    }

    /** One full-width, screen-owning target per option. */
    private fun drawChoices(rc: RC, y0: Float, options: List<String>, selected: String?,
                            initialSel: Boolean = false,
                            label: (String) -> String = { it },
                            sub: (String) -> String = { "" },
                            note: (String) -> String = { "" },
                            onPick: (String) -> Unit): Float {
        var y = y0
        val size = rc.sp(16); val subSize = rc.sp(13)
        val px = pad - rc.dp(8f); val pw = rc.w - pad * 2 + rc.dp(16f)
        for ((i, opt) in options.withIndex()) {
            val id = "opt_$i"
            rowYById[id] = y
            val isSel = opt == selected
            // A row under the footer is drawn but not registered. Only the selected row is seeded
            // as initial focus, and the highlight alpha pulses between 0.10 and 0.20 except on
            // e-ink.
            if (!underFooter(y, rowH) && rc.focusable(id, px, y, pw, rowH, initial = focusSeedPending && initialSel && isSel, action = { onPick(opt) })) {
                val alpha = if (rc.eink) 0.15f else 0.15f + sin(animTime * 4f) * 0.05f
                rc.solid(px, y, pw, rowH, rc.accentR, rc.accentG, rc.accentB, alpha)
                rc.border(px, y, pw, rowH, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
            }
            val cx = pad + rc.dp(9f); val cy = y + rowH / 2f; val cr = rc.dp(9f)
            rc.border(cx - cr, cy - cr, cr * 2, cr * 2, rc.dp(1.5f),
                if (isSel) rc.accentR else rc.dimR, if (isSel) rc.accentG else rc.dimG, if (isSel) rc.accentB else rc.dimB)
            if (isSel) rc.solid(cx - cr * 0.55f, cy - cr * 0.55f, cr * 1.1f, cr * 1.1f, rc.accentR, rc.accentG, rc.accentB)
            val tx = pad + cr * 2 + rc.dp(16f)
            val labelText = label(opt); val subText = sub(opt); val noteText = note(opt)
            if (subText.isEmpty()) {
                rc.text(labelText, tx, cy + rc.textAscent(size) / 2f - rc.dp(1f), size, rc.textR, rc.textG, rc.textB)
            } else {
                rc.text(labelText, tx, y + rc.dp(8f) + rc.textAscent(size), size, rc.textR, rc.textG, rc.textB)
                rc.textClipped(subText, tx, y + rc.dp(30f) + rc.textAscent(subSize), subSize,
                    rc.w - pad - tx - rc.dp(8f), rc.dimR, rc.dimG, rc.dimB)
            }
            if (noteText.isNotEmpty()) {
                val nw = rc.measureText(noteText, subSize)
                rc.text(noteText, rc.w - pad - nw, cy + rc.textAscent(subSize) / 2f - rc.dp(1f), subSize,
                    rc.dimR, rc.dimG, rc.dimB, 0.8f)
            }
            rc.solid(pad, y + rowH - rc.dp(1f), rc.w - pad * 2, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.2f)
            y += rowH
        }
        // Adds the footer's height and one more row, so the last option can scroll clear of the
        // footer.
        return y + (rc.h - footerTop) + rowH
    }

    private fun drawReview(rc: RC, app: App, y0: Float): Float {
        var y = y0
        val lSize = rc.sp(15); val vSize = rc.sp(14); val row = rc.dp(30f)
        fun line(l: String, v: String, muted: Boolean = false) {
            rc.text(l, pad, y + rc.textAscent(lSize), lSize, rc.dimR, rc.dimG, rc.dimB)
            val vw = rc.measureText(v, vSize)
            val (r, g, b) = if (muted) Triple(rc.dimR, rc.dimG, rc.dimB) else Triple(rc.textR, rc.textG, rc.textB)
            // The value is right-aligned but starts no further left than pad + 120dp, and is
            // clipped to the width that remains.
            rc.textClipped(v, (rc.w - pad - vw).coerceAtLeast(pad + rc.dp(120f)),
                y + rc.textAscent(vSize), vSize, rc.w - pad * 2 - rc.dp(120f), r, g, b)
            y += row
        }
        line("Deck", deck)
        line("Note type", if (model.isEmpty()) "Oros Sentences (built-in)" else model)
        if (model.isNotEmpty()) {
            y += rc.dp(8f)
            placement?.let { p ->
                val map = p.toFieldMap()
                for (f in fields) {
                    val slot = map[f] ?: "(empty)"
                    line("  $f", AnkiPlacement.question(slot) ?: "—", slot == "(empty)")
                }
                // The slots that unplaced returns are listed as not written.
                val rest = p.unplaced()
                if (rest.isNotEmpty()) { y += rc.dp(6f); line("Not written", rest.joinToString(", "), true) }
            }
        }

        y += rc.dp(16f)
        val tlabel = "Create test card"
        val btnW = rc.measureText(tlabel, lSize) + rc.dp(32f); val btnH = rc.dp(44f)
        // Recorded so ensureFocusVisible can scroll the test button into view.
        rowYById["test"] = y
        val onScreen = !underFooter(y, btnH)
        val f = onScreen && rc.focusable(
            "test", pad, y, btnW, btnH, initial = focusSeedPending,
            action = { testCard(app) })
        rc.solid(pad, y, btnW, btnH, rc.panelR, rc.panelG, rc.panelB)
        if (f || rc.eink) rc.border(pad, y, btnW, btnH, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
        rc.text(tlabel, pad + rc.dp(16f), y + (btnH + rc.textAscent(lSize)) / 2f - rc.dp(2f), lSize,
            rc.textR, rc.textG, rc.textB)
        if (testStatus.isNotEmpty()) {
            rc.textClipped(testStatus, pad + btnW + rc.dp(12f),
                y + (btnH + rc.textAscent(vSize)) / 2f - rc.dp(2f), vSize,
                rc.w - pad * 2 - btnW - rc.dp(12f), rc.dimR, rc.dimG, rc.dimB)
        }
        // Same tail as drawChoices: the footer height plus a row of room below the button.
        return y + btnH + (rc.h - footerTop) + rowH
    }

    // ========================================================================
    // FOOTER — drawn last, over the scrolled content
    // ========================================================================

    private fun drawFooter(rc: RC, app: App) {
        val btnH = footerBtnH
        val size = rc.sp(16)
        val fy = rc.h - btnH - pad * 0.6f
        // An opaque strip covers content scrolled beneath it, which is why the footer is drawn
        // after the content.
        rc.solid(0f, footerTop, rc.w, rc.h - footerTop, rc.bgR, rc.bgG, rc.bgB)
        rc.solid(pad, footerTop, rc.w - pad * 2, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.3f)

        val backLabel = if (step == Step.DECK) Lang.s("cancel") else "←  Back"
        val bw = rc.measureText(backLabel, size) + rc.dp(32f)
        // Registered on Layer.CHROME, apart from the content targets, and drawn at a fixed
        // position regardless of scroll.
        val f = rc.focusable("wiz_back", pad, fy, bw, btnH, Layer.CHROME, action = {
            if (!back(app)) app.goBack()
        })
        rc.solid(pad, fy, bw, btnH, rc.panelR, rc.panelG, rc.panelB)
        if (f || rc.eink) rc.border(pad, fy, bw, btnH, rc.dp(2f), rc.textR, rc.textG, rc.textB)
        rc.text(backLabel, pad + rc.dp(16f), fy + (rc.textAscent(size) + btnH) / 2f - rc.dp(2f),
            size, rc.textR, rc.textG, rc.textB)

        // Checks what next needs. DECK needs a chosen deck and SLOT needs loaded fields and a
        // placement. MODEL and REVIEW are always ready, since an empty model is valid.
        val ready = !loading && loadError.isEmpty() && when (step) {
            Step.DECK -> deck.isNotEmpty()
            Step.SLOT -> fields.isNotEmpty() && !fieldsLoading && placement != null
            else -> true
        }
        val nextLabel = if (step == Step.REVIEW) "Done  ✓" else "Next  →"
        val nw = rc.measureText(nextLabel, size) + rc.dp(32f)
        val nx = rc.w - pad - nw
        // Stays focusable while not ready, but its action does nothing then; the button is drawn
        // at 35% alpha instead.
        val fn = rc.focusable("wiz_next", nx, fy, nw, btnH, Layer.CHROME, action = {
            if (ready) next(app)
        })
        val na = if (ready) 1f else 0.35f
        rc.solid(nx, fy, nw, btnH, rc.accentR, rc.accentG, rc.accentB, if (rc.eink) 0f else 0.9f * na)
        if (fn || rc.eink) rc.border(nx, fy, nw, btnH, rc.dp(2f), rc.textR, rc.textG, rc.textB, na)
        // White text on the accent fill, except on e-ink, where the fill is transparent and the
        // normal text colour is used.
        val tr = if (rc.eink) rc.textR else 1f; val tg = if (rc.eink) rc.textG else 1f; val tb = if (rc.eink) rc.textB else 1f
        rc.text(nextLabel, nx + rc.dp(16f), fy + (btnH + rc.textAscent(size)) / 2f - rc.dp(2f),
            size, tr, tg, tb, na)
    }

    /**
     * Resets the shared scroll position when the wizard is left.
     */
    override fun cleanup(app: App) { app.scrollY = 0f }
}
