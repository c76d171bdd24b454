package com.jalnonia.v2

import android.content.pm.ActivityInfo
import com.jalnonia.Diag

/**
 * Sets the Activity's requested orientation for native, browse and
 * player modes.  Native and browse modes use FULL_USER; in player mode
 * the policy picks it:
 *
 *   - `AUTO` → FULL_USER
 *   - `FORCE_PORTRAIT` → SENSOR_PORTRAIT
 *   - `FORCE_LANDSCAPE` → SENSOR_LANDSCAPE
 *
 * Every change also snaps the app's rotation and resets the UI rotation to 0.
 */
class OrientationController(private val activity: MainActivity, private val app: App) {

    companion object {
        const val AUTO = 0
        const val FORCE_PORTRAIT = 1
        const val FORCE_LANDSCAPE = 2
    }

    /** True while in player mode. */
    @Volatile private var inPlayer = false
    @Volatile private var policy = AUTO

    fun enterNativeMode() {
        Diag.crumb("orient", "mode=NATIVE")
        inPlayer = false
        setWindow(ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
    }

    /** Leaves player mode and resets the policy. */
    fun enterBrowseMode() {
        Diag.crumb("orient", "mode=BROWSE")
        inPlayer = false
        // Player mode is next entered with AUTO unless setPolicy is called first.
        policy = AUTO   // back to auto-rotate
        setWindow(ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
    }

    /** Enters player mode, applying the current policy. */
    fun enterPlayerMode() {
        Diag.crumb("orient", "mode=PLAYER policy=$policy")
        inPlayer = true
        applyPlayerWindow()
    }

    /** Falls back to browse mode if the player mode is active. */
    fun exitPlayerMode() {
        // Outside player mode this does nothing, so native mode is not replaced by browse mode.
        if (inPlayer) enterBrowseMode()
    }

    /**
     * Set the policy; applied at once while in player mode.
     */
    fun setPolicy(newPolicy: Int) {
        // Outside player mode the value is only stored and takes effect on enterPlayerMode.
        policy = newPolicy
        if (inPlayer) applyPlayerWindow()
    }

    private fun applyPlayerWindow() {
        setWindow(when (policy) {
            FORCE_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            FORCE_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        })
    }

    private fun setWindow(orientation: Int) {
        // requestedOrientation is set on the UI thread because callers may be on any thread; the
        // flags below are set at once on the caller's thread.
        activity.runOnUiThread { activity.requestedOrientation = orientation }
        // Always snap, and keep the UI drawn upright.
        app.snapRotation = true
        app.uiRotation = 0
    }

    fun start() = Unit
    fun stop() = Unit
}
