package com.jalnonia.local

/**
 * Groups a flat list of slash-delimited paths into series: the first path
 * segment is the series folder, files below it (optionally inside one season
 * folder) are episodes and subtitles.
 *
 * Pure string work, no file system access.
 */
object SeriesScanner {

    /** One object from a walk: a slash-delimited relative path plus a flag. */
    data class Entry(val path: String, val isDirectory: Boolean)

    data class Subtitle(
        val path: String,
        val language: String?,
        val flavours: Set<String>,
        val byName: Boolean,
    )

    data class Episode(
        val path: String,
        val season: Int,
        val episode: Int,
        val title: String?,
        val subtitles: List<Subtitle>,
        val episodeEnd: Int? = null,
        val airDate: String? = null,
    )

    data class Series(
        val folder: String,
        val title: String,
        val year: Int?,
        val episodes: List<Episode>,
        val unparsed: List<String>,
        val orphanSubtitles: List<String>,
    )

    /**
     * @param entries every path under the scan root; the first path segment
     * names the series folder.
     */
    fun scan(entries: List<Entry>): List<Series> {
        val grouped = linkedMapOf<String, MutableList<Entry>>()
        for (entry in entries) {
            grouped.getOrPut(entry.path.substringBefore('/')) { mutableListOf() }.add(entry)
        }

        val result = ArrayList<Series>()
        for ((folder, items) in grouped) {
            if (NameParser.isJunkFolder(folder)) continue
            // A series needs a folder: either a directory entry for it or
            // paths nested below it. Bare files at the root are skipped.
            val rootIsFolder = items.any { it.isDirectory && it.path == folder } ||
                items.any { '/' in it.path }
            if (!rootIsFolder) continue
            // The folder's own directory entry is dropped. The other paths keep their folder
            // prefix.
            scanSeries(folder, items.filter { it.path != folder })?.let(result::add)
        }
        /**
         * Case-insensitive sort. sortedBy is stable, so equal titles keep first-seen folder order.
         */
        return result.sortedBy { it.title.lowercase() }
    }

    /** items are the entries under the series folder, their paths still prefixed by it. */
    private fun scanSeries(folder: String, items: List<Entry>): Series? {
        data class Parsed(
            val path: String,
            val season: Int,
            val episode: Int,
            val title: String?,
            val episodeEnd: Int? = null,
            val airDate: String? = null,
        )

        val name = NameParser.seriesFromFolder(folder)
        val title = name.title
        val year = name.year
        val videos = ArrayList<Pair<String, Int?>>() // (relative path, season hint)
        val subs = ArrayList<String>()
        for (item in items) {
            if (item.isDirectory) continue
            // For "Show/Season 1/e.mkv" this gives ["Season 1", "e.mkv"]. A file directly in the
            // series folder gives one segment and gets no season hint.
            val segments = item.path.removePrefix("$folder/").split('/')
            // Files nested deeper than one folder are ignored.
            if (segments.size > 2) continue
            val parentDir: String? = if (segments.size == 2) segments[0] else null
            if (parentDir != null && NameParser.isJunkFolder(parentDir)) continue
            val name = segments.last()
            if (NameParser.isJunkFile(name)) continue
            val ext = NameParser.extension(name)
            if (ext in NameParser.VIDEO_EXT) {
                val dirHint = parentDir?.let(NameParser::seasonFromFolder)
                videos.add(item.path to dirHint)
            } else if (ext in NameParser.SUBTITLE_EXT) {
                subs.add(item.path)
            }
        }
        // A folder with no videos yields no series, and its subtitles are not reported either.
        if (videos.isEmpty()) return null

        // Parse episodes. The season from the file name wins; the folder is
        // only a hint, and season 1 is the fallback.
        val parsed = ArrayList<Parsed>()
        val unparsed = mutableListOf<String>()
        for ((path, dirHint) in videos) {
            val name = path.substringAfterLast('/')
            val pe = NameParser.parseEpisode(name, dirHint)
            if (pe == null) {
                unparsed.add(path)
                continue
            }
            val season = pe.season ?: dirHint ?: 1
            parsed.add(Parsed(path, season, pe.episode, pe.title, pe.episodeEnd, pe.airDate))
        }

        // If no video name parsed at all, number the unparsed videos 1..N in
        // path order, all in season 1.
        if (parsed.isEmpty() && unparsed.isNotEmpty()) {
            // Sorting makes the numbering independent of walk order: "S/b.mkv" and "S/a.mkv"
            // become episodes 2 and 1.
            for ((i, path) in unparsed.sorted().withIndex()) {
                parsed.add(Parsed(path, 1, i + 1, null))
            }
            // The fallback numbered every unparsed video, so none stays listed as unparsed.
            unparsed.clear()
        }

        // Pair subtitles in the video's folder whose name starts with the
        // video's stem, then leftovers there that parse to the same episode.
        val unusedSubs = subs.toMutableList()
        val subsByVideo = HashMap<String, MutableList<Subtitle>>()
        for (p in parsed) {
            val stem = p.path.substringAfterLast('/').substringBeforeLast('.')
            val videoDir = p.path.substringBeforeLast('/', "")
            // The stem must end at a separator or the name's end, so "E1" does not take "E10.en".
            val matched = unusedSubs.filter { s ->
                s.substringBeforeLast('/', "") == videoDir &&
                    s.substringAfterLast('/').substringBeforeLast('.').let {
                        it.startsWith(stem) && it.getOrNull(stem.length)?.isLetterOrDigit() != true }
            }
            for (s in matched) {
                val tags = NameParser.subtitleTags(s.substringAfterLast('/'), stem)
                subsByVideo.getOrPut(p.path) { mutableListOf() }
                    .add(Subtitle(s, tags.language, tags.flavours, byName = true))
            }
            // Removing matches here means a subtitle goes to the first video, in walk order, whose
            // stem prefixes its name, and is never paired twice.
            unusedSubs.removeAll(matched)
        }
        for (p in parsed) {
            val videoDir = p.path.substringBeforeLast('/', "")
            val matched = unusedSubs.filter { s ->
                if (s.substringBeforeLast('/', "") != videoDir) return@filter false
                // No folder hint is passed, so a subtitle's season comes only from its own file
                // name.
                val sameEp = NameParser.parseEpisode(s.substringAfterLast('/'))
                    ?: return@filter false
                // A subtitle name without a season matches any video with the same episode number.
                // One with a season must match that season too.
                sameEp.episode == p.episode &&
                    (sameEp.season == null || sameEp.season == p.season)
            }
            for (s in matched) {
                val tags = NameParser.subtitleTags(s.substringAfterLast('/'), null)
                subsByVideo.getOrPut(p.path) { mutableListOf() }
                    .add(Subtitle(s, tags.language, tags.flavours, byName = false))
            }
            unusedSubs.removeAll(matched)
        }
        // Path breaks ties between equal season and episode, keeping the order stable across
        // scans.
        val episodes = parsed
            .sortedWith(compareBy({ it.season }, { it.episode }, { it.path }))
            .map { p ->
                Episode(
                    path = p.path,
                    season = p.season,
                    episode = p.episode,
                    title = p.title,
                    subtitles = subsByVideo[p.path] ?: emptyList(),
                    episodeEnd = p.episodeEnd,
                    airDate = p.airDate,
                )
            }
        // Subtitles left unmatched by both passes are reported as orphans rather than dropped.
        return Series(folder, title, year, episodes, unparsed, unusedSubs)
    }
}
