package com.jalnonia.v2

/** Loads the list of network shares again. */
internal class RetryLoadSharesAction(
    private val state: AddContentState
) : Function0<Unit> by ({ state.loadShares() })
