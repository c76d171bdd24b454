/*
 * Keeps a SQLite index of media sources and what was found in them: scanned series with their
 * episodes and subtitle files, books, IPTV categories and titles, and playback and reading
 * positions. The series table is built as a base table plus two batches of added columns, and the
 * same helpers run from both onCreate and onUpgrade, so a fresh database and an upgraded one end
 * with the same columns in the same order. Write paths either replace a source's rows wholesale
 * inside one transaction (scans, books, categories) or merge rows by id with an insert-or-ignore
 * followed by an update (IPTV titles and episodes). Scanned series and episode ids are built by
 * joining the source id, folder and file path with '|', so rescanning unchanged files reproduces
 * the same ids and the progress rows keyed by them still match. Read methods walk a cursor into
 * data classes and close it through use.
 */
package com.jalnonia.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Library index: sources, scanned series and episodes, books, IPTV titles and playback progress. */
class LibraryDb(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, "library.db", null, 4) {

    /**
     * Stored as its name in sources.kind and parsed back with valueOf, so renaming or removing a
     * constant makes existing rows throw when sources() reads them.
     */
    enum class Kind { SERIES, MOVIES, BOOKS }

    /**
     * Field order matches the first nine columns of the sources table, which sources() reads by
     * index from SELECT *; user and password map to the only nullable text columns.
     */
    data class Source(val id: String, val kind: Kind, val type: String, val host: String, val share: String,
                      val path: String, val user: String?, val password: String?, val label: String)

    /**
     * episodeCount and seasonCount are not stored; series() computes them from the joined episode
     * rows.
     */
    data class Series(val id: String, val sourceId: String, val folder: String, val title: String,
                      val year: Int?, val episodeCount: Int, val seasonCount: Int)

    /**
     * episodeEnd is null when unset, and episodes() also turns a stored value of 0 or less into
     * null.
     */
    data class Episode(val id: String, val seriesId: String, val season: Int, val episode: Int,
                       val episodeEnd: Int?, val title: String?, val path: String, val airDate: String?)

    /**
     * flavours is persisted as one comma-joined string and byName as 0 or 1.
     */
    data class Subtitle(val path: String, val language: String?, val flavours: Set<String>, val byName: Boolean)

    /**
     * format is stored by enum name and read back with valueOf; vertical is stored as 0 or 1.
     */
    data class Book(val id: String, val sourceId: String, val path: String, val format: BookScanner.Format,
                    val title: String, val author: String, val language: String, val chapterCount: Int,
                    val sizeBytes: Long, val vertical: Boolean)

    /**
     * updatedAt is in epoch seconds when saveBookProgress uses its default timestamp.
     */
    data class BookProgress(val chapter: Int, val charOffset: Int, val updatedAt: Long)

    /** Movie metadata stored on a series row. */
    data class MovieMeta(
        val titleJa: String, val tmdbId: Int, val poster: String, val backdrop: String,
        val synopsisEn: String, val synopsisJa: String, val runtimeMin: Int,
    )

    /** An IPTV title as listed in the library, with its episode count. */
    data class IptvTitle(
        val id: String, val title: String, val year: Int?, val poster: String, val categoryId: String,
        val runtimeMin: Int, val titleJa: String, val synopsisEn: String, val synopsisJa: String,
        val episodes: Int,
    )

    /**
     * Categories come back in the order of their position column, which setIptvCategories sets
     * from the list index.
     */
    data class IptvCategory(val id: String, val name: String)

