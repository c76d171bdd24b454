/*
 * Builds a scrolling settings page anew on every draw, moving a running y coordinate down the
 * screen and finally storing the page height in app.contentHeight so scrolling knows its extent.
 * Each row goes through drawRow, which draws the row, registers it for focus and activation, and
 * returns the y just below it, so each section starts where the previous one ended. Values and
 * labels are read each frame from DictPacks, DictInstall and ReadingLayer. Row actions call into
 * those objects, and the next frame shows the result. update handles Back and requests the
 * manifest once; init and cleanup reset scrolling.
 */
package com.jalnonia.v2

import com.jalnonia.DictInstall
import com.jalnonia.DictPacks
import com.jalnonia.ReadingLayer
import kotlin.math.sin

/**
 * Settings screen for the reading engine and its dictionaries: the core
 * dictionary built on this device and the series dictionaries offered by the
 * server.
 */
class DictionariesState : GameState {
    /**
     * Pixel metrics filled in by computeLayout on the first draw; they stay zero until then.
     */
    private var pad = 0f; private var titleSize = 0; private var labelSize = 0
    private var valueSize = 0; private var rowH = 0f; private var sectionGap = 0f
    private var contentW = 0f; private var layoutDone = false
    /** Advanced a fixed step per drawn frame; drives the focus glow. */
    private var animTime = 0f
    /** The manifest is refreshed once, on the first update. */
    private var manifestRequested = false
    /** Last seen DictPacks revision. */
    private var lastRevision = -1

    /**
     * Opens the page at the top and refreshes pack states before the first frame is drawn.
     */
    override fun init(app: App) {
        app.scrollY = 0f
        DictPacks.refreshStates()
    }

