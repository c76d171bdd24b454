/*
 * Scans one library source, stores what it finds and makes the stored items available for
 * playback, publishing progress through a single volatile State. scan takes one of four paths.
 * Device sources only report their stored book count. IPTV sources refresh and then load. Book
 * sources copy and parse each book and store the list. Every other source is walked, parsed by the
 * series or movie scanner, stored and then loaded. load registers each stored episode with
 * LocalMedia and each series' dictionaries with ReadingLayer, and loadAll repeats load for every
 * source. load reads from the database, so it must run after the store step it depends on.
 */
package com.jalnonia.local

import com.jalnonia.Diag
import com.jalnonia.ReadingLayer
import java.security.NoSuchAlgorithmException

/**
 * Walks a source, stores the result, and registers the episodes with
 * [LocalMedia] so they can be played.
 */
object LibraryScanner {

    /**
     * Dictionary file name, looked for at the source root and inside each series folder.
     */
    const val SERIES_DICT = "oros-dict.json"

    sealed class State {
        object Idle : State()
        data class Scanning(val sourceId: String, val detail: String) : State()
        /**
         * Only the device and book paths set books; the IPTV path puts refresh's returned count
         * into series and leaves episodes at 0.
         */
        data class Done(val sourceId: String, val series: Int, val episodes: Int, val ms: Long, val books: Int = 0) : State()
        data class Failed(val sourceId: String, val reason: String) : State()
    }

    @Volatile var state: State = State.Idle
        private set

    fun scan(db: LibraryDb, source: LibraryDb.Source) {
        val t0 = System.currentTimeMillis()
        state = State.Scanning(source.id, "connecting to ${source.host}")
        // device sources have nothing to walk; only the stored book count is reported
        if (DeviceBooks.isDevice(source)) {
            // Reports ms as 0 here whatever time has passed, since nothing is walked.
            state = State.Done(source.id, 0, 0, 0, db.books(source.id).size)
            return
        }
        if (Iptv.isIptvSource(source)) {
            try {
                val n = Iptv.refresh(db, source) {
                    state = State.Scanning(source.id, it)
                }
                // Runs after refresh so the streams refresh just stored are registered; an
                // exception from either ends in Failed with an "IPTV:" prefix.
                load(db, source)
                state = State.Done(source.id, n, 0, System.currentTimeMillis() - t0)
            } catch (e: Exception) {
                Diag.report("library:iptv", e, source.id)
                state = State.Failed(source.id, "IPTV: ${e.message ?: e.javaClass.simpleName}")
            }
            return
        }
        try {
            // A source with no file system becomes an IllegalStateException, which the catch below
            // turns into Failed.
            val fs = LibraryFs.of(source)
                ?: error("no files behind ${source.label}")

            state = State.Scanning(source.id, "listing ${source.label}")
            val entries = fs.walk(3)
            state = State.Scanning(source.id, "reading ${entries.size} entries")

            // a bookshelf is read, not played — it never reaches the movie scanner
            if (source.kind == LibraryDb.Kind.BOOKS) {
                val books = scanBooks(fs, source, entries)
                db.storeBooks(source.id, books)
                state = State.Done(source.id, 0, 0, System.currentTimeMillis() - t0,
                    books.size)
                Diag.crumb("library", "scanned ${source.label}: ${books.size} books")
                return
            }
            // Books have already returned above, so every kind other than SERIES goes to
            // MovieScanner.
            val scanned = when (source.kind) {
                LibraryDb.Kind.SERIES -> SeriesScanner.scan(entries)
                else -> MovieScanner.scan(entries)
            }
            db.storeScan(source.id, scanned)
            // register the stored episodes straight away
            load(db, source)

            // For example, two series holding 3 and 5 episodes report 2 series and 8 episodes.
            val eps = scanned.sumOf { it.episodes.size }
            state = State.Done(source.id, scanned.size, eps, System.currentTimeMillis() - t0)
            Diag.crumb("library", "scanned ${source.label}: ${scanned.size} series, $eps episodes")
        } catch (e: Exception) {
            Diag.report("library:scan", e, source.label)
            // The reason falls back to the exception's class name when it has no message.
            state = State.Failed(source.id, e.message ?: e.javaClass.simpleName)
        }
    }