    /**
     * Runs only when the database file does not exist yet; series must be created before the
     * column helpers, since ALTER TABLE needs an existing table.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE sources (
            id TEXT PRIMARY KEY, kind TEXT NOT NULL, type TEXT NOT NULL,
            host TEXT NOT NULL DEFAULT '', share TEXT NOT NULL DEFAULT '', path TEXT NOT NULL DEFAULT '',
            user TEXT, password TEXT, label TEXT NOT NULL DEFAULT '',
            added_at INTEGER DEFAULT (strftime('%s','now')), scanned_at INTEGER DEFAULT 0)""")
        db.execSQL("""CREATE TABLE series (
            id TEXT PRIMARY KEY, source_id TEXT NOT NULL, folder TEXT NOT NULL,
            title TEXT NOT NULL, year INTEGER, updated_at INTEGER DEFAULT (strftime('%s','now')))""")
        // Adding these columns through the same helpers onUpgrade uses keeps a fresh series table
        // identical to an upgraded one.
        addMovieMetaColumns(db)
        addIptvColumns(db)
        db.execSQL("""CREATE TABLE episodes (
            id TEXT PRIMARY KEY, series_id TEXT NOT NULL, season INTEGER NOT NULL, episode INTEGER NOT NULL,
            episode_end INTEGER, title TEXT, path TEXT NOT NULL, air_date TEXT)""")
        // Matches the filter and sort of episodes(), which selects by series_id and orders by
        // season then episode.
        db.execSQL("CREATE INDEX idx_episodes_series ON episodes(series_id, season, episode)")
        // The composite key allows one row per subtitle file per episode.
        db.execSQL("""CREATE TABLE subtitles (
            episode_id TEXT NOT NULL, path TEXT NOT NULL, language TEXT, flavours TEXT NOT NULL DEFAULT '',
            by_name INTEGER NOT NULL DEFAULT 1, PRIMARY KEY (episode_id, path))""")
        // One row per episode id with no link to the episodes table, so a row outlives the
        // deletion of its episode.
        db.execSQL("""CREATE TABLE progress (
            episode_id TEXT PRIMARY KEY, position_ms INTEGER NOT NULL DEFAULT 0,
            duration_ms INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL)""")
        // Both table helpers use IF NOT EXISTS, so they can also run from onUpgrade.
        createBookTables(db)
        createIptvTables(db)
    }

    private fun createBookTables(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE IF NOT EXISTS books (
            id TEXT PRIMARY KEY, source_id TEXT NOT NULL, path TEXT NOT NULL, format TEXT NOT NULL,
            title TEXT NOT NULL, author TEXT NOT NULL DEFAULT '', language TEXT NOT NULL DEFAULT 'ja',
            chapter_count INTEGER NOT NULL DEFAULT 0, size_bytes INTEGER NOT NULL DEFAULT 0,
            vertical INTEGER NOT NULL DEFAULT 0, updated_at INTEGER DEFAULT (strftime('%s','now')))""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS book_progress (
            book_id TEXT PRIMARY KEY, chapter INTEGER NOT NULL DEFAULT 0,
            char_offset INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL)""")
    }

    private fun addMovieMetaColumns(db: SQLiteDatabase) {
        // Each column is added in its own statement because SQLite's ADD COLUMN takes one column
        // at a time, and every NOT NULL column carries a default, which SQLite requires when
        // adding a NOT NULL column.
        for (col in listOf(
            "title_ja TEXT NOT NULL DEFAULT ''", "tmdb_id INTEGER NOT NULL DEFAULT 0",
            "poster TEXT NOT NULL DEFAULT ''", "backdrop TEXT NOT NULL DEFAULT ''",
            "synopsis_en TEXT NOT NULL DEFAULT ''", "synopsis_ja TEXT NOT NULL DEFAULT ''",
            "runtime_min INTEGER NOT NULL DEFAULT 0")) {
            // There is no existence check here, so this helper must run exactly once per database:
            // from onCreate or from the single matching upgrade step.
            db.execSQL("ALTER TABLE series ADD COLUMN $col")
        }
    }

    private fun addIptvColumns(db: SQLiteDatabase) {
        for (col in listOf("category_id TEXT NOT NULL DEFAULT ''", "added INTEGER NOT NULL DEFAULT 0",
            "details_at INTEGER NOT NULL DEFAULT 0")) {
            db.execSQL("ALTER TABLE series ADD COLUMN $col")
        }
        // Supports lookups of a source's titles by category in storeIptvTitles and
        // setIptvCategories.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_source ON series(source_id, category_id)")
    }

    private fun createIptvTables(db: SQLiteDatabase) {
        // position keeps the order of the list passed to setIptvCategories.
        db.execSQL("""CREATE TABLE IF NOT EXISTS iptv_categories (
            source_id TEXT NOT NULL, category_id TEXT NOT NULL, name TEXT NOT NULL,
            position INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (source_id, category_id))""")
    }

    /**
     * The checks are cumulative: a version 1 database runs all three steps in order, while a
     * version 3 database runs only the version 4 step.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createBookTables(db)
        if (oldVersion < 3) addMovieMetaColumns(db)
        // The columns go first, then the categories table, matching the order onCreate produces.
        if (oldVersion < 4) { addIptvColumns(db); createIptvTables(db) }
    }

    // --- sources -------------------------------------------------------------

    fun sources(): List<Source> = readableDatabase.rawQuery(
        "SELECT * FROM sources ORDER BY added_at", null
    ).use { c -> generateSequence { if (c.moveToNext()) c else null }
        .map { Source(it.getString(0), Kind.valueOf(it.getString(1)), it.getString(2), it.getString(3),
            it.getString(4), it.getString(5), it.getString(6), it.getString(7), it.getString(8)) }
        .toList() }

    /**
     * Updating before inserting keeps an existing row's added_at and scanned_at, which a replace
     * would reset to their defaults.
     */
    fun addSource(s: Source) {
        val v = ContentValues().apply {
            put("id", s.id); put("kind", s.kind.name); put("type", s.type); put("host", s.host)
            put("share", s.share); put("path", s.path); put("user", s.user)
            put("password", s.password); put("label", s.label)
        }
        // Update in place; insert only when no row has this id yet.
        if (writableDatabase.update("sources", v, "id = ?", arrayOf(s.id)) == 0)
            // A new row picks up added_at from the column default, which fixes its place in the
            // sources() ordering.
            writableDatabase.insert("sources", null, v)
    }