    /**
     * Converts dp and sp values to pixels through rc. layoutDone stays true afterwards, so these
     * sizes are computed once for the life of the screen.
     */
    private fun computeLayout(rc: RC) {
        pad = rc.dp(24f); titleSize = rc.sp(24); labelSize = rc.sp(16); valueSize = rc.sp(13)
        rowH = rc.dp(56f); sectionGap = rc.dp(24f); contentW = rc.w - pad * 2; layoutDone = true
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Back returns at once, so the manifest request is not made on that frame.
        for (a in actions) if (a == Action.BACK) { app.goBack(); return }
        if (!manifestRequested) { manifestRequested = true; DictPacks.refreshManifest() }
        if (DictPacks.revision != lastRevision) { lastRevision = DictPacks.revision }
    }
    override fun draw(app: App, rc: RC) {
        if (!layoutDone) computeLayout(rc)
        // Fixed step per frame, independent of the real time between frames.
        animTime += 0.016f
        rc.bg()

        // Screen coordinates are content position minus scroll; adding app.scrollY back at the end
        // turns the final y into content height.
        var y = pad - app.scrollY
        val backH = rc.dp(54f)
        val bs = rc.sp(20)
        val backLabel = "\u2190"
        val backW = rc.measureText(backLabel, bs) + rc.dp(24f)
        // A true result draws the focus border; the lambda is the action run when the control is
        // activated.
        if (rc.focusable("back", pad, y, backW, backH) { app.goBack() }) {
            rc.border(pad, y, backW, backH, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        rc.text(backLabel, pad + rc.dp(12f), y + rc.dp(36f), bs, rc.textR, rc.textG, rc.textB)
        y += backH + rc.dp(12f)

        rc.text("Dictionaries", pad, y + rc.dp(24f), titleSize, rc.textR, rc.textG, rc.textB)
        y += rc.dp(48f)

        val packs = DictPacks.packs()
        val ready = DictPacks.ready()
        // The disabled case is tested first. For example, if the engine is on and ready() is
        // false, the value is the waiting text.
        val engineValue = when {
            !ReadingLayer.enabled -> "off"
            !ready -> "on  \u00b7  waits for the dictionary"
            else -> "on device"
        }
        // After flipping enabled, pack states are refreshed, required packs ensured and
        // ReadingLayer notified, in that order.
        y = drawRow(rc, y, "engine", "Reading engine", engineValue, initial = true) {
            ReadingLayer.enabled = !ReadingLayer.enabled
            DictPacks.refreshStates()
            DictPacks.ensureRequired()
            ReadingLayer.dictionariesChanged()
        }
        rc.text(when {
            !ReadingLayer.enabled -> "Off: subtitles and books show as plain text, without readings or the dictionary."
            !ready -> "Waits for the dictionary below."
            else -> "Subtitles and books are analysed on this device; the server is never asked."
        }, pad, y + rc.dp(18f), valueSize, rc.dimR, rc.dimG, rc.dimB)
        // Fixed 30dp for the single line of note text, plus the section gap.
        y += rc.dp(30f) + sectionGap

        val install = DictInstall.state
        // True when every on-device pack is ready (or there are none).
        val allDeviceReady = packs
            .filter { it.source == "device" }
            .all { DictPacks.state(it.id) is DictPacks.State.Ready }
        // Install progress and failure take precedence over installed(), so a rebuild in progress
        // shows its progress rather than "built on this device". Only Failed sets installFailed,
        // which turns the value red.
        val (installLabel, installFailed) = when {
            install is DictInstall.State.Queued ->
                "waiting to start  \u00b7  needs a network connection" to false
            // Example: done 30 MB of total 75 MB gives pct 40 and the text "40% · 30 MB of 75 MB".
            install is DictInstall.State.Downloading ->
                ("downloading  \u00b7  ${pct(install.done, install.total)}%  \u00b7  " +
                    "${mb(install.done)} of ${mb(install.total)}") to false
            install is DictInstall.State.Building ->
                ("building  \u00b7  ${install.stage} ${(install.fraction * 100).toInt()}%") to false
            install is DictInstall.State.Failed ->
                ("failed: ${install.reason}  \u00b7  retry") to true
            // Reached only when no install is queued, running or failed.
            DictInstall.installed() ->
                ("built on this device  \u00b7  " +
                    mb(packs.filter { it.source == "device" }.sumOf { it.unpacked })) to false
            // Also reached when there are no device packs at all, because all() is true on an
            // empty list, so "outdated" shows rather than "not installed".
            allDeviceReady ->
                "outdated  \u00b7  rebuild" to false
            else -> "not installed  \u00b7  download" to false
        }
        // Pressing does nothing while an install runs. Otherwise it starts one, which covers retry
        // after failure, rebuild and first download.
        y = drawRow(
            rc, y, "core", "Japanese dictionary", installLabel,
            vr = if (installFailed) 0.9f else -1f,
            vg = if (installFailed) 0.3f else -1f,
            vb = if (installFailed) 0.3f else -1f,
        ) { if (!DictInstall.isRunning) DictInstall.start() }
        // Progress bar along the bottom of the core row while an install runs.
        val frac = when {
            // The total > 0 guard avoids division by zero; -1 means no bar is drawn.
            install is DictInstall.State.Downloading ->
                if (install.total > 0) install.done.toFloat() / install.total else 0f
            install is DictInstall.State.Building -> install.fraction
            else -> -1f
        }
        // Example: Building with fraction 0.5 fills half of contentW in accent colour over a faint
        // full-width track.
        if (frac >= 0f && DictInstall.isRunning) {
            val th = rc.dp(3f)
            // y is already below the row, so y - rowH + rowH - th puts the bar in the bottom th
            // pixels of the row.
            rc.solid(pad, y - rowH + rowH - th, contentW, th,
                rc.dimR, rc.dimG, rc.dimB, 0.25f)
            rc.solid(pad, y - rowH + rowH - th, contentW * frac.coerceIn(0f, 1f), th,
                rc.accentR, rc.accentG, rc.accentB, 1f)
        }
        // Lines are wrapped to contentW, and each one advances y by 20dp.
        for (l in wrap(rc,
            "Downloaded from their authors (JMdict, Jitendex, JPDB, jiten.moe, KANJIDIC2 and others, about 75 MB) and built on this device. Credits are in Settings, About.",
            valueSize, contentW
        )) {
            rc.text(l, pad, y + rc.dp(18f), valueSize, rc.dimR, rc.dimG, rc.dimB)
            y += rc.dp(20f)
        }
        y += rc.dp(10f) + sectionGap

        val nonDevice = packs.filter { it.source != "device" }
        if (nonDevice.isEmpty()) {
            // No series dictionaries: say why when the server could not be reached.
            if (DictPacks.manifestState == DictPacks.ManifestState.UNREACHABLE) {
                rc.text("Couldn't reach your Oros server for its series dictionaries.",
                    pad, y + rc.dp(24f), valueSize, rc.dimR, rc.dimG, rc.dimB)
            }
            // The early return skips the download buttons, totals and remove-all row. The height
            // leaves one rowH of room below for the message.
            app.contentHeight = y + rowH + app.scrollY + pad
            return
        }

        val missing = nonDevice.filter { DictPacks.state(it.id) !is DictPacks.State.Ready }
        val anyRunning = nonDevice.any { DictPacks.state(it.id) is DictPacks.State.Downloading }
        // Stale and failed packs count as missing. Download-all shows only when nothing is
        // downloading, Cancel shows whenever something is, and neither shows when every series
        // pack is ready.
        if (missing.isNotEmpty() && !anyRunning) {
            y = drawRow(rc, y, "get_all", "Download all series dictionaries",
                mb(missing.sumOf { it.bytes })) {
                DictPacks.downloadAll()
            }
        } else if (anyRunning) {
            y = drawRow(rc, y, "cancel_all", "Cancel downloads", "") {
                for (p in nonDevice) DictPacks.cancel(p.id)
            }
        }
        y += sectionGap

        // Each row's action reads the pack's state again when pressed.
        for (pack in nonDevice) {
            val state = DictPacks.state(pack.id)
            // No else branch: every DictPacks.State case is listed, and Missing is matched by
            // equality rather than by type.
            val value = when (state) {
                is DictPacks.State.Ready -> "installed  \u00b7  ${mb(pack.unpacked)}"
                is DictPacks.State.Downloading -> "${state.percent}%"
                is DictPacks.State.Stale -> "update available  \u00b7  ${mb(pack.bytes)}"
                is DictPacks.State.Failed -> state.reason
                DictPacks.State.Missing -> mb(pack.bytes)
            }
            val failed = state is DictPacks.State.Failed
            y = drawRow(rc, y, "pack_${pack.id}", pack.label, value,
                vr = if (failed) 0.9f else -1f,
                vg = if (failed) 0.3f else -1f,
                vb = if (failed) 0.3f else -1f) {
                // Ready packs are deleted, downloading ones cancelled, and missing, stale or
                // failed ones downloaded.
                val now = DictPacks.state(pack.id)
                when {
                    now is DictPacks.State.Downloading -> DictPacks.cancel(pack.id)
                    now is DictPacks.State.Ready -> DictPacks.delete(pack.id)
                    else -> DictPacks.download(pack.id)
                }
            }
            if (state is DictPacks.State.Downloading) {
                val th = rc.dp(3f)
                // Percent is clamped, so a value of 140 fills the full width and a negative one
                // draws no fill.
                val w = contentW * (state.percent.coerceIn(0, 100) / 100f)
                rc.solid(pad, y - rowH + rowH - th, contentW, th, rc.dimR, rc.dimG, rc.dimB, 0.25f)
                rc.solid(pad, y - rowH + rowH - th, w, th, rc.accentR, rc.accentG, rc.accentB, 1f)
            }
        }
        y += sectionGap

        rc.text("${mb(DictPacks.installedBytes())} on disk  \u00b7  ${mb(DictPacks.totalBytes())} to download in full",
            pad, y + rc.dp(18f), valueSize, rc.dimR, rc.dimG, rc.dimB)
        y += rc.dp(30f)

        // Checks every pack, device packs included, through a fresh packs() call.
        if (DictPacks.packs().any { DictPacks.state(it.id) is DictPacks.State.Ready }) {
            y = drawRow(rc, y, "delete_all", "Remove all dictionaries", "",
                vr = 0.9f, vg = 0.3f, vb = 0.3f) {
                // The reading engine is switched off along with its dictionaries.
                ReadingLayer.enabled = false
                DictPacks.deleteAll()
            }
        }

        // Adds scroll back to get the page height in content coordinates.
        app.contentHeight = y + app.scrollY + pad
    }

    /** Greedy word wrap of [text] to lines no wider than [maxW]. */
    private fun wrap(rc: RC, text: String, size: Int, maxW: Float): List<String> {
        // Splits on single spaces. A word wider than maxW still gets a line of its own, because an
        // empty line always accepts the next word.
        val out = mutableListOf<String>()
        var line = ""
        for (w in text.split(' ')) {
            val next = if (line.isEmpty()) w else "$line $w"
            if (line.isEmpty() || rc.measureText(next, size) <= maxW) line = next
            else { out += line; line = w }
        }
        if (line.isNotEmpty()) out += line
        return out
    }

    /**
     * Multiplies in Long before converting. For example, done 512 of 2048 gives 25; the clamp caps
     * a done larger than total at 100.
     */
    private fun pct(done: Long, total: Long): Int =
        if (total <= 0L) 0 else (done * 100 / total).toInt().coerceIn(0, 100)

    /**
     * Uses binary units and rounds to whole numbers: 1,572,864 bytes shows "2 MB", and 500,000
     * bytes shows "488 KB".
     */
    private fun mb(bytes: Long): String =
        when {
            bytes >= 1_048_576L -> "%.0f MB".format(bytes / 1_048_576.0)
            bytes > 0 -> "%.0f KB".format(bytes / 1024.0)
            else -> ""
        }

    /**
     * Negative vr, vg or vb means the value uses the dim colour. The value is right-aligned, and
     * the returned y is the top of the next row.
     */
    private fun drawRow(
        rc: RC,
        y: Float,
        id: String,
        label: String,
        value: String,
        vr: Float = -1f,
        vg: Float = -1f,
        vb: Float = -1f,
        dim: Boolean = false,
        initial: Boolean = false,
        action: (() -> Unit)? = null,
    ): Float {
        // The focus and tap area extends 8dp past the content width on each side.
        if (rc.focusable(id, pad - rc.dp(8f), y, contentW + rc.dp(16f), rowH, initial = initial) { action?.invoke() }) {
            // On e-ink the glow is steady at 0.15; otherwise it pulses between 0.10 and 0.20 as
            // animTime advances.
            val glowAlpha = if (!rc.eink) 0.15f + sin(animTime * 4f) * 0.05f else 0.15f
            rc.solid(pad - rc.dp(8f), y, contentW + rc.dp(16f), rowH,
                rc.accentR, rc.accentG, rc.accentB, glowAlpha)
            rc.border(pad - rc.dp(8f), y, contentW + rc.dp(16f), rowH, rc.dp(3f),
                rc.accentR, rc.accentG, rc.accentB)
        }
        val r = if (dim) rc.dimR else rc.textR
        val g = if (dim) rc.dimG else rc.textG
        val b = if (dim) rc.dimB else rc.textB
        rc.text(label, pad, y + rc.dp(24f), labelSize, r, g, b)
        if (value.isNotEmpty()) {
            val vw = rc.measureText(value, valueSize)
            rc.text(value, rc.w - pad - vw, y + rc.dp(24f), valueSize,
                if (vr >= 0) vr else rc.dimR, if (vg >= 0) vg else rc.dimG,
                if (vb >= 0) vb else rc.dimB)
        }
        // A faint 1dp divider along the row's bottom edge.
        rc.solid(pad, y + rowH - rc.dp(1f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.2f)
        return y + rowH
    }

    /**
     * Leaves scroll at the top for whichever screen uses app.scrollY next.
     */
    override fun cleanup(app: App) { app.scrollY = 0f }
}
