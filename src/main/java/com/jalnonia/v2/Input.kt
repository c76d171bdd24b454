/*
 * Translates Android key codes from remote, keyboard, gamepad and media keys into the app's
 * semantic Action values, so one action can come from several devices. Unmapped codes give null,
 * meaning no action.
 */
package com.jalnonia.v2

import android.view.KeyEvent

/** Key → semantic action. Keep raw keys out of screens. */
object Input {
    /**
     * Several physical keys collapse to one action: for example, Enter, D-pad centre and gamepad A
     * all yield SELECT, and Delete counts as BACK.
     */
    fun map(keyCode: Int): Action? = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_BUTTON_A -> Action.SELECT

        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_BUTTON_B,
        KeyEvent.KEYCODE_ESCAPE,
        KeyEvent.KEYCODE_DEL -> Action.BACK

        KeyEvent.KEYCODE_DPAD_UP -> Action.UP
        KeyEvent.KEYCODE_DPAD_DOWN -> Action.DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> Action.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> Action.RIGHT

        KeyEvent.KEYCODE_BUTTON_L2 -> Action.PREV_CUE
        KeyEvent.KEYCODE_BUTTON_R2 -> Action.NEXT_CUE

        KeyEvent.KEYCODE_BUTTON_START,
        KeyEvent.KEYCODE_MENU,
        KeyEvent.KEYCODE_GUIDE -> Action.MENU

        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE -> Action.PLAY_PAUSE

        KeyEvent.KEYCODE_MEDIA_REWIND,
        KeyEvent.KEYCODE_BUTTON_L1 -> Action.REWIND
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
        KeyEvent.KEYCODE_BUTTON_R1 -> Action.FORWARD
        KeyEvent.KEYCODE_BUTTON_THUMBL -> Action.FRAME_BACK
        KeyEvent.KEYCODE_BUTTON_THUMBR -> Action.FRAME_FWD

        KeyEvent.KEYCODE_BUTTON_X -> Action.MINE
        KeyEvent.KEYCODE_BUTTON_Y -> Action.EDIT
        else -> null
    }
}
