/*
 * Builds a scrollable settings screen that is redrawn in full on every frame. Each draw lays out
 * sections and rows from top to bottom, registers each row as a focusable region, and records the
 * row's top in rowYById. update then reads the focused id and scrolls so that row stays visible.
 * Row actions save their change through PlayerPrefs or directly into the "player_prefs"
 * SharedPreferences, and most then call SettingsSync.push. The update-check flow writes the
 * volatile progress fields from callbacks, and draw reads them to paint a modal. While the modal
 * is shown, update swallows all input.
 */
package com.jalnonia.v2

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.jalnonia.Ai
import com.jalnonia.AnkiHelper
import com.jalnonia.AppUpdater
import com.jalnonia.Config
import com.jalnonia.Diag
import com.jalnonia.DictInstall
import com.jalnonia.DictPacks
import com.jalnonia.Lang
import com.jalnonia.Offline
import com.jalnonia.ReadingLayer
import com.jalnonia.SettingsSync
import com.jalnonia.local.Library
import kotlin.concurrent.thread
import kotlin.math.sin
import org.json.JSONObject

class SettingsState : GameState {

    /**
     * Advanced by a fixed 0.016 on each draw, whatever time has really passed. It drives the
     * pulsing alpha of the focused row.
     */
    private var animTime = 0f
    /**
     * The focused id seen on the last update. Scrolling adjusts only when focus changes, so a
     * manual scroll is not pulled back on every frame.
     */
    private var lastFocusId: String? = null

    /**
     * Row tops in screen coordinates, already shifted by scrollY at draw time. The map is cleared
     * and refilled on each draw, so rows that were not drawn have no entry.
     */
    private val rowYById = HashMap<String, Float>()
    private var density = 1f

    @Volatile var updateStatus = ""
    @Volatile var cacheStatus = ""
    @Volatile var modelStatus = ""
    @Volatile var updateProgress = -1  // -1=checking, 0-100=downloading, 101=installing, -2=failed, -3=cancelled, -4=up to date
    @Volatile var updateVersionLabel = ""
    /**
     * Gates both the modal drawing and update's input handling. It is set by checkForUpdate and
     * cleared by the OK button or by a SELECT/BACK press in a finished state.
     */
    private var showUpdateModal = false
    /**
     * Kept so that cancelUpdate can reach the updater that is running.
     */
    private var activeUpdater: AppUpdater? = null

    override fun reinitGL(app: App) {
        super.reinitGL(app)
    }

    /**
     * Resets the scroll and focus tracking, so the first focus seen after entering counts as a
     * change and is scrolled into view.
     */
    override fun init(app: App) {
        app.scrollY = 0f
        lastFocusId = null
        density = app.density
    }

    /**
     * Truncates to Int. For example, density 2 turns sp(16) into 32.
     */
    private fun sp(v: Int) = (v * density).toInt()

    private var pad = 0f
    private var titleSize = 0
    private var labelSize = 0
    private var valueSize = 0
    private var rowH = 0f
    private var sectionGap = 0f
    private var contentW = 0f
    private var screenH = 0f
    /**
     * Stays false until the first draw. Until then screenH is 0, so ensureFocusVisible does
     * nothing.
     */
    private var layoutDone = false

    /**
     * contentW is the surface width minus the padding on both sides. All rows and dividers span
     * this width, starting at pad.
     */
    private fun computeLayout(rc: RC) {
        pad = rc.dp(24f)
        titleSize = rc.sp(28)
        labelSize = rc.sp(16)
        valueSize = rc.sp(13)
        rowH = rc.dp(56f)
        sectionGap = rc.dp(24f)
        contentW = rc.w - pad * 2
        screenH = rc.h
        layoutDone = true
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        if (showUpdateModal) {
            // Only the up-to-date (-4), failed (-2) and cancelled (-3) states let SELECT or BACK
            // close the modal. In any other state, including installing (101), those keys call
            // cancelUpdate instead.
            val canClose = updateProgress == -2 || updateProgress == -4 || updateProgress == -3
            for (a in actions) {
                if (a == Action.SELECT || a == Action.BACK) {
                    if (canClose) { showUpdateModal = false } else { cancelUpdate() }
                }
            }
            // The return keeps BACK from also leaving the screen while the modal is open.
            return
        }

        for (a in actions) {
            // BACK leaves the screen at once and skips the focus scroll for this frame.
            if (a == Action.BACK) { app.goBack(); return }
        }

        val fid = app.focusManager.focusedId
        if (fid != lastFocusId) {
            lastFocusId = fid
            ensureFocusVisible(app, fid)
        }
    }

