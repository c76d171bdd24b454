package com.jalnonia.local

/**
 * Extracts season/episode numbers and episode titles from media file names, and
 * series title, year and provider ids from folder names. Release cruft (scene group
 * tags, bracketed junk, quality markers) is stripped before parsing.
 *
 * Pure functions, no Android deps.
 */
object NameParser {

    /**
     * [title] is the episode name when the file carries one after the episode
     * number. [episodeEnd] is the last episode of a multi-episode name. [airDate] is
     * set for names matched by date.
     */
    data class Episode(
        val season: Int?,
        val episode: Int,
        val title: String? = null,
        val episodeEnd: Int? = null,
        val airDate: String? = null,
    )

    /**
     * Show-folder name split into title, optional year and provider ids
     * (lowercased keys).
     */
    data class SeriesName(
        val title: String,
        val year: Int?,
        val providerIds: Map<String, String>,
    )

    /**
     * Tags read from a subtitle file name: the language code (null if none was
     * recognized) and any flavour words.
     */
    data class SubtitleTags(
        val language: String?,
        val flavours: Set<String>,
    )

    val VIDEO_EXT = setOf("mkv", "mp4", "m4v", "avi", "mov", "webm", "ts")
    val SUBTITLE_EXT = setOf("srt", "ass", "ssa", "vtt")

    /** Suffix words on subtitle file names that describe the track rather than its language. */
    private val FLAVOURS = setOf("furigana", "forced", "sdh", "cc", "default", "hi", "full", "signs")
    private val LANG_CODES = mapOf(
        "ja" to "ja", "jp" to "ja", "jpn" to "ja", "japanese" to "ja", "en" to "en", "eng" to "en",
        "english" to "en", "fr" to "fr", "fre" to "fr", "fra" to "fr",
        "french" to "fr", "de" to "de", "ger" to "de", "deu" to "de",
        "german" to "de", "es" to "es", "spa" to "es", "spanish" to "es",
        "zh" to "zh", "chi" to "zh", "zho" to "zh", "chinese" to "zh",
        "ko" to "ko", "kor" to "ko", "korean" to "ko", "it" to "it",
        "pt" to "pt",
    )

    private val QUALITY = Regex(
        """\b(?:(?:480|576|720|1080|2160)[pi]|4k|uhd|[xh] ?26[45]|hevc|xvid|divx|10 ?bit|hdr(?:10)?|web-?dl|web-?rip|hdtv|blu-?ray|bdrip|brrip|dvdrip|remux|aac(?:2 0)?|e?ac3|dts|flac|dd(?:p|\+)?(?:[257] [01])?|proper|repack)\b""",
        RegexOption.IGNORE_CASE,
    )
    private val BRACKETS = Regex("""\[[^\]]*]|【[^】]*】|\{[^}]*}""")
    private val SXXEYY = Regex("""\bS(\d{1,4}) ?E(\d{1,4})(?:(?:-?E|-)(\d{1,4}))?(?!\d)""", RegexOption.IGNORE_CASE)
    private val NXNN = Regex("""\b(\d{1,2})x(\d{2,3})(?:-(?:\d{1,2}x)?(\d{2,3}))?\b""", RegexOption.IGNORE_CASE)
    private val DATED = Regex("""(?<!\d)((?:19|20)\d{2})[-\s](0[1-9]|1[0-2])[-\s](0[1-9]|[12]\d|3[01])(?!\d)""")
    private val SCENE_GROUP = Regex("""(?i)(x26[45]|h26[45]|xvid|hevc|hdtv|web-?dl|webrip|bluray|bdrip|\d{3,4}p)-[A-Za-z0-9]{2,}$""")
    private val PROVIDER_ID = Regex("""[\[{(]\s*(tvdb(?:id)?|tmdb(?:id)?|imdb(?:id)?|anidb(?:id)?)\s*[-=:]\s*([^\]})]+)[\]})]""", RegexOption.IGNORE_CASE)

