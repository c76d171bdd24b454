package com.jalnonia

/**
 * Takes personal data out of crash-report text before it is stored: bearer tokens, credentials in
 * URLs and query strings (IPTV portals put them in the path too), the user names this install
 * signed in with, e-mail addresses, and hosts (the Oros server, LAN shares, IP addresses).
 * Reports stay useful: exception names, stack frames and tags are left as they are.
 */
object CrashScrub {

    private val known = java.util.concurrent.CopyOnWriteArraySet<String>()

    /** Also removes [word] (a signed-in user name) wherever it appears. */
    fun remember(word: String) {
        if (word.length >= 2) known.add(word)
    }

    private val rules = listOf(
        // Authorization headers and token-bearing fields.
        Regex("""(?i)\bBearer\s+[A-Za-z0-9._~+/=-]+""") to "Bearer <token>",
        Regex("""(?i)("(?:token|password|passwd|pass|username|user)"\s*:\s*")[^"]*(")""") to "$1<redacted>$2",
        Regex("""(?i)\b(token|access_token|password|passwd|pass|pwd|username|user)=[^&\s"'#]*""") to "$1=<redacted>",
        // user:password@ in any URL (SMB, IPTV, HTTP).
        Regex("""(?i)\b([a-z][a-z0-9+.-]*://)[^/\s@]+@""") to "$1<user>@",
        // Xtream-style streams: /movie/<user>/<pass>/..., /series/..., /live/...
        Regex("""/(movie|series|live)/[^/\s]+/[^/\s]+/""") to "/$1/<user>/<pass>/",
        // The host of every URL, and SMB source ids smb|host|share|path.
        Regex("""(?i)\b([a-z][a-z0-9+.-]*://(?:<user>@)?)\[?[A-Za-z0-9._:-]*[A-Za-z0-9]\]?""") to "$1<host>",
        Regex("""\bsmb\|[^|\s]+\|""") to "smb|<host>|",
        Regex("""\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}\b""") to "<email>",
        Regex("""\b\d{1,3}(\.\d{1,3}){3}\b""") to "<ip>",
    )

    fun scrub(s: String): String {
        var out = s
        for ((re, with) in rules) out = re.replace(out, with)
        val host = Config.serverHost
        if (host.isNotEmpty()) out = out.replace(host, "<host>", ignoreCase = true)
        for (w in known) out = Regex("""(?<![A-Za-z0-9])${Regex.escape(w)}(?![A-Za-z0-9])""", RegexOption.IGNORE_CASE)
            .replace(out, "<user>")
        return out
    }
}
