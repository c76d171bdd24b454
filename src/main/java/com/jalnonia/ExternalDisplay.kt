package com.jalnonia

import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * Moves the app's GL view onto an attached presentation display via a
 * [Presentation], leaving a placeholder on the dimmed phone screen, and moves
 * it back when the display goes away or the feature is switched off.
 */
class ExternalDisplay(
    private val activity: Activity,
    private val glView: View,                       // the GL view
    private val phoneRoot: ViewGroup,               // the view group holding it on the phone
    private val phonePad: android.view.View,        // the placeholder shown on the phone while projecting
    private val onDisplayDensity: (Float?) -> Unit, // set/clear the external display's density
) {
    private val dm: DisplayManager
        get() = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private var presentation: Presentation? = null
    private var presRoot: FrameLayout? = null

    /**
     * True exactly while presentation is set; show() and dismiss() change both together.
     */
    @Volatile var active = false
        private set

    // Master switch: when false the GL view stays on the phone even if a display
    // is attached. When toggled off while projected we snap back to the phone
    // immediately.
    @Volatile var enabled: Boolean = true
        set(v) {
            // Writing the same value again posts no redundant show or dismiss.
            if (field == v) return
            field = v
            Diag.crumb("extdisp", "enabled=$v")
            // The setter may run on any thread; view changes go to the UI thread.
            activity.runOnUiThread { if (v) show() else dismiss() }
        }

    /**
     * The GL view's current size, which is the external display's while projecting.
     */
    val projW: Int get() = glView.width
    val projH: Int get() = glView.height

    private val listener = object : DisplayManager.DisplayListener {
        // Picks the first presentation display, not necessarily this one; does nothing if already
        // projecting.
        override fun onDisplayAdded(displayId: Int) { show() }
        override fun onDisplayRemoved(displayId: Int) {
            // Only removal of the display in use ends projection.
            if (presentation?.display?.displayId == displayId) dismiss()
        }
        override fun onDisplayChanged(displayId: Int) {}
    }

    fun monitorName(): String? = try {
        dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()?.name
    } catch (e: Exception) {
        Diag.report("extdisp:name", e)
        null
    }

    fun start() {
        // Callbacks arrive on the main thread, like the runOnUiThread calls, so show and dismiss
        // never run concurrently.
        dm.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        // Catch a display that's already connected when this screen appears.
        activity.runOnUiThread { show() }
    }

    fun stop() {
        // Unregistered first so no later onDisplayAdded projects again after stop.
        dm.unregisterDisplayListener(listener)
        dismiss()
    }

    private fun show() {
        if (!enabled || presentation != null) return
        val display = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull() ?: return
        val p = Presentation(activity, display)
        val root = FrameLayout(p.context).apply { setBackgroundColor(0xFF000000.toInt()) }
        p.setContentView(root)
        // On failure the GL view hasn't been moved yet, so the phone layout stays intact.
        try { p.show() } catch (e: Exception) {
            Diag.report("extdisp:show", e, toast = "External display failed"); return
        }

        // Move the app's single GL view into the Presentation.
        (glView.parent as? ViewGroup)?.removeView(glView)
        root.addView(glView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))

        presentation = p
        presRoot = root
        active = true

        // Report this display's density to the caller.
        val m = try { activity.createDisplayContext(display).resources.displayMetrics } catch (e: Exception) {
            Diag.report("extdisp:metrics", e)
            null
        }
        Diag.report("extdisp:attach", null, "'${display.name}' ${m?.widthPixels}x${m?.heightPixels} " +
            "density=${m?.density} dpi=${m?.densityDpi} refresh=${display.refreshRate}", false)
        onDisplayDensity(m?.density)

        // Phone: show the placeholder and dim the screen.
        if (phonePad.parent == null) phoneRoot.addView(phonePad, 0, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setPhoneDim(true)

        Diag.crumb("extdisp", "GL view on '${display.name}' (${display.displayId})")
    }

    private fun dismiss() {
        val p = presentation ?: return
        presentation = null
        active = false
        // Detached here before being re-added to the phone root, for the same single-parent rule.
        presRoot?.removeView(glView)
        presRoot = null
        // Put the GL view back on the phone (first child).
        phoneRoot.removeView(phonePad)
        if (glView.parent == null) phoneRoot.addView(glView, 0, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setPhoneDim(false)
        onDisplayDensity(null)
        try { p.dismiss() } catch (e: Exception) {
            Diag.report("extdisp:dismiss", e)
        }
        Diag.crumb("extdisp", "GL view back on phone")
    }

    private fun setPhoneDim(dim: Boolean) {
        try {
            val lp = activity.window.attributes
            // 12% brightness while projecting; BRIGHTNESS_OVERRIDE_NONE returns to the user's own
            // setting.
            lp.screenBrightness = if (dim) 0.12f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            // Reassigning the attributes is what applies the change; editing lp alone doesn't.
            activity.window.attributes = lp
        } catch (e: Exception) {
            Diag.report("extdisp:dim", e)
        }
    }
}
