/*
 * Keeps the local media library: `init` wires file directories and the database, then on a
 * background thread installs built-in books, loads scanner state, builds feeds and merges shared
 * progress for every source. `refreshItems` turns each non-IPTV source into a `Feed` of
 * `OrosApi.LibraryItem` whose ids carry the "local:" prefix, and publishes them by swapping two
 * volatile lists. Episode progress is saved to the database first, then written as a per-device
 * JSON file on the source's SMB share. `mergeSharedProgress` reads every device's file and keeps
 * whichever entry has the newer `updatedAt`. Adding or scanning sources runs on new threads and
 * rebuilds the items after each scan.
 */
package com.jalnonia.local

import android.content.Context
import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.OrosApi
import com.jalnonia.SettingsSync
import com.jalnonia.book.BookSource
import java.io.File
import kotlin.concurrent.thread

/**
 * Android の local library の状態とハンドラを束ねる。 項目は OrosApi の形で返す。
 */
object Library {

    const val TYPE_BOOK = "book"

    private const val PREFIX = "local:"

    /**
     * Set only by `init`; any call that reaches `db` before `init` throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var db: LibraryDb

    /**
     * Keeps this default until `init` replaces it; `publishProgress` uses it to name this device's
     * progress file.
     */
    private var deviceId = "device"

    fun db(): LibraryDb = db

    /**
     * The directories and the database are set before the loader thread starts, so callers may use
     * them as soon as `init` returns. A failure on the thread is only reported, and the lists then
     * keep whatever was last published.
     */
    fun init(ctx: Context) {
        LibraryFs.context = ctx.applicationContext
        db = LibraryDb(ctx)
        LocalMedia.subsDir = File(ctx.filesDir, "subs")
        BookFiles.dir = File(ctx.filesDir, "books")
        IptvCovers.dir = File(ctx.filesDir, "iptv-covers")
        deviceId = SettingsSync.deviceId(ctx)
        thread(name = "library-load") {
            try {
                DeviceBooks.installBuiltIn(ctx.applicationContext, db)
                LibraryScanner.loadAll(db)
                refreshItems()
                // Runs after `refreshItems` because merging changes only progress rows, not the
                // item lists. `mergeSharedProgress` catches its own errors, so one failing share
                // does not stop the loop.
                db.sources().forEach { mergeSharedProgress(it) }
            } catch (e: Exception) {
                Diag.report("library:init", e)
            }
        }
    }

    /**
     * For example, "local:abc" is local and "abc" is not.
     */
    fun isLocal(itemId: String) = itemId.startsWith(PREFIX)

    fun isBook(item: OrosApi.LibraryItem) = item.type == TYPE_BOOK

    /**
     * Example: "local:b1" looks up book "b1".
     */
    fun book(itemId: String): LibraryDb.Book? = db.book(seriesId(itemId))

    fun openBook(book: LibraryDb.Book): BookSource =
        BookFiles.open(BookFiles.localFile(book.id, book.format), book.format)

    fun bookProgress(book: LibraryDb.Book): LibraryDb.BookProgress? = db.bookProgress(book.id)

    fun saveBookProgress(book: LibraryDb.Book, chapter: Int, charOffset: Int) =
        db.saveBookProgress(book.id, chapter, charOffset)

    /**
     * `removePrefix` leaves an id without the prefix unchanged, so both "local:x" and "x" resolve
     * to "x".
     */
    private fun seriesId(itemId: String) = itemId.removePrefix(PREFIX)

    fun itemId(seriesId: String) = PREFIX + seriesId

    // source ごとの表示単位。
    class Feed(val id: String, val source: LibraryDb.Source, val kind: LibraryDb.Kind, val origin: String, val items: List<OrosApi.LibraryItem>)

    /**
     * Both lists are rebuilt whole and swapped by reference, so a reader on another thread gets a
     * complete list rather than one being filled.
     */
    @Volatile private var items: List<OrosApi.LibraryItem> = emptyList()
    @Volatile private var feeds: List<Feed> = emptyList()
    fun items(): List<OrosApi.LibraryItem> = items
    fun feeds(): List<Feed> = feeds

