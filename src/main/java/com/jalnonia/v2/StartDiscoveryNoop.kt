package com.jalnonia.v2

/** An action that does nothing. */
internal object StartDiscoveryNoop : Function0<Unit> by ({})