    /**
     * Converts the recorded screen Y back to content Y. For example, with rowY 950, scrollY 0,
     * rowH 112, screenH 1000 and pad 48, rowBot is 1062 > 1000, so it scrolls to 1062 - 1000 + 48
     * = 110.
     */
    private fun ensureFocusVisible(app: App, fid: String?) {
        if (fid == null || screenH <= 0f) return
        // The back button sits at the very top, so focusing it returns the scroll to 0.
        if (fid == "back") { app.smoothScrollTo(0f); return }
        // Ids with no recorded row, such as AI rows while that section is hidden, leave the scroll
        // unchanged.
        val rowY = rowYById[fid] ?: return
        val rowTop = rowY + app.scrollY
        val rowBot = rowTop + rowH

        if (rowBot > app.scrollY + screenH) {
            app.smoothScrollTo(rowBot - screenH + pad)
        }
        if (rowTop < app.scrollY) {
            // Clamped so that a row near the top never asks for a negative scroll.
            app.smoothScrollTo((rowTop - pad).coerceAtLeast(0f))
        }
    }

    override fun draw(app: App, rc: RC) {
        density = rc.density
        // Layout metrics are computed on the first draw, and again when the surface size changes.
        if (!layoutDone || contentW != rc.w - pad * 2 || screenH != rc.h) computeLayout(rc)
        animTime += 0.016f
        val scrollY = app.scrollY

        rc.bg()

        // Every element is placed relative to baseY, which moves up as scrollY grows. That single
        // offset is what makes the whole list scroll.
        val baseY = pad - scrollY
        // Cleared before any row is drawn, so the map only holds rows drawn this frame.
        rowYById.clear()

        // Back button
        val btnH = rc.dp(54f); val backArrowSize = rc.sp(20); val backArrowW = rc.measureText("←", backArrowSize)
        val backW = backArrowW + rc.dp(24f)
        // The back button does not take initial focus. The font row, marked initial = true, does.
        val backFoc = rc.focusable("back", pad, baseY, backW, btnH, initial = false) { app.goBack() }
        rc.solid(pad, baseY, backW, btnH, rc.panelR, rc.panelG, rc.panelB)
        rc.text("←", pad + (backW - backArrowW) / 2f, baseY + rc.dp(36f), backArrowSize, rc.accentR, rc.accentG, rc.accentB)
        // In e-ink mode a 1dp border is always drawn. Otherwise a 3dp border appears only while
        // the button is focused.
        if (rc.eink || backFoc) rc.border(pad, baseY, backW, btnH, rc.dp(if (rc.eink) 1f else 3f), rc.textR, rc.textG, rc.textB)
        rc.text(Lang.s("settings"), pad + backW + rc.dp(12f), baseY + rc.dp(24f), titleSize, rc.textR, rc.textG, rc.textB)

        // Cursor
        var rowY = baseY + btnH + sectionGap

        rowY = drawSection(rc, rowY, Lang.s("subtitles"))
        run {
        val c = app.context
        // pp is used only to show the current values and to compute the next step. Each action
        // reloads the prefs before copying, so fields changed elsewhere in the meantime are kept.
        val pp = PlayerPrefs.load(c)
        val names = PlayerPrefs.FONTS
        // The font index wraps: with three names, index 2 becomes 0. getOrElse shows the first
        // name if the stored index is out of range.
        rowY = drawRow(rc, rowY, "font", Lang.s("font"),
            names.getOrElse(pp.fontIdx) { names[0] },
        initial = true) { PlayerPrefs.load(c).copy(fontIdx = (pp.fontIdx + 1) % names.size).save(c); SettingsSync.push(c, app.api) }
        rowY = drawRow(rc, rowY, "font_size", Lang.s("font_size"), "${pp.subFontSize}sp") {
            val sizes = PlayerPrefs.SIZES
            // Finds the first size at or above the current one and takes the next. A value above
            // every size gives -1, which is coerced to 0, so the next size picked is the second
            // entry.
            val idx = sizes.indexOfFirst { it >= pp.subFontSize }.coerceAtLeast(0)
            PlayerPrefs.load(c).copy(subFontSize = sizes[(idx + 1) % sizes.size]).save(c); SettingsSync.push(c, app.api)
        }
        }

// ── Anki ─────────────────────────────────────────────
        rowY = drawSection(rc, rowY + sectionGap, "Anki"); run {
        // With no model pref, the value shows the default name and omits the field count.
        // Otherwise it counts the mapped fields whose value is not "(empty)".
        val ankiMdl = ankiModelPref(app)
        // Anki setup button navigates to the AnkiSetup screen
        rowY = drawRow(rc, rowY, "anki_setup", Lang.s("anki_setup") + "  ›",
            "${app.ankiDeckName}  ·  ${ankiMdl.ifEmpty { "Oros Sentences" }}${if (ankiMdl.isEmpty()) "" else "  ·  ${Lang.s("fields", ankiMap(app).count { it.value != "(empty)" })}"}") {
            app.navigate(App.Nav.AnkiSetup)
        }
        // Audio clip timing: extend beyond caption edges
        rowY += sectionGap
        val clipPrefs = PlayerPrefs.load(app.context)
        val steps = intArrayOf(0, 200, 400, 600, 800, 1000, 1500, 2000, 3000)
        // Same step rule as the font size. For 500 the first step ≥ 500 is 600, at index 3, so the
        // result is 800. 3000 wraps to 0, and 5000 gives -1, coerced to 0, so the result is 200.
        fun cycle(v: Int) = steps[(steps.indexOfFirst { it >= v }.coerceAtLeast(0) + 1) % steps.size]
        // Milliseconds shown as seconds with one decimal, so 1500 becomes "+1.5s".
        rowY = drawRow(rc, rowY, "card_lead", Lang.s("card_lead"), "+%.1fs".format(clipPrefs.cardLeadMs / 1000f)) {
            PlayerPrefs.load(app.context).copy(cardLeadMs = cycle(clipPrefs.cardLeadMs)).save(app.context); SettingsSync.push(app.context, app.api)
        }
        rowY = drawRow(rc, rowY, "card_tail", Lang.s("card_tail"), "+%.1fs".format(clipPrefs.cardTailMs / 1000f)) {
            PlayerPrefs.load(app.context).copy(cardTailMs = cycle(clipPrefs.cardTailMs)).save(app.context); SettingsSync.push(app.context, app.api)
        }
    }
        rowY += sectionGap

        // AI — the model row is informational; the language row cycles the explanation language
        if (Ai.serverReady(app.api)) {
            // The AI section is drawn only when the server is ready, so its ids are absent from
            // rowYById otherwise.
            rowY = drawSection(rc, rowY, Lang.s("ai"))
            // The empty action keeps the row focusable but makes selecting it do nothing.
            rowY = drawRow(rc, rowY, "ai_model", Lang.s("ai_model"), Ai.serverModel ?: "") { }
            rowY = drawRow(rc, rowY, "ai_lang", Lang.s("ai_lang"), Ai.explanationLanguage(app.context)) {
                // Cycles en → fr → ja → en, and any other value goes to en. A blank stored
                // language falls back to the UI language, so blank with Lang.current "fr" sets
                // "ja".
                Ai.setLang(app.context, when (Ai.lang(app.context).ifBlank { Lang.current }) { "en" -> "fr"; "fr" -> "ja"; else -> "en" })
            }
            rowY += sectionGap
        }

        // Library
        rowY = drawSection(rc, rowY, Lang.s("library"))
        rowY = drawRow(rc, rowY, "add_content", Lang.s("add_content") + "  ›", "") {
            app.navigate(App.Nav.AddContent)
        }
        // Dictionaries status: off, install progress, or on device
        val dictStatus = when {
            // Checked in order: reading layer off, then packs not yet ready (showing the install
            // status), then on device.
            !ReadingLayer.enabled -> Lang.s("off")
            !DictPacks.ready()    -> DictInstall.shortStatus()
            else                  -> Lang.s("on_this_device")
        }
        rowY = drawRow(rc, rowY, "dictionaries", Lang.s("dictionaries") + "  ›", dictStatus) {
            app.navigate(App.Nav.Dictionaries)
        }
        val sources = Library.sources()
        rowY = drawRow(rc, rowY, "sources", Lang.s("library_sources") + "  ›",
            if (sources.isEmpty()) Lang.s("none") else sources.size.toString()) {
            app.navigate(App.Nav.Sources)
        }

        // Display — e-ink mode, external display
        rowY = drawSection(rc, rowY + sectionGap, Lang.s("display"))
        rowY = drawRow(rc, rowY, "eink_mode", Lang.s("eink_mode"),
            if (app.einkMode) Lang.s("on") else Lang.s("off")) {
            // Toggles the in-memory flag first, then stores it under "eink_mode" with apply(),
            // which writes asynchronously.
            app.einkMode = !app.einkMode
            app.context.getSharedPreferences("player_prefs", android.content.Context.MODE_PRIVATE).edit().putBoolean("eink_mode", app.einkMode).apply()
            SettingsSync.push(app.context, app.api)
        }
        // External display on/off, with its monitor name when known
        val extD = app.externalDisplay
        val extName = extD?.monitorName()
        val extState = when {
            // A missing display counts as off, the same as a disabled one.
            extD == null || !extD.enabled -> Lang.s("off")
            else                          -> Lang.s("on")
        }
        rowY = drawRow(rc, rowY, "ext_display", Lang.s("ext_display"),
            if (extName != null) "$extState  ·  $extName" else extState) {
            // Negates the current enabled state. With no display, ?: true makes the new value
            // false.
            app.externalDisplayEnabled = !(app.externalDisplay?.enabled ?: true)
        }
        // External display UI scale, cycled through fixed steps
        val extDenSteps = floatArrayOf(1.0f, 1.25f, 1.5f, 1.75f, 2f, 2.25f, 2.5f, 3f)
        val extDen = app.extDensity
        // Reports the scale and this surface's size divided by it. For example, extDen 2 with a
        // 1920×1080 surface shows "2.00×  ·  960×540 dp".
        val extDenNote = "%.2f×".format(extDen) + if (extD != null && extD.active) {
            val vw = rc.w / extDen; val vh = rc.h / extDen
            "  ·  ${vw.toInt()}×${vh.toInt()} dp"
        } else ""
        rowY = drawRow(rc, rowY, "ext_density", Lang.s("ext_scale"), extDenNote) {
            // Float match within 0.01. A scale not in the steps gives -1, so the next value is
            // 1.0, and 3.0 at the last index wraps to 1.0.
            val i = extDenSteps.indexOfFirst { kotlin.math.abs(it - extDen) < 0.01f }
            app.setExtDensity(extDenSteps[(i + 1) % extDenSteps.size], true)
        }

        // Downloads
        rowY = drawSection(rc, rowY + sectionGap, Lang.s("downloads"))
        // Decimal gigabytes with one decimal: 2_500_000_000 bytes shows "2.5 GB".
        rowY = drawRow(rc, rowY, "downloaded_episodes", Lang.s("downloaded_episodes"),
            "${Offline.count()} · ${"%.1f".format(Offline.totalBytes()/1_000_000_000.0)} GB") {
            app.navigate(App.Nav.Downloads)
        }

        // About
        rowY = drawSection(rc, rowY + sectionGap, Lang.s("about"))
        // Queried on every draw. Any exception or a null versionName shows "?".
        val version = try { app.context.packageManager.getPackageInfo(app.context.packageName, 0).versionName ?: "?" } catch (_: Exception) { "?" }
        // No action is passed, so the row takes focus but does nothing when selected.
        rowY = drawRow(rc, rowY, "version", Lang.s("version"), "v$version")
        rowY = drawRow(rc, rowY, "language", Lang.s("language"),
            when (Lang.current) { "ja" -> "日本語"; "fr" -> "Français"; else -> "English" }) {
            // Same en → fr → ja cycle as the AI language. The new value is saved under "language"
            // and pushed.
            Lang.current = when (Lang.current) { "en" -> "fr"; "fr" -> "ja"; else -> "en" }
            app.context.getSharedPreferences("player_prefs", android.content.Context.MODE_PRIVATE).edit().putString("language", Lang.current).apply()
            SettingsSync.push(app.context, app.api)
        }
        rowY = drawRow(rc, rowY, "credits", Lang.s("credits") + "  ›", "") {
            app.navigate(App.Nav.Credits)
        }
        val privacyUrl = Config.privacyUrl
        rowY = drawRow(rc, rowY, "privacy", Lang.s("privacy"), privacyUrl.removePrefix("https://")) {
            openInBrowser(app, privacyUrl)
        }
        // rowY is a screen position, so adding scrollY turns it into content height. For example,
        // rowY 1400 with scrollY 300 and pad 48 gives 1748.
        app.contentHeight = rowY + scrollY + pad

        // Update modal on top of everything
        if (showUpdateModal) drawUpdateModal(rc)
    }