    fun refreshItems() {
        val f = ArrayList<Feed>()
        for (src in db.sources()) {
            // IPTV の source はここでは feed を作らない。
            if (Iptv.isIptvSource(src)) continue
            // Example: a folder source labelled "Home" gives "Home · " plus the localized
            // on_this_device text; an SMB source with host "nas" and share "media" gives "Home ·
            // nas/media".
            val origin = when {
                DeviceBooks.isDevice(src) -> src.label
                src.type == LibraryFs.FOLDER_TYPE -> src.label + " · " + Lang.s("on_this_device")
                else -> src.label + " · " + src.host + "/" + src.share
            }
            // Books become book items counted in chapters, movies become single-episode,
            // single-season "MOVIE" items, and every other kind becomes a series item.
            val items: List<OrosApi.LibraryItem> = when (src.kind) {
                LibraryDb.Kind.BOOKS -> db.books(src.id).map {
                    OrosApi.LibraryItem(PREFIX + it.id, TYPE_BOOK,
                        it.title, it.title, "", it.chapterCount, 0, 0)
                }
                LibraryDb.Kind.MOVIES -> db.movieMeta(src.id).let { meta ->
                    db.series(src.id).map {
                        // `meta` has no entry for a movie without metadata. The display title then
                        // falls back to the plain title, and it does the same when `titleJa` is
                        // empty.
                        val m = meta[it.id]
                        OrosApi.LibraryItem(PREFIX + it.id, "MOVIE",
                          it.title, m?.titleJa?.ifEmpty { it.title } ?: it.title, "",
                          episodeCount = 1, seasonCount = 1,
                          runtimeMin = m?.runtimeMin ?: 0,
                          posterPath = m?.poster ?: "",
                          locales = buildLocales(it.title, m))
                    }
                }
                else -> db.series(src.id).map {
                    OrosApi.LibraryItem(PREFIX + it.id, "series",
                        it.title, it.title, "",
                        it.episodeCount, it.seasonCount, 0)
                }
            }
            f.add(Feed(id = "src-${src.id}", source = src, kind = src.kind, origin = origin, items = items))
        }
        // `items` is derived from the feeds just built, so both reflect the same pass over the
        // sources.
        feeds = f
        items = f.flatMap { it.items }
    }

    private fun iptvFeeds(src: LibraryDb.Source): List<Feed> {
        val cats = db.iptvCategories(src.id)
        val byCat = db.iptvTitles(src.id).groupBy { it.categoryId }
        return cats.mapNotNull { cat ->
            val list = byCat[cat.id] ?: return@mapNotNull null
            // For movies, each title is one episode in one season; series use the title's episode
            // count and report 0 seasons.
            val isMovies = src.kind == LibraryDb.Kind.MOVIES
            Feed(id = "src-${src.id}|${cat.id}", source = src, kind = src.kind,
                origin = "IPTV · ${cat.name}",
                items = list.map { t ->
                    OrosApi.LibraryItem(PREFIX + t.id,
                        if (isMovies) "MOVIE" else "series",
                        t.title,
                        t.titleJa.ifEmpty { t.title }, "",
                        episodeCount = if (isMovies) 1 else t.episodes, seasonCount = if (isMovies) 1 else 0,
                        runtimeMin = t.runtimeMin, posterPath = t.poster,
                        locales = buildLocales(t.title, LibraryDb.MovieMeta(t.titleJa, 0, t.poster, "",
                            t.synopsisEn, t.synopsisJa, t.runtimeMin))) }) }
    }

    /** IPTV 番組の episode 一覧を cache へ持ってくる。 */
    fun ensureIptvEpisodes(itemId: String): Boolean =
        Iptv.ensureEpisodes(db, seriesId(itemId))

    /** IPTV 番組の詳細を cache へ持ってくる。 */
    fun ensureIptvDetails(itemId: String) =
        Iptv.ensureDetails(db, seriesId(itemId))

