/*
 * Turns a typed URL into a sign-in: null or blank input does nothing, otherwise the URL is saved,
 * credentials are requested, and the state sits on a working step until the login callback reports
 * back.
 */
package com.jalnonia.v2

import com.jalnonia.Config
import com.jalnonia.Lang

/**
 * Handles the typed server URL: saves it, asks for a username and password and
 * signs in through [App.onServerLogin], showing the result when it reports back.
 */
internal class ServerUrlHandler(
    private val app: App,
    private val promptCreds: (titlePrefix: String, suggestUser: String, onPass: (Pair<String, String>?) -> Unit) -> Unit,
    private val state: AddContentState
) : Function1<String?, Unit> by ({ url ->
    url?.trim()?.takeIf { it.isNotEmpty() }?.let { u ->
        Config.setServerUrl(app.context, u)
        val host = com.jalnonia.Config.serverHost
        promptCreds("${Lang.s("onb_server")} · $host", state.savedUser(app)) { auth ->
            auth?.let { (un, pw) ->
                if (un.isEmpty() || pw.isEmpty()) { state.note = Lang.s("needs_login"); state.noteIsError = true }
                else {
                    state.workingTitle = Lang.s("onb_server"); state.workingLine = "${Lang.s("signing_in")}  $host"
                    // On success, replaceTop later swaps this WORKING step for DONE.
                    state.go(AddContentState.Step.WORKING)
                    // When onServerLogin is null nothing is invoked, so the state stays on
                    // WORKING; a failure without a message falls back to a fixed text.
                    app.onServerLogin?.invoke(un, pw) { ok, err ->
                        if (ok) { state.doneTitle = Lang.s("added"); state.doneLine = Lang.s("connected_to", host); state.doneIsError = false; state.replaceTop(AddContentState.Step.DONE) }
                        else state.failBack(err ?: "Sign-in failed")
                    }
                }
            }
        }
    }
})