    /**
     * Drawn last in draw, so it covers every row. The full-screen MODAL tappable with an empty
     * action takes taps that would otherwise reach rows beneath it.
     */
    private fun drawUpdateModal(rc: RC) {
        // Block touches behind modal
        rc.tappable(0f, 0f, rc.w, rc.h, Layer.MODAL) {}

        rc.solid(0f, 0f, rc.w, rc.h, rc.shadeR, rc.shadeG, rc.shadeB, rc.shadeA)
        val modalW = rc.w * 0.7f; val modalH = rc.dp(160f)
        val mx = (rc.w - modalW) / 2f; val my = (rc.h - modalH) / 2f
        rc.solid(mx, my, modalW, modalH, rc.panelR, rc.panelG, rc.panelB)
        rc.border(mx, my, modalW, modalH, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)

        val pad = rc.dp(20f); val labelSize = rc.sp(16); val btnSize = rc.sp(12)
        // Read once, so a callback writing updateProgress mid-draw cannot give the title, bar and
        // buttons different states.
        val progress = updateProgress
        val title = when {
            progress == -1 -> Lang.s("checking_updates")
            progress == -4 -> Lang.s("up_to_date")
            progress == -2 -> Lang.s("update_failed")
            progress == -3 -> Lang.s("cancelled")
            // 101 is the installing state. It is tested before the ≥ 0 branch, which covers the
            // download percentages.
            progress > 100 -> Lang.s("installing")
            progress >= 0 -> Lang.s("downloading") + (if (updateVersionLabel.isNotEmpty()) " v$updateVersionLabel" else "") + "..."
            else -> ""
        }
        rc.text(title, mx + pad, my + rc.dp(36f), labelSize, rc.textR, rc.textG, rc.textB)

        // Progress bar (only for actual download 0-100)
        if (progress in 0..100) {
            val barX = mx + pad; val barY = my + rc.dp(60f)
            val barW = modalW - pad * 2; val barH = rc.dp(12f)
            if (rc.eink) {
                rc.solid(barX, barY, barW, barH, 1f, 1f, 1f)
                rc.border(barX, barY, barW, barH, rc.dp(1f), rc.textR, rc.textG, rc.textB)
                // The fill width is proportional: 40 percent fills 0.4 of barW.
                rc.solid(barX, barY, barW * progress / 100f, barH, rc.textR, rc.textG, rc.textB)
            } else {
                rc.solid(barX, barY, barW, barH, rc.dimR, rc.dimG, rc.dimB)
                rc.solid(barX, barY, barW * progress / 100f, barH, rc.accentR, rc.accentG, rc.accentB)
            }
            val pctStr = "$progress%"
            val pctW = rc.measureText(pctStr, btnSize)
            rc.text(pctStr, barX + (barW - pctW) / 2f, barY + barH + rc.dp(18f), btnSize,
                if (rc.eink) rc.textR else rc.dimR, if (rc.eink) rc.textG else rc.dimG, if (rc.eink) rc.textB else rc.dimB)
        }

        // The finished states get an OK button. Installing (101) gets no button, and checking or
        // downloading get Cancel.
        val isDone = progress == -4 || progress == -2 || progress == -3
        if (isDone) {
            // OK button
            val okLabel = Lang.s("ok")
            val btnW = rc.dp(80f); val btnH = rc.dp(36f)
            val btnX = mx + (modalW - btnW) / 2f; val btnY = my + modalH - rc.dp(50f)
            if (rc.eink) {
                rc.solid(btnX, btnY, btnW, btnH, rc.panelR, rc.panelG, rc.panelB)
                rc.border(btnX, btnY, btnW, btnH, rc.dp(1f), rc.textR, rc.textG, rc.textB)
            } else {
                rc.solid(btnX, btnY, btnW, btnH, rc.accentR, rc.accentG, rc.accentB)
            }
            rc.text(okLabel, btnX + (btnW - rc.measureText(okLabel, btnSize)) / 2f, btnY + rc.dp(24f), btnSize, rc.textR, rc.textG, rc.textB)
            rc.tappable(btnX, btnY, btnW, btnH, Layer.MODAL) { showUpdateModal = false }
        } else if (progress != 101) {
            // Cancel button
            val cancelLabel = Lang.s("cancel")
            val btnW = rc.dp(80f); val btnH = rc.dp(36f)
            val btnX = mx + (modalW - btnW) / 2f; val btnY = my + modalH - rc.dp(50f)
            if (rc.eink) {
                rc.solid(btnX, btnY, btnW, btnH, rc.panelR, rc.panelG, rc.panelB)
                rc.border(btnX, btnY, btnW, btnH, rc.dp(1f), rc.textR, rc.textG, rc.textB)
            } else {
                rc.solid(btnX, btnY, btnW, btnH, rc.dimR, 0.1f, 0.1f)
            }
            rc.text(cancelLabel, btnX + (btnW - rc.measureText(cancelLabel, btnSize)) / 2f, btnY + rc.dp(24f), btnSize, rc.textR, rc.textG, rc.textB)
            rc.tappable(btnX, btnY, btnW, btnH, Layer.MODAL) { cancelUpdate() }
        }
    }