    /** Copies each book local, reads its metadata, stores a sidecar cover when one
     *  sits beside it, and returns the books for `db.storeBooks`. */
    private fun scanBooks(fs: LibraryFs, source: LibraryDb.Source,
                          entries: List<SeriesScanner.Entry>): List<LibraryDb.Book> {
        val out = ArrayList<LibraryDb.Book>()
        // A book that throws anywhere in its step is reported and left out of the result, and the
        // loop goes on with the next one.
        val candidates = com.jalnonia.local.BookScanner.scan(entries)
        candidates.forEachIndexed { i, c ->
            val id = "${source.id}|${c.path}"
            val name = c.path.substringAfterLast('/')
            state = State.Scanning(source.id, "book ${i + 1}/${candidates.size}: $name")
            try {
                val size = fs.size(c.path)

                // a copy only gets noted when the local file was not already there
                // at the same size
                val existing = BookFiles.localFile(id, c.format)
                // Checked before ensureLocal, because that call may create the file and would make
                // every book look cached.
                val cached = existing.exists() && existing.length() == size
                val file = BookFiles.ensureLocal(fs, id, c.path, c.format, size)
                if (!cached) com.jalnonia.Diag.crumb("books",
                    "copied ${c.path.substringAfterLast('/')} (${size / 1024} KB)")

                // a cover image is one with the book's own name, either beside the
                // file or in a "covers" folder
                val base = c.path.substringBeforeLast('.')
                // For "shelf/Dune.epub" the base is "shelf/Dune", so "shelf/Dune.JPG" or
                // "covers/Dune.png" match; the covers folder is taken relative to the entry paths,
                // not the book's folder, and only the first match is used.
                val side = entries.firstOrNull { e ->
                    !e.isDirectory && (e.path.substringBeforeLast('.') ==
                        base ||
                        e.path.substringBeforeLast('.') ==
                        "covers/" + base.substringAfterLast('/')) &&
                    e.path.substringAfterLast('.').lowercase() in
                        setOf("jpg", "jpeg", "png")
                }
                // The Ref carries only the format and id, with placeholder values in its other
                // fields, and a cover file that already exists is never overwritten.
                if (side != null && !BookCovers.file(
                        Books.Ref("", "", "", c.format, 0, false, 0, null, id)).exists()) {
                    try {
                        val art = fs.openAt(side.path, 0).use { it.readBytes() }
                        BookCovers.store(id, c.format, art)
                    } catch (e: Exception) {
                        com.jalnonia.Diag.report("library:book-cover", e, side.path)
                    }
                }

                // the file's own metadata, with the file name as a fallback title
                val parsed = com.jalnonia.local.BookFiles.open(file, c.format)
                // The finally closes the parsed book even when building the Book row throws.
                try {
                    val m = parsed.meta
                    out += LibraryDb.Book(
                        id = id, sourceId = source.id, path = c.path, format = c.format,
                        title = m.title.ifBlank { name.substringBeforeLast('.') },
                        author = m.author, language = m.language,
                        chapterCount = m.chapterCount, sizeBytes = size, vertical = m.vertical,
                    )
                } finally {
                    parsed.close()
                }
            } catch (e: Exception) {
                com.jalnonia.Diag.report("library:book", e, c.path)
            }
        }
        return out
    }

    /** Wire every stored episode into playback and register series dictionaries. */
    @Throws(NoSuchAlgorithmException::class)
    fun load(db: LibraryDb, source: LibraryDb.Source) {
        // Books have nothing to register for playback.
        if (source.kind == LibraryDb.Kind.BOOKS) return
        if (Iptv.isIptvSource(source)) { loadIptv(db, source); return }
        val fs = LibraryFs.of(source) ?: return
        // a collection-wide dictionary is read once, up front, and shared by every series
        val collection = try {
            if (fs.exists(SERIES_DICT)) fs.readText(SERIES_DICT).also {
                com.jalnonia.Diag.crumb("library", "collection dictionary at ${source.label}") }
            else null
        } catch (e: Exception) {
            com.jalnonia.Diag.report("library:collection-dict", e, SERIES_DICT)
            null
        }
        // Each series gets its episodes registered first, then its dictionaries.
        for (series in db.series(source.id)) {
            for (ep in db.episodes(series.id)) {
                LocalMedia.register(
                    LocalMedia.LocalEpisode(
                        hash = LocalMedia.hashFor(ep.id),
                        source = source,
                        seriesId = series.id,
                        seriesFolder = series.folder,
                        episodeId = ep.id,
                        path = ep.path,
                        subtitles = db.subtitles(ep.id).map {
                            LocalMedia.SubtitleFile(it.path, it.language, it.flavours)
                        },
                    )
                )
            }
            // a series folder can carry its own dictionary; a single video cannot,
            // so none is looked for there. The collection one applies to both.
            val single = com.jalnonia.local.NameParser.VIDEO_EXT
                .contains(com.jalnonia.local.NameParser.extension(series.folder))
            val p = "${series.folder}/$SERIES_DICT"
            try {
                val local = if (!single && fs.exists(p)) fs.readText(p) else null
                // The series' own dictionary comes before the collection one, and a null is
                // dropped, so the list holds zero, one or two texts.
                val layer = listOfNotNull(local, collection)
                if (layer.isNotEmpty()) {
                    com.jalnonia.ReadingLayer.registerSeriesDicts(Library.itemId(series.id), layer)
                    // The crumb marks series that got only the collection dictionary.
                    com.jalnonia.Diag.crumb("library", "series dictionary for ${series.title}${if (local == null) " (collection only)" else ""}")
                }
            } catch (e: Exception) {
                // A dictionary failure is reported for that series alone; its episodes are already
                // registered.
                com.jalnonia.Diag.report("library:dict", e, series.folder)
            }
        }
    }

    /** Registers the stored IPTV streams with [LocalMedia], without subtitles. */
    @Throws(NoSuchAlgorithmException::class)
    private fun loadIptv(db: LibraryDb, source: LibraryDb.Source) {
        var n = 0
        for (ch in db.series(source.id)) {
            for (ep in db.episodes(ch.id)) {
                LocalMedia.register(LocalMedia.LocalEpisode(
                    hash = LocalMedia.hashFor(ep.id), source = source,
                    seriesId = ch.id, seriesFolder = ch.folder,
                    episodeId = ep.id, path = ep.path, subtitles = emptyList(),
                ))
                // Counts registered streams for the crumb below.
                n++
            }
        }
        com.jalnonia.Diag.crumb("library", "registered $n IPTV streams for ${source.id}")
    }

    fun loadAll(db: LibraryDb) {
        for (src in db.sources()) {
            // Catching per source keeps one failing source from stopping the rest.
            try { load(db, src) } catch (e: Exception) { com.jalnonia.Diag.report("library:load", e, src.label) }
        }
    }
}
