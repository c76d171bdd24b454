package com.jalnonia.v2

/** Tap handler of the primary button; runs the given action. */
internal class PrimaryAction(
    action: () -> Unit
) : Function0<Unit> by action