    private val YEAR = Regex("""(?:19|20)\d{2}""")

    private val GLUED_NN = Regex("""(?<=\p{L})(\d{1,3})$""")

    private val DASH_NN = Regex("""\s-\s*(\d{1,4})(?:v\d)?(?=\s|$)""")

    private val WA = Regex("""(?:第\s*)?(\d{1,4})\s*[話回]""")

    private val EPNN = Regex("""(?:\b(?:episode|ep|e)|#)\s*\.?\s*(\d{1,4})(?!\d)""", RegexOption.IGNORE_CASE)

    private val TRAILING_NN = Regex("""(?:^|\s)(\d{1,4})(?:[vV]\d)?$""")

    private val SEASON_TOKEN = Regex("""\b(?:S|SEASON|SAISON|STAFFEL|TEMPORADA|SERIES)\s*(\d{1,3})\b""", RegexOption.IGNORE_CASE)

    /** "specials" maps to season 0; otherwise the number after a season word, or null. */
    fun seasonFromFolder(name: String): Int? {
        if (name.trim().equals("specials", ignoreCase = true)) return 0
        return SEASON_TOKEN.find(name)?.groupValues?.get(1)?.toIntOrNull()
    }

    /** Splits a show-folder name into title, optional year and provider ids. */
    fun seriesFromFolder(name: String): SeriesName {
        val ids = HashMap<String, String>()
        var rest = name.trim()
        for (m in PROVIDER_ID.findAll(rest)) {
            ids[m.groupValues[1].lowercase().removeSuffix("id")] = m.groupValues[2].trim()
        }
        rest = PROVIDER_ID.replace(rest, " ").replace(Regex("""\s+"""), " ").trim()
        val withYear = Regex("""^(.*?\S)\s*\(((?:19|20)\d{2})\)""").find(rest)
        return if (withYear != null) {
            SeriesName(withYear.groupValues[1].trim(), withYear.groupValues[2].toInt(), ids)
        } else {
            SeriesName(rest, null, ids)
        }
    }

    /** The cleaned form of a filename (no extension): release cruft stripped,
     * dots and underscores turned into spaces. */
    fun clean(fileName: String): String {
        var base = fileName.substringBeforeLast('.')
        base = SCENE_GROUP.replace(base) { it.groupValues[1] }  // drop "-GROUP" tag, keep codec
        base = BRACKETS.replace(base, " ")
        base = base.replace('.', ' ').replace('_', ' ')          // scene separators
        base = QUALITY.replace(base, " ")                        // quality markers
        base = Regex("""\s*\(\s*\)\s*|\s+""").replace(base, " ").trim()
        return base
    }

    fun parseEpisode(fileName: String, seasonHint: Int? = null): Episode? {
        val name = clean(fileName)
        // patterns are tried in order; the first match wins
        SXXEYY.find(name)?.let { m ->
            val end = m.groupValues[3].toIntOrNull()?.takeIf { it > m.groupValues[2].toInt() }
            return Episode(m.groupValues[1].toInt(), m.groupValues[2].toInt(),
                titleAfter(name, m.range.last), episodeEnd = end)
        }
        NXNN.find(name)?.let { m ->
            val end = m.groupValues[3].toIntOrNull()?.takeIf { it > m.groupValues[2].toInt() }
            return Episode(seasonHint ?: m.groupValues[1].toInt(), m.groupValues[2].toInt(),
                titleAfter(name, m.range.last), episodeEnd = end)
        }
        DATED.find(name)?.let { m ->
            val (y, mo, d) = m.destructured
            // year becomes the season, month * 100 + day the episode number
            val ep = mo.toInt() * 100 + d.toInt()
            val rawDate = "$y-$mo-$d"
            return Episode(y.toInt(), ep, titleAfter(name, m.range.last), airDate = rawDate)
        }
        WA.find(name)?.let { m ->
            return Episode(seasonHint ?: SEASON_TOKEN.find(name)?.groupValues?.get(1)?.toIntOrNull(), m.groupValues[1].toInt(), null)
        }
        EPNN.find(name)?.let { m ->
            return Episode(seasonHint ?: SEASON_TOKEN.find(name)?.groupValues?.get(1)?.toIntOrNull(), m.groupValues[1].toInt(), titleAfter(name, m.range.last))
        }
        DASH_NN.find(name)?.let { m ->
            val ep = m.groupValues[1].toInt()
            if (!looksLikeYear(m.groupValues[1])) return Episode(seasonHint, ep, titleAfter(name, m.range.last))
        }
        // bare numbers at the end, after trailing language/flavour words are removed
        val tail = stripTrailingTags(name)
        TRAILING_NN.find(tail)?.let { m ->
            if (!looksLikeYear(m.groupValues[1]))
                return Episode(seasonHint, m.groupValues[1].toInt(), null)
        }
        GLUED_NN.find(tail)?.let { m ->
            return Episode(seasonHint, m.groupValues[1].toInt(), null)
        }
        return null
    }