    fun movieMeta(itemId: String): LibraryDb.MovieMeta? {
        val id = seriesId(itemId)
        // Returns null when the series has no recorded source. Otherwise it picks this series'
        // entry from that source's metadata map, which is keyed by series id.
        val srcId = db.seriesSource(id) ?: return null
        return db.movieMeta(srcId)[id]
    }

    /**
     * The check applies after the prefix is stripped, so "local:iptv-42" counts as IPTV.
     */
    fun isIptv(itemId: String) = seriesId(itemId).startsWith("iptv-")

    /**
     * "en" is present whenever metadata exists. "ja" is added only if a Japanese title or synopsis
     * exists, and each missing part falls back to English; e.g. an empty `titleJa` with a Japanese
     * synopsis gives the English title with the Japanese synopsis.
     */
    private fun buildLocales(titleEn: String, m: LibraryDb.MovieMeta?): Map<String, OrosApi.Locale> {
        if (m == null) return emptyMap()
        val out = HashMap<String, OrosApi.Locale>(2)
        out["en"] = OrosApi.Locale(titleEn, m.synopsisEn)
        if (m.titleJa.isNotEmpty() || m.synopsisJa.isNotEmpty()) {
            out["ja"] = OrosApi.Locale(m.titleJa.ifEmpty { titleEn },
                                       m.synopsisJa.ifEmpty { m.synopsisEn })
        }
        return out
    }

    /**
     * Example: episodes in seasons 2, 1, 2 give [1, 2]; a series with no episodes gives an empty
     * list.
     */
    fun seasons(itemId: String): List<Int> =
        db.episodes(seriesId(itemId)).map { it.season }.distinct().sorted()

    fun season(itemId: String, season: Int): OrosApi.SeasonData {
        // A season number with no episodes yields count 0 and an empty list.
        val eps = db.episodes(seriesId(itemId)).filter { it.season == season }.map { toEpisode(it) }
        return OrosApi.SeasonData(season = season, count = eps.size, episodes = eps)
    }

    private fun toEpisode(e: LibraryDb.Episode): OrosApi.Episode {
        // Episodes are exposed by this hash, which `saveProgress` later turns back into the
        // episode through `LocalMedia.get`.
        val hash = LocalMedia.hashFor(e.id)
        val p = db.progress(e.id)
        val subs = LocalMedia.subtitleLanguages(hash).map {
            OrosApi.SubTrack(it, it.uppercase(), "")
        }
        return OrosApi.Episode(
            hash,
            e.season,
            e.episode,
            e.path.substringAfterLast('/'),
            0.0,
            p?.positionMs ?: 0L,
            p?.durationMs ?: 0L,
            p?.updatedAt ?: 0L,
            0.0,
            0.0,
            e.title
                ?: if (e.episodeEnd != null) "Episodes ${e.episode}–${e.episodeEnd}" else "",
            "",
            "",
            "",
            null,
            subs,
        )
    }

    /** 再生位置を保存し、ソースパスに JSON 端末記録書き込み、それが同一 NAS を watch
     * する他端末に merge される。 SMB write が失敗しても local 進行には影響しない。 */
    fun saveProgress(hash: String, positionMs: Long, durationMs: Long) {
        // An unknown hash returns without saving anything.
        val m = LocalMedia.get(hash) ?: return
        // Stored in seconds, the same unit that `mergeSharedProgress` compares as `updatedAt`.
        val now = System.currentTimeMillis() / 1000
        db.saveProgress(m.episodeId, positionMs, durationMs, now)
        try { publishProgress(m.source) } catch (e: Exception) {
            Diag.report("library:progress:publish", e, m.source.label)
        }
    }

    private fun publishProgress(source: LibraryDb.Source) {
        // A source with no SMB client gets no shared file.
        val client = SmbSources.get(source.host, source.share) ?: return
        // Shared entries are keyed by episode path, not id, because `mergeSharedProgress` matches
        // them against its own episode paths.
        val byId = db.series(source.id).flatMap { db.episodes(it.id) }.associateBy { it.id }
        val progress = db.allProgress()
            .filterKeys { byId.containsKey(it) }
            .mapKeys { (id, _) -> byId.getValue(id).path }
            .mapValues { (_, p) -> SharedProgress.Entry(p.positionMs, p.durationMs, p.updatedAt) }
        // Each save rewrites this device's whole file, holding all progress for this source's
        // episodes.
        val rel = LocalMedia.joinPath(source.path, "${SharedProgress.DIR}/${SharedProgress.fileName(deviceId)}")
        client.writeText(rel, SharedProgress.render(progress))
    }