    /** Opens the URL in the on-device browser. Runs on the main thread. */
    private fun openInBrowser(app: App, url: String) {
        // Runs only if the app supplies a main-thread runner. The safe call skips the launch when
        // onMainThread is null.
        app.onMainThread?.invoke(Runnable {
            try {
                app.context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: ActivityNotFoundException) {
                // A device with no browser is reported to Diag rather than letting the exception
                // escape.
                Diag.report("settings:browser", e, url, false, url.removePrefix("https://"))
            }
        })
    }

    /**
     * Marks the state as cancelled even when no updater exists. The callbacks in checkForUpdate
     * skip their writes once updater.cancelled is true.
     */
    private fun cancelUpdate() {
        activeUpdater?.cancel()
        updateProgress = -3
        updateStatus = ""
    }

    /**
     * Ignored while a modal is open, and a no-op without an api. Flow: show the modal in the
     * checking state, then a null info means up to date (-4). Otherwise it stores the version,
     * sets 0, and starts the download on the main thread.
     */
    private fun checkForUpdate(app: App) {
        if (showUpdateModal) return
        val api = app.api ?: return
        showUpdateModal = true
        updateProgress = -1
        updateVersionLabel = ""
        val updater = AppUpdater(app.context as Activity, Config.serverUrl)
        updater.token = api.token
        activeUpdater = updater
        updater.checkForUpdate { info ->
            if (updater.cancelled) return@checkForUpdate
            if (info == null) {
                updateProgress = -4
                updateStatus = ""
            } else {
                updateVersionLabel = info.versionName
                updateProgress = 0
                app.onMainThread?.invoke(Runnable {
                    updater.downloadAndInstall(info) { percent ->
                        if (!updater.cancelled) {
                            // Maps the updater's percent into the state codes: negative becomes -2
                            // (failed), above 100 becomes 101 (installing), and 0–100 passes
                            // through. So 150 becomes 101.
                            updateProgress = if (percent < 0) -2 else if (percent > 100) 101 else percent
                            if (percent < 0) updateStatus = ""
                        }
                    }
                })
            }
        }
    }