    /** Drops trailing language and flavour words so a number before them becomes the last token. */
    private fun stripTrailingTags(name: String): String {
        var s = name
        while (true) {
            val tail = s.substringAfterLast(' ', "").lowercase()
            if (tail.isEmpty()) return s
            if (tail in LANG_CODES || tail in FLAVOURS) { s = s.substringBeforeLast(' ').trim(); continue }
            return s
        }
    }

    private fun looksLikeYear(n: String) = n.length == 4 && YEAR.matches(n)

    private fun titleAfter(name: String, idx: Int): String? {
        val rest = name.substring((idx + 1).coerceAtMost(name.length)).trim().trimStart(' ', '-', '–', '—', ':', '|', '~').trim()
        // cut at the first quality token
        val cut = QUALITY.find(rest)?.range?.first ?: rest.length
        val t = rest.substring(0, cut).trim().trimEnd(' ', '-', '–', '—', ':', '|', '~').trim()
        return t.takeIf { it.length > 2 }
    }

    /**
     * Reads the language and flavour words from a subtitle file name, after removing
     * the video's base name when the subtitle name starts with it.
     */
    fun subtitleTags(subFileName: String, videoBaseName: String?): SubtitleTags {
        var base = subFileName.substringBeforeLast('.')
        if (videoBaseName != null && base.startsWith(videoBaseName))
            base = base.removePrefix(videoBaseName)
        val tokens = base.split('.', '_', ' ', '-', '[', ']', '(', ')').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val flavours = HashSet<String>()
        var language: String? = null
        // walk from the end: flavour words are collected, the first language word is kept,
        // a second language word or any other word stops the scan
        for (token in tokens.asReversed()) {
            when {
                token in FLAVOURS -> flavours.add(token)
                token in LANG_CODES -> if (language == null) language = LANG_CODES[token] else return SubtitleTags(language, flavours)
                else -> return SubtitleTags(language, flavours)
            }
        }
        return SubtitleTags(language, flavours)
    }

    /** True for hidden folders and folder names treated as non-episode content. */
    fun isJunkFolder(name: String): Boolean {
        val n = name.lowercase()
        if (n.startsWith(".")) return true
        if (n in setOf("extras", "extra", "samples", "sample", "featurettes",
                "behind the scenes", "trailers", "lost+found")) return true
        if (n.contains("splitframes") || n.contains("@eadir") || n.contains("recycle") ||
            n.startsWith("remove op-ed")
        ) return true
        return false
    }

    fun isJunkFile(name: String): Boolean {
        val n = name.lowercase()
        return n.startsWith(".") || n.contains("sample") || n.startsWith("videoconfiguration_")
    }

    fun extension(name: String): String = name.substringAfterLast('.', "").lowercase()
}