    fun mergeSharedProgress(source: LibraryDb.Source) {
        try {
            val client = SmbSources.get(source.host, source.share) ?: return
            val dir = LocalMedia.joinPath(source.path, SharedProgress.DIR)
            if (!client.exists(dir)) return
            // This device's own file is read too; any of its entries that are not newer than the
            // local record are skipped by the check below.
            val files = client.list(dir).filter {
                !it.isDirectory && it.name.startsWith("progress-") && it.name.endsWith(".json")
            }
            val docs = files.map { client.readText("$dir/${it.name}") }
            if (docs.isEmpty()) return
            val shared = SharedProgress.merge(docs)
            val byPath = db.series(source.id).flatMap { db.episodes(it.id) }.associate { it.path to it.id }
            var changed = 0
            for ((path, entry) in shared) {
                // Paths that do not belong to an episode of this source are ignored.
                val episodeId = byPath[path] ?: continue
                val local = db.progress(episodeId)
                // Ties keep the local row. Example: local `updatedAt` 100 and shared 100 is
                // skipped; shared 120 overwrites the local row with its position, duration and
                // timestamp.
                if (local != null && entry.updatedAt <= local.updatedAt) continue
                db.saveProgress(episodeId, entry.positionMs, entry.durationMs, entry.updatedAt)
                changed++
            }
            if (changed > 0) Diag.crumb("library", "merged $changed progress entries from ${source.label}")
        } catch (e: Exception) {
            Diag.report("library:progress:merge", e, source.label)
        }
    }

    fun sources(): List<LibraryDb.Source> = db.sources()

    /** source を追加し、 BG で scan を実行する。 完了時に scanner の状態を onDone へ渡す。 */
    fun addSource(source: LibraryDb.Source, onDone: (LibraryScanner.State) -> Unit = {}) {
        db.addSource(source)
        thread(name = "library-scan") {
            // The scan result is read from `LibraryScanner.state` afterwards, and `onDone` runs on
            // this background thread, not the caller's.
            LibraryScanner.scan(db, source)
            refreshItems()
            mergeSharedProgress(source)
            onDone(LibraryScanner.state)
        }
    }

    /** 複数の source を順に scan し、 各 scan 後の状態をまとめて onDone へ渡す。 */
    fun scanInOrder(sources: List<LibraryDb.Source>, onDone: (List<LibraryScanner.State>) -> Unit = {}) {
        thread(name = "library-scan") {
            val out = ArrayList<LibraryScanner.State>()
            // Sources are scanned one after another; `out` holds the state read after each scan,
            // in the same order as `sources`, and no progress merge happens here.
            for (src in sources) {
                LibraryScanner.scan(db, src)
                refreshItems()
                out.add(LibraryScanner.state)
            }
            onDone(out)
        }
    }

    /**
     * Rescanning calls `db.addSource` again with the same source before scanning.
     */
    fun rescan(source: LibraryDb.Source) = addSource(source)

    fun removeSource(id: String) {
        // DB から消す前に、 その source の本のローカルファイルを削除する。
        db.books(id).forEach { b ->
            val base = BookFiles.localFile(b.id, b.format).nameWithoutExtension
            // Every file whose name starts with the base plus "." is removed; e.g. base "abc"
            // deletes "abc.epub" and any other "abc.*" file.
            BookFiles.dir.listFiles { f -> f.name.startsWith("$base.") }?.forEach { it.delete() }
        }
        // The database row goes only after the book files are deleted. The folder record, media
        // cache and scanner state are then cleared or reloaded before the lists are rebuilt.
        db.removeSource(id)
        LibraryFs.forget(id)
        LocalMedia.clear()
        LibraryScanner.loadAll(db)
        refreshItems()
    }

    fun refreshIptv(): String? = null
}
