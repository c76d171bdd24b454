package com.jalnonia.v2

/** Tap handler of an option; runs the given action. */
internal class OptionAction(
    action: () -> Unit
) : Function0<Unit> by action
