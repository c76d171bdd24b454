/*
 * Lists the commands that keys, pad zones and media buttons are mapped to, so screens handle
 * actions rather than key codes.
 */
package com.jalnonia.v2

/**
 * What a key, pad zone or media button means to a screen (see [Input.map]). BOUND_DEC/BOUND_INC
 * are the player's translation of LEFT/RIGHT while a shoulder button is held.
 */
enum class Action {
    SELECT, BACK, UP, DOWN, LEFT, RIGHT, MENU,
    PLAY_PAUSE, REWIND, FORWARD, PREV_CUE, NEXT_CUE, FRAME_BACK, FRAME_FWD,
    MINE, EDIT, BOUND_DEC, BOUND_INC,
}