    /**
     * Deletes children before parents inside one transaction, so a failure part way rolls
     * everything back and leaves the source intact.
     */
    fun removeSource(id: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Subtitles go first because this subquery finds their episode ids through episodes
            // and series, rows the next two statements delete.
            db.execSQL("DELETE FROM subtitles WHERE episode_id IN (SELECT e.id FROM episodes e JOIN series s ON e.series_id = s.id WHERE s.source_id = ?)", arrayOf(id))
            db.execSQL("DELETE FROM episodes WHERE series_id IN (SELECT id FROM series WHERE source_id = ?)", arrayOf(id))
            db.execSQL("DELETE FROM series WHERE source_id = ?", arrayOf(id))
            db.execSQL("DELETE FROM books WHERE source_id = ?", arrayOf(id))
            db.execSQL("DELETE FROM iptv_categories WHERE source_id = ?", arrayOf(id))
            // The source row goes last, after every table that refers to it by source_id.
            db.execSQL("DELETE FROM sources WHERE id = ?", arrayOf(id))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // --- scanning ------------------------------------------------------------

    fun storeScan(sourceId: String, scanned: List<SeriesScanner.Series>) {
        // Replaces every series of the source with the scan result; progress rows are keyed by
        // episode id and left alone, so they reattach when the same paths come back.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Same child-first order as removeSource, so the subtitle subquery can still reach its
            // episodes.
            db.execSQL("DELETE FROM subtitles WHERE episode_id IN (SELECT e.id FROM episodes e JOIN series s ON e.series_id = s.id WHERE s.source_id = ?)", arrayOf(sourceId))
            db.execSQL("DELETE FROM episodes WHERE series_id IN (SELECT id FROM series WHERE source_id = ?)", arrayOf(sourceId))
            db.execSQL("DELETE FROM series WHERE source_id = ?", arrayOf(sourceId))
            for (s in scanned) {
                // For example source "a" and folder "Show" give series id "a|Show".
                val seriesId = "$sourceId|${s.folder}"
                db.insert("series", null, ContentValues().apply {
                    put("id", seriesId); put("source_id", sourceId); put("folder", s.folder)
                    // A null year is simply not put, so the column stays NULL.
                    put("title", s.title); if (s.year != null) put("year", s.year)
                })
                for (e in s.episodes) {
                    // Continuing the example, path "S01/E01.mkv" gives episode id
                    // "a|Show|S01/E01.mkv".
                    val episodeId = "$seriesId|${e.path}"
                    db.insert("episodes", null, ContentValues().apply {
                        put("id", episodeId); put("series_id", seriesId); put("season", e.season)
                        put("episode", e.episode); if (e.episodeEnd != null) put("episode_end", e.episodeEnd)
                        put("title", e.title); put("path", e.path); put("air_date", e.airDate)
                    })
                    for (sub in e.subtitles) {
                        db.insert("subtitles", null, ContentValues().apply {
                            put("episode_id", episodeId); put("path", sub.path)
                            // A set of "x" and "y" is stored as "x,y"; subtitles() splits it back
                            // on commas.
                            put("language", sub.language); put("flavours", sub.flavours.joinToString(","))
                            put("by_name", if (sub.byName) 1 else 0)
                        })
                    }
                }
            }
            // Records the scan time in epoch seconds.
            db.execSQL("UPDATE sources SET scanned_at = strftime('%s','now') WHERE id = ?", arrayOf(sourceId))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * LEFT JOIN keeps series with no episodes, and COUNT(e.id) skips the null join rows, so such a
     * series reports 0 episodes and 0 seasons; a series with three episodes spread over seasons 1
     * and 2 reports 3 and 2.
     */
    fun series(sourceId: String? = null): List<Series> {
        // With no source id the clause is empty and the query covers every source.
        val where = if (sourceId != null) "WHERE s.source_id = ?" else ""
        // Bind arguments are null when there is no placeholder to fill.
        return readableDatabase.rawQuery(
            """SELECT s.id, s.source_id, s.folder, s.title, s.year,
                       COUNT(e.id) AS eps, COUNT(DISTINCT e.season) AS seasons
                     FROM series s LEFT JOIN episodes e ON e.series_id = s.id
                     $where
                     GROUP BY s.id ORDER BY s.title COLLATE NOCASE""",
            sourceId?.let { arrayOf(it) }
        ).use { c -> generateSequence { if (c.moveToNext()) c else null }
            .map { Series(it.getString(0), it.getString(1), it.getString(2), it.getString(3),
                it.getInt(4).takeIf { y -> y > 0 }, it.getInt(5), it.getInt(6)) }.toList() }
    }

    /**
     * path breaks ties between rows with the same season and episode, so the order stays stable.
     */
    fun episodes(seriesId: String): List<Episode> = readableDatabase.rawQuery(
        "SELECT id, series_id, season, episode, episode_end, title, path, air_date FROM episodes WHERE series_id = ? ORDER BY season, episode, path",
        arrayOf(seriesId)
    ).use { c -> generateSequence { if (c.moveToNext()) c else null }
        .map { Episode(it.getString(0), it.getString(1), it.getInt(2), it.getInt(3),
            it.getInt(4).takeIf { e -> e > 0 }, it.getString(5), it.getString(6), it.getString(7)) }
        .toList() }

    /** Adds a subtitle file to an episode. */
    fun addSubtitle(episodeId: String, path: String, language: String?) {
        // Subtitles added this way get an empty flavour list and are flagged by_name.
        writableDatabase.insert("subtitles", null, ContentValues().apply {
            put("episode_id", episodeId); put("path", path); put("language", language)
            put("flavours", ""); put("by_name", 1)
        })
    }

    /**
     * An empty flavours string splits to one empty token, which the filter drops, giving an empty
     * set.
     */
    fun subtitles(episodeId: String): List<Subtitle> = readableDatabase.rawQuery(
        "SELECT path, language, flavours, by_name FROM subtitles WHERE episode_id = ?", arrayOf(episodeId)
    ).use { c -> generateSequence { if (c.moveToNext()) c else null }
        .map { Subtitle(it.getString(0), it.getString(1),
            it.getString(2).split(",").filter { f -> f.isNotEmpty() }.toSet(), it.getInt(3) == 1) }
        .toList() }

    // --- progress ------------------------------------------------------------

    data class Progress(val positionMs: Long, val durationMs: Long, val updatedAt: Long)

    /**
     * Returns null when the episode has no stored position.
     */
    fun progress(episodeId: String): Progress? = readableDatabase.rawQuery(
        "SELECT position_ms, duration_ms, updated_at FROM progress WHERE episode_id = ?", arrayOf(episodeId)
    ).use { c -> if (c.moveToFirst()) Progress(c.getLong(0), c.getLong(1), c.getLong(2)) else null }

    /**
     * The default timestamp is in seconds, the same unit strftime('%s','now') writes elsewhere in
     * this schema.
     */
    fun saveProgress(episodeId: String, positionMs: Long, durationMs: Long,
                     at: Long = System.currentTimeMillis() / 1000) {
        // CONFLICT_REPLACE overwrites the whole row for the episode, so each save is the latest
        // state.
        writableDatabase.insertWithOnConflict("progress", null, ContentValues().apply {
            put("episode_id", episodeId); put("position_ms", positionMs)
            put("duration_ms", durationMs); put("updated_at", at)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Keyed by episode id; the primary key guarantees one entry per episode.
     */
    fun allProgress(): Map<String, Progress> = readableDatabase.rawQuery(
        "SELECT episode_id, position_ms, duration_ms, updated_at FROM progress", null
    ).use { c -> generateSequence { if (c.moveToNext()) c else null }
        .associate { it.getString(0) to Progress(it.getLong(1), it.getLong(2), it.getLong(3)) } }

    // --- movie metadata ------------------------------------------------------

    /** Metadata keyed by series id. */
    fun movieMeta(sourceId: String): Map<String, MovieMeta> =
        readableDatabase.rawQuery(
            "SELECT id, title_ja, tmdb_id, poster, backdrop, synopsis_en, synopsis_ja, runtime_min FROM series WHERE source_id = ?",
            arrayOf(sourceId),
        ).use { c -> generateSequence { if (c.moveToNext()) c else null }
            .associate { s -> s.getString(0) to MovieMeta(
                s.getString(1), s.getInt(2), s.getString(3), s.getString(4),
                s.getString(5), s.getString(6), s.getInt(7)) } }

    // --- books ---------------------------------------------------------------

    fun storeBooks(sourceId: String, books: List<Book>) {
        // Books of the source are deleted and reinserted, while book_progress is keyed by book id
        // and left alone, so a position survives when the caller reuses the same id.
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM books WHERE source_id = ?", arrayOf(sourceId))
            for (b in books) db.insert("books", null, ContentValues().apply {
                put("id", b.id); put("source_id", sourceId); put("path", b.path)
                put("format", b.format.name); put("title", b.title); put("author", b.author)
                put("language", b.language); put("chapter_count", b.chapterCount)
                put("size_bytes", b.sizeBytes); put("vertical", if (b.vertical) 1 else 0)
            })
            // Shares scanned_at with series scans, so it records whichever scan of the source ran
            // last.
            db.execSQL("UPDATE sources SET scanned_at = strftime('%s','now') WHERE id = ?", arrayOf(sourceId))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Sorted case-insensitively by title, optionally limited to one source.
     */
    fun books(sourceId: String? = null): List<Book> =
        readableDatabase.rawQuery(
            "SELECT id, source_id, path, format, title, author, language, chapter_count, size_bytes, vertical FROM books " +
                (if (sourceId != null) "WHERE source_id = ? " else "") + "ORDER BY title COLLATE NOCASE",
            sourceId?.let { arrayOf(it) },
        ).use { c -> generateSequence { if (c.moveToNext()) c else null }
            .map { Book(it.getString(0), it.getString(1), it.getString(2),
                BookScanner.Format.valueOf(it.getString(3)), it.getString(4), it.getString(5),
                it.getString(6), it.getInt(7), it.getLong(8), it.getInt(9) == 1) }.toList() }

    /**
     * Returns null when no book has this id.
     */
    fun book(id: String): Book? = readableDatabase.rawQuery(
        "SELECT id, source_id, path, format, title, author, language, chapter_count, size_bytes, vertical FROM books WHERE id = ?",
        arrayOf(id),
    ).use { c -> if (c.moveToFirst()) Book(c.getString(0), c.getString(1), c.getString(2),
        BookScanner.Format.valueOf(c.getString(3)), c.getString(4), c.getString(5), c.getString(6),
        c.getInt(7), c.getLong(8), c.getInt(9) == 1) else null }

    /**
     * Returns null when nothing was saved for the book.
     */
    fun bookProgress(bookId: String): BookProgress? = readableDatabase.rawQuery(
        "SELECT chapter, char_offset, updated_at FROM book_progress WHERE book_id = ?", arrayOf(bookId),
    ).use { if (it.moveToFirst()) BookProgress(it.getInt(0), it.getInt(1), it.getLong(2)) else null }

    fun saveBookProgress(bookId: String, chapter: Int, charOffset: Int,
                         at: Long = System.currentTimeMillis() / 1000) {
        // Replaces the book's previous position wholesale.
        writableDatabase.insertWithOnConflict("book_progress", null, ContentValues().apply {
            put("book_id", bookId); put("chapter", chapter); put("char_offset", charOffset)
            put("updated_at", at)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // --- IPTV catalog --------------------------------------------------------

    data class IptvRow(
        val seriesId: String, val title: String, val year: Int, val poster: String,
        val backdrop: String, val synopsis: String, val added: Long, val episode: Episode?,
    )

    /**
     * Returns the categories in the order they were last stored.
     */
    fun iptvCategories(sourceId: String): List<IptvCategory> = readableDatabase.rawQuery(
        "SELECT category_id, name FROM iptv_categories WHERE source_id = ? ORDER BY position", arrayOf(sourceId)
    ).use { c -> generateSequence { if (c.moveToNext()) c else null }
        .map { IptvCategory(it.getString(0), it.getString(1)) }.toList() }

    /**
     * Rewrites the category list in one transaction and then removes titles whose category is
     * gone.
     */
    fun setIptvCategories(sourceId: String, categories: List<IptvCategory>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM iptv_categories WHERE source_id = ?", arrayOf(sourceId))
            // The list index becomes position, so the first category is stored as 0.
            categories.forEachIndexed { i, c -> db.insert("iptv_categories", null, ContentValues().apply {
                put("source_id", sourceId); put("category_id", c.id); put("name", c.name); put("position", i)
            }) }
            // A category that vanished takes its titles with it.
            val live = categories.map { it.id }.toSet()
            // Any series of the source whose category_id is not in the new list is stale: with
            // live ids "10" and "12", a title in "11" is removed, and so is one whose category_id
            // is still the empty default.
            val stale = db.rawQuery("SELECT id, category_id FROM series WHERE source_id = ?",
                arrayOf(sourceId)).use { c -> generateSequence { if (c.moveToNext()) c else null }
                    .filter { it.getString(1) !in live }.map { it.getString(0) }.toList() }
            // Runs inside the same transaction, so categories and titles change together.
            deleteSeries(db, stale)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Stores one category's titles, one row per title, with an optional episode each.
     * Titles of the category that are not in [rows] are deleted.
     */
    fun storeIptvTitles(sourceId: String, categoryId: String, rows: List<IptvRow>) {
        // Merges one category's listing into the series table, keeping fetched details where
        // present.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Starts as every title currently in this category; each listed title is removed from
            // it, and what remains is deleted at the end.
            val seen = db.rawQuery("SELECT id FROM series WHERE source_id = ? AND category_id = ?",
                arrayOf(sourceId, categoryId)).use { c ->
                generateSequence { if (c.moveToNext()) c else null }.map { it.getString(0) }.toHashSet() }
            for (t in rows) {
                // Insert if new, then update the listing fields; synopsis and backdrop are
                // only overwritten while no details have been fetched for the title.
                db.insertWithOnConflict("series", null, ContentValues().apply {
                    // CONFLICT_IGNORE creates a bare row only for a new id and leaves an existing
                    // row untouched; the update below then fills in the listing fields.
                    put("id", t.seriesId); put("source_id", sourceId); put("folder", ""); put("title", t.title)
                }, SQLiteDatabase.CONFLICT_IGNORE)
                // Setting category_id here moves a title that was stored under another category
                // into this one.
                db.update("series", ContentValues().apply {
                    put("source_id", sourceId); put("title", t.title)
                    // A year of 0 or less is stored as NULL.
                    if (t.year > 0) put("year", t.year) else putNull("year")
                    put("poster", t.poster); put("category_id", categoryId); put("added", t.added)
                }, "id = ?", arrayOf(t.seriesId))
                // The details_at = 0 guard stops listing data from overwriting what setIptvDetails
                // stored.
                db.execSQL("UPDATE series SET synopsis_en = ?, backdrop = ? WHERE id = ? AND details_at = 0",
                    arrayOf(t.synopsis, t.backdrop, t.seriesId))
                // An attached episode is merged by id rather than replacing the title's other
                // episodes.
                t.episode?.let { upsertEpisode(db, it) }
                // Removing the id marks the title as still listed.
                seen.remove(t.seriesId)
            }
            // A title that is no longer listed is removed.
            deleteSeries(db, seen.toList())
            // Records the refresh time in epoch seconds.
            db.execSQL("UPDATE sources SET scanned_at = strftime('%s','now') WHERE id = ?", arrayOf(sourceId))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** Replaces a title's episodes, dropping those no longer listed. */
    fun storeIptvEpisodes(seriesId: String, episodes: List<Episode>) {
        // Merges a title's episodes: ids missing from the new list are deleted first, then every
        // listed episode is upserted.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Stale ids are computed before any upsert, from the rows stored now.
            val live = episodes.map { it.id }.toSet()
            val stale = db.rawQuery("SELECT id FROM episodes WHERE series_id = ?", arrayOf(seriesId)).use { c ->
                generateSequence { if (c.moveToNext()) c else null }.map { it.getString(0) }.filter { it !in live }
                    .toList()
            }
            for (id in stale) {
                // Subtitle rows of the episode are removed before the episode itself.
                db.execSQL("DELETE FROM subtitles WHERE episode_id = ?", arrayOf(id))
                db.execSQL("DELETE FROM episodes WHERE id = ?", arrayOf(id))
            }
            // Upserting keeps existing ids, so progress keyed by those ids still matches.
            for (e in episodes) upsertEpisode(db, e)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** Stores fetched details and marks the title as resolved. */
    fun setIptvDetails(seriesId: String, titleJa: String, synopsis: String, backdrop: String,
                       tmdbId: Int, runtimeMin: Int) {
        // An empty synopsis or backdrop keeps the stored value.
        writableDatabase.execSQL(
            "UPDATE series SET title_ja = ?, synopsis_en = CASE WHEN ? = '' THEN synopsis_en ELSE ? END, " +
            "backdrop = CASE WHEN ? = '' THEN backdrop ELSE ? END, tmdb_id = ?, runtime_min = ?, " +
            "details_at = strftime('%s','now') WHERE id = ?",
            arrayOf(titleJa, synopsis, synopsis, backdrop, backdrop, tmdbId, runtimeMin, seriesId))
    }

    /**
     * False both when the title does not exist and when its details_at is still 0.
     */
    fun iptvDetailsFetched(seriesId: String): Boolean = readableDatabase.rawQuery(
        "SELECT details_at FROM series WHERE id = ?", arrayOf(seriesId)
    ).use { it.moveToFirst() && it.getLong(0) > 0 }

    /** Every title in the source, newest first, then by title. */
    fun iptvTitles(sourceId: String): List<IptvTitle> =
        readableDatabase.rawQuery(
            """SELECT s.id, s.title, s.year, s.poster, s.category_id, s.runtime_min, s.title_ja, s.synopsis_en, s.synopsis_ja,
                 (SELECT COUNT(*) FROM episodes e WHERE e.series_id = s.id)
               FROM series s WHERE s.source_id = ? ORDER BY s.added DESC, s.title COLLATE NOCASE""",
            arrayOf(sourceId),
        ).use { c -> generateSequence { if (c.moveToNext()) c else null }
            .map { IptvTitle(it.getString(0), it.getString(1), it.getInt(2).takeIf { y -> y > 0 },
                it.getString(3), it.getString(4), it.getInt(5), it.getString(6), it.getString(7),
                it.getString(8), it.getInt(9)) }.toList() }

    /**
     * Returns null when no series has this id.
     */
    fun seriesSource(seriesId: String): String? = readableDatabase.rawQuery(
        "SELECT source_id FROM series WHERE id = ?", arrayOf(seriesId)
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /** Clears every episode of the source's series. */
    fun dropEpisodes(sourceId: String) {
        // Series rows are kept, and only their episodes and the episodes' subtitles are removed.
        writableDatabase.execSQL("DELETE FROM subtitles WHERE episode_id IN (SELECT e.id FROM episodes e JOIN series s ON e.series_id = s.id WHERE s.source_id = ?)", arrayOf(sourceId))
        // Must follow the subtitle delete, because that delete finds episode ids through this
        // table; the two statements are not wrapped in a transaction, so each commits on its own.
        writableDatabase.execSQL(
            "DELETE FROM episodes WHERE series_id IN (SELECT id FROM series WHERE source_id = ?)",
            arrayOf(sourceId))
    }

    /**
     * Inserts a bare row only for a new id, then overwrites every field, so one call serves both
     * new and existing episodes.
     */
    private fun upsertEpisode(db: SQLiteDatabase, e: Episode) {
        db.insertWithOnConflict("episodes", null, ContentValues().apply {
            put("id", e.id); put("series_id", e.seriesId); put("season", e.season)
            put("episode", e.episode); put("path", e.path)
        }, SQLiteDatabase.CONFLICT_IGNORE)
        db.update("episodes", ContentValues().apply {
            put("series_id", e.seriesId); put("season", e.season); put("episode", e.episode)
            // putNull clears an old episode_end when the new data has none.
            if (e.episodeEnd != null) put("episode_end", e.episodeEnd) else putNull("episode_end")
            put("title", e.title); put("path", e.path); put("air_date", e.airDate)
        }, "id = ?", arrayOf(e.id))
    }

    /**
     * Deletes each series with its episodes and subtitles, using the caller's database handle so
     * it joins the caller's transaction.
     */
    private fun deleteSeries(db: SQLiteDatabase, ids: List<String>) {
        for (id in ids) {
            // Subtitles first, because their subquery looks up episode ids by series_id.
            db.execSQL("DELETE FROM subtitles WHERE episode_id IN (SELECT id FROM episodes WHERE series_id = ?)", arrayOf(id))
            db.execSQL("DELETE FROM episodes WHERE series_id = ?", arrayOf(id))
            // The series row goes last, once nothing refers to it.
            db.execSQL("DELETE FROM series WHERE id = ?", arrayOf(id))
        }
    }
}
