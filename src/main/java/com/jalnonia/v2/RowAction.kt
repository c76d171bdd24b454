package com.jalnonia.v2

/** Tap handler of a row; runs the given action. */
internal class RowAction(
    action: () -> Unit
) : Function0<Unit> by action
