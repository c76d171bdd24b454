package com.jalnonia.local

/**
 * Movie library: every video file is its own [SeriesScanner.Series] (a 2-hour movie is the same
 * thing as a 25-minute episode). Videos are picked up at the library root and up to two folders
 * deep; subtitles next to them, or in a subtitle folder beside a movie that has its own folder,
 * are attached to them.
 */
object MovieScanner {
    // Deepest path (in segments) a video may have; subtitles may go one level deeper so a
    // `Subs/` folder beside a movie is still reached.
    private const val MAX_DEPTH = 3
    // multi-part CD/part/disc.
    // The number ends at the extension, a separator, or the end of a name given without one.
    private val PART = Regex("(?i)[\\s._-](?:cd|part|pt|disc|disk)[\\s._-]?(\\d{1,2})(?=\\.[^.]+$|[\\s._-]|$)")

    private val SUB_FOLDERS = setOf("subs", "subtitles", "sub")

    fun scan(entries: List<SeriesScanner.Entry>): List<SeriesScanner.Series> {
        val files = entries
            .filter { !it.isDirectory }
            .filter { e ->
                val segs = e.path.split('/')
                segs.size <= MAX_DEPTH + 1 &&
                    segs.dropLast(1).none { NameParser.isJunkFolder(it) } &&
                    !NameParser.isJunkFile(segs.last())
            }
        val videos = mutableListOf<String>()
        val subs = mutableListOf<String>()
        for (f in files) {
            val segs = f.path.split('/')
            val ext = NameParser.extension(segs.last())
            if (ext in NameParser.VIDEO_EXT) {
                if (segs.size <= MAX_DEPTH) videos += f.path
            } else if (ext in NameParser.SUBTITLE_EXT) {
                subs += f.path
            }
        }

        val out = mutableListOf<SeriesScanner.Series>()

        // Bucket videos by their immediate parent (""=root, else a folder).
        val looseByParent = videos.groupBy { it.substringBeforeLast('/', "") }
        for ((parent, group) in looseByParent) {
            // Parts of one film share a name once the CD/part suffix is stripped; keep the
            // lowest part of each.
            val groups = group.groupBy { PART.replace(it.substringAfterLast('/'), "") }
            val candidates = groups.values.map { p -> p.minWith(compareBy({ partOf(it) }, { it })) }
            // In a folder with several films, pick the one the folder names: the file whose name
            // equals the folder's, else the shortest one whose title (year stripped) equals the
            // folder's. When every other file's title starts with the folder's title, they belong
            // to that same movie and only the picked file is kept.
            var films = candidates
            if (parent.isNotEmpty() && films.size > 1) {
                val folder = parent.substringAfterLast('/')
                val folderStem = norm(fromFile(folder).first)
                val main = films.firstOrNull { norm(baseOf(it)) == norm(folder) }
                    ?: films.filter { norm(fromFile(baseOf(it)).first) == folderStem }
                        .minByOrNull { baseOf(it).length }
                if (main != null &&
                    films.all { it == main || norm(fromFile(baseOf(it)).first).startsWith(folderStem) }
                ) {
                    films = listOf(main)
                }
            }
            // A folder holding a single film (`Movies/Title (2012)/`) is the movie identity
            // even when the file inside has a generic name.
            val folderNamed = parent.isNotEmpty() && films.size == 1
            films.sorted().forEach { file ->
                val base = baseOf(file)
                val (title, year) = if (folderNamed) fromFolder(parent.substringAfterLast('/'), base) else fromFile(base)
                val partPrefix = PART.replace(base, "")
                val subtitles = subs.filter {
                    val dir = it.substringBeforeLast('/', "")
                    when {
                        dir == parent && baseOf(it).startsWith(partPrefix) -> true
                        !folderNamed -> false
                        dir == parent -> true
                        dir.substringBeforeLast('/', "") == parent ->
                            dir.substringAfterLast('/').lowercase() in SUB_FOLDERS
                        else -> false
                    }
                }.map { s ->
                    val sBase = s.substringAfterLast('/')
                    val isPart = sBase.startsWith(PART.replace(base, ""))
                    val t = NameParser.subtitleTags(s.substringAfterLast('/'), if (isPart) PART.replace(base, "") else null)
                    SeriesScanner.Subtitle(s, t.language, t.flavours, isPart)
                }
                out += SeriesScanner.Series(
                    folder = if (folderNamed) parent else file,
                    title = title,
                    year = year,
                    episodes = listOf(SeriesScanner.Episode(file, 1, 1, title, subtitles)),
                    unparsed = emptyList(),
                    orphanSubtitles = emptyList(),
                )
            }
        }

        return out.sortedWith(compareBy({ it.title.lowercase() }, { it.year ?: 0 }))
    }

    // File name without folder and extension.
    private fun baseOf(path: String) = path.substringAfterLast('/').substringBeforeLast('.')

    private fun norm(s: String) = s.lowercase().filter { it.isLetterOrDigit() }
    internal fun partOf(path: String): Int = PART.find(path.substringAfterLast('/'))?.groupValues?.get(1)?.toIntOrNull() ?: 0

    /** `(title, year)` from the folder name; the year falls back to the file's when the folder has none. */
    private fun fromFolder(folder: String, fileBase: String): Pair<String, Int?> {
        val t = NameParser.seriesFromFolder(folder)
        return if (t.year != null) t.title to t.year else fromFile(folder).let { it.first to (it.second ?: fromFile(fileBase).second) }
    }

    /** `(title, year)` from a file or folder name. */
    fun fromFile(base: String): Pair<String, Int?> {
        val t0 = NameParser.seriesFromFolder(base)
        if (t0.year != null) return NameParser.clean("${t0.title}.mkv") to t0.year
        Regex("""^(.*?)\s*\[((?:19|20)\d{2})\]""").find(base)?.let {
            val title = NameParser.clean("${it.groupValues[1]}.mkv")
            if (title.isNotEmpty()) return title to it.groupValues[2].toInt()
        }
        val words = NameParser.clean(base.replace(PART, "") + ".mkv")
        val toks = words.split(' ')
        val yearIdx = toks.indices.lastOrNull { it > 0 && toks[it].matches(Regex("""(?:19|20)\d{2}""")) }
            ?: return words to null
        return toks.subList(0, yearIdx).joinToString(" ") to toks[yearIdx].toInt()
    }
}