    /**
     * The availability and permission checks run on the caller's thread. Only listModels runs on a
     * new thread, and its count or error message lands in modelStatus.
     */
    private fun listAnkiModels(app: App) {
        val api = AnkiHelper(app.context)
        if (!api.isAvailable()) { modelStatus = "no ankidroid"; return }
        if (!api.hasPermission()) { modelStatus = "no perm"; return }
        thread {
            try {
                val models = api.listModels()
                modelStatus = "${models.size} models"
            } catch (e: Exception) { modelStatus = "err: ${e.message}" }
        }
    }

    // ── Anki field-mapping prefs ──────────────────────────────────────────────
    private fun prefs(app: App): SharedPreferences =
        app.context.getSharedPreferences("player_prefs", android.content.Context.MODE_PRIVATE)

    /**
     * A missing pref and a stored null both become the empty string.
     */
    private fun ankiModelPref(app: App): String = prefs(app).getString("anki_model", "") ?: ""

    /**
     * Parses the stored JSON object into a map. {"Front":"word","Back":"(empty)"} yields two
     * entries, of which the Anki row counts one. A parse error is reported and the entries read so
     * far are returned.
     */
    private fun ankiMap(app: App): Map<String, String> {
        val out = HashMap<String, String>()
        try {
            val o = JSONObject(prefs(app).getString("anki_map", "{}") ?: "{}")
            for (k in o.keys()) out[k] = o.getString(k)
        } catch (e: Exception) { Diag.report("anki:map", e) }
        return out
    }

