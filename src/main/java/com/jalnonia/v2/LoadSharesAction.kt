package com.jalnonia.v2

/** Loads the list of network shares. */
internal class LoadSharesAction(
    private val state: AddContentState
) : Function0<Unit> by ({ state.loadShares() })
