package com.jalnonia.v2

/** Reopens the current network share at the current path. */
internal class BrowseShareAction(
    private val state: AddContentState
) : Function0<Unit> by ({ state.openShare(state.share, state.path) })