    /**
     * On a worker thread, adds each cache file's length before deleting it and counts every file
     * visited whatever delete returns. Sizes use integer division, so 5000 bytes reports 4KB.
     */
    private fun clearCache(app: App) {
        thread {
            var bytes = 0L; var count = 0
            app.context.cacheDir.walkTopDown().filter { it.isFile }.forEach { bytes += it.length(); it.delete(); count++ }
            app.coverCache.invalidateAll()
            cacheStatus = "$count files (${bytes/1024}KB) cleared"
        }
    }

    // ── Drawing helpers ──────────────────────────────────────────────────────

    private fun drawSection(rc: RC, y: Float, title: String): Float {
        // Draws the uppercased title and a faint divider, and returns the Y 32dp further down as
        // the next row's start.
        val size = rc.sp(11)
        rc.text(title.uppercase(), pad, y + rc.dp(18f), size, rc.accentR, rc.accentG, rc.accentB)
        val lineY = y + rc.dp(26f)
        rc.solid(pad, lineY, contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.3f)
        return y + rc.dp(32f)
    }

    /**
     * Draw a settings row and return its bottom Y. Rows are keyed for focus scrolling.
     *
     * When label + value can't both fit one line, the value drops to the row below,
     * full text, and the row grows by a fixed amount.
     */
    private fun drawRow(rc: RC, y: Float, id: String, label: String, value: String,
                        vr: Float = -1f, vg: Float = -1f, vb: Float = -1f,
                        initial: Boolean = false, action: (() -> Unit)? = null): Float {
        // Recorded before the layout is decided, so the focus scroll sees the row's top Y.
        rowYById[id] = y
        val labelW = rc.measureText(label, labelSize)
        val rowGap = rc.dp(24f)
        val oneLineVW = if (value.isNotEmpty()) rc.measureText(value, valueSize) else 0f
        // For example, with contentW 300, label 180, gap 24 and value 120, the total 324 > 300, so
        // the value is stacked and the row grows by 22dp.
        val stacked = value.isNotEmpty() && (labelW + rowGap + oneLineVW) > contentW
        // Row height depends only on whether the value is stacked, not on its length.
        val rowOccupied = if (stacked) rowH + rc.dp(22f) else rowH
        // The focus box reaches 8dp beyond the content edges on each side.
        val fx = pad - rc.dp(8f); val fw = contentW + rc.dp(16f)
        val foc = rc.focusable(id, fx, y, fw, rowOccupied, initial = initial) { action?.invoke() }
        if (foc) {
            // Off e-ink the alpha pulses between 0.10 and 0.20. On e-ink it stays at 0.15.
            val alpha = if (rc.eink) 0.15f else 0.15f + sin(animTime * 4f) * 0.05f
            rc.solid(fx, y, fw, rowOccupied, rc.accentR, rc.accentG, rc.accentB, alpha)
            rc.border(fx, y, fw, rowOccupied, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        // A negative component stands for the default dim colour.
        val r = if (vr < 0f) rc.dimR else vr; val g = if (vg < 0f) rc.dimG else vg; val b = if (vb < 0f) rc.dimB else vb
        val vw = if (value.isNotEmpty()) rc.measureText(value, valueSize) else 0f
        rc.text(label, pad, y + rc.dp(24f), labelSize, rc.textR, rc.textG, rc.textB)
        if (value.isNotEmpty()) {
            // A stacked value is drawn left-aligned on a second line. Otherwise it is
            // right-aligned to rc.w - pad, the right edge of the content.
            if (stacked) rc.text(value, pad, y + rc.dp(46f), valueSize, r, g, b)
            else rc.text(value, rc.w - pad - vw, y + rc.dp(24f), valueSize, r, g, b)
        }
        // A 1dp divider along the bottom edge of the occupied height, so stacked rows move it
        // down.
        rc.solid(pad, y + rowOccupied - rc.dp(1f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.2f)
        return y + rowOccupied
    }

    /**
     * Leaves the shared scroll at 0 for the next screen.
     */
    override fun cleanup(app: App) { app.scrollY = 0f }
}
