package com.jalnonia.v2

import com.jalnonia.Lang
import com.jalnonia.local.Iptv
import com.jalnonia.local.Xtream

/**
 * Handles the typed IPTV server URL: asks for a username and password (the user
 * pre-filled from an existing account) and then moves on to choosing categories.
 */
internal class IptvUrlHandler(
    private val promptCreds: (titlePrefix: String, suggestUser: String, onPass: (Pair<String, String>?) -> Unit) -> Unit,
    private val existing: Iptv.Account?,
    private val state: AddContentState,
    private val app: App
) : Function1<String?, Unit> by ({ typed ->
    typed?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { url ->
            val host = Xtream.normaliseHost(url)
            val title = "IPTV · ${host.removePrefix("http://").removePrefix("https://")}"
            // A null result does nothing; an empty user or password sets an error note instead of
            // continuing.
            promptCreds(title, existing?.user ?: "") { auth ->
                auth?.let { (u, p) ->
                    if (u.isEmpty() || p.isEmpty()) { state.note = Lang.s("needs_login"); state.noteIsError = true }
                    else state.chooseIptvCategories(app, Iptv.Account(host, u, p))
                }
            }
        }
})
