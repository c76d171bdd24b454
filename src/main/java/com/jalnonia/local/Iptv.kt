package com.jalnonia.local

import android.content.Context
import com.jalnonia.Diag
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * IPTV as a library source.
 *
 * A provider is a user, a password and a host. The account is kept as two sources, one for films and one
 * for series, and the catalogue (see [Xtream]) is stored category by category as [LibraryDb.IptvRow]s.
 */
object Iptv {

    /**
     * fetchEpisodes and ensureDetails find their source by these exact ids.
     */
    const val MOVIES_ID = "iptv|movies"
    const val SERIES_ID = "iptv|series"
    const val SOURCE_TYPE = "iptv"

    /** Requests to the portal present themselves as VLC. */
    const val USER_AGENT = "VLC/3.0.20"

    /** The single source of an earlier layout, turned into the account by [load]. */
    private const val LEGACY_ID = "iptv"

    class Failure(message: String) : Exception(message)

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** Whether a source belongs to the IPTV account. */
    fun isIptvSource(source: LibraryDb.Source): Boolean = source.type == SOURCE_TYPE

    fun sources(db: LibraryDb): List<LibraryDb.Source> = db.sources().filter(::isIptvSource)

    /** The provider's host, user and password. */
    data class Account(val host: String, val user: String, val pass: String)

    /** The account this library holds, read from the first IPTV source, or null. */
    fun account(db: LibraryDb): Account? =
        sources(db).firstOrNull()?.let { Account(it.host, it.user ?: "", it.password ?: "") }

    private fun get(url: String): String {
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
        // A response outside 2xx becomes a Failure with its code. Connection errors are passed on
        // as thrown.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Failure("the portal answered HTTP ${response.code}")
            // A missing body reads as "".
            return response.body?.string().orEmpty()
        }
    }

    /**
     * Logs in and returns what the portal says about the account. A rejected login or an inactive
     * account is reported as a [Failure].
     */
    fun check(acc: Account): Xtream.Account {
        // A Failure from get() already carries the HTTP status and is passed on as it is. Only
        // other errors, such as an unreachable host, become "could not reach".
        val body = try {
            get(Xtream.api(acc.host, acc.user, acc.pass))
        } catch (e: Failure) {
            throw e
        } catch (e: Exception) {
            throw Failure("could not reach ${acc.host}: ${e.message ?: e.javaClass.simpleName}")
        }
        // A null result from Xtream.account is taken as a rejected login.
        val account = Xtream.account(body) ?: throw Failure("the portal did not accept this user and password")
        if (!account.active) {
            // An empty status is reported as "not active".
            throw Failure("the account is ${account.status.ifEmpty { "not active" }}")
        }
        return account
    }

    /** The film categories and the series ones. */
    fun categories(acc: Account): Pair<List<Xtream.Category>, List<Xtream.Category>> {
        val films = Xtream.categories(get(Xtream.api(acc.host, acc.user, acc.pass, "get_vod_categories")))
        val series = Xtream.categories(get(Xtream.api(acc.host, acc.user, acc.pass, "get_series_categories")))
        return films to series
    }

    /**
     * Keeps an account as the two sources and stores the chosen categories of each. Replacing a different
     * account drops the series episodes kept so far.
     */
    fun save(
        db: LibraryDb,
        acc: Account,
        movies: List<Xtream.Category>,
        series: List<Xtream.Category>,
    ): List<LibraryDb.Source> {
        // Computed before the sources are rewritten, since account() reads the first IPTV source
        // and would then see the new account. Account is a data class, so a change of host, user
        // or password counts as replacing.
        val replacing = account(db) != null && account(db) != acc
        val written = listOf(
            MOVIES_ID to LibraryDb.Kind.MOVIES,
            SERIES_ID to LibraryDb.Kind.SERIES,
        ).map { (id, kind) ->
            LibraryDb.Source(id, kind, SOURCE_TYPE, acc.host, "", "", acc.user, acc.pass, "IPTV")
        }
        written.forEach { db.addSource(it) }
        // Kept episodes hold stream URLs built from the old host, user and password, so they go
        // when the account changes. Re-saving the same account keeps them.
        if (replacing) db.dropEpisodes(SERIES_ID)
        db.setIptvCategories(MOVIES_ID, movies.map { LibraryDb.IptvCategory(it.id, it.name) })
        db.setIptvCategories(SERIES_ID, series.map { LibraryDb.IptvCategory(it.id, it.name) })
        Diag.crumb("iptv", "account saved: ${movies.size} film categories, ${series.size} series categories")
        return written
    }

    /**
     * Asks the portal for the titles of every stored category of [source], one request per category,
     * and returns how many titles were stored.
     */
    fun refresh(db: LibraryDb, source: LibraryDb.Source, onProgress: (String) -> Unit): Int {
        val acc = Account(source.host, source.user ?: "", source.pass())
        val wanted = db.iptvCategories(source.id)
        var held = 0
        wanted.forEachIndexed { index, category ->
            onProgress("${category.name} (${index + 1}/${wanted.size})")
            // For stream 42 the row is "iptv-42" and its only episode is "iptv-42-1", season 1,
            // episode 1.
            val rows = if (source.kind == LibraryDb.Kind.MOVIES) {
                Xtream.vods(get(Xtream.api(acc.host, acc.user, acc.pass, "get_vod_streams", "category_id" to category.id)))
                    .map { vod ->
                        val (title, year) = Xtream.cleanTitle(vod.name)
                        // A film is one row with a single episode pointing at the stream.
                        LibraryDb.IptvRow(
                            movieId(vod.streamId),
                            title,
                            year,
                            vod.icon,
                            "",
                            "",
                            vod.added,
                            LibraryDb.Episode(
                                "${movieId(vod.streamId)}-1",
                                movieId(vod.streamId),
                                1,
                                1,
                                null,
                                title,
                                Xtream.movieUrl(acc.host, acc.user, acc.pass, vod.streamId, vod.ext),
                                "",
                            ),
                        )
                    }
            } else {
                Xtream.series(get(Xtream.api(acc.host, acc.user, acc.pass, "get_series", "category_id" to category.id)))
                    .map { series ->
                        val (title, year) = Xtream.cleanTitle(series.name)
                        // The year parsed from the name is used when it is positive. Otherwise the
                        // portal's year is used.
                        LibraryDb.IptvRow(
                            seriesRowId(series.seriesId),
                            title,
                            year.takeIf { it > 0 } ?: series.year,
                            series.cover,
                            series.backdrop,
                            series.plot,
                            series.lastModified,
                            null,
                        )
                    }
            }
            // Titles are stored per category, and held adds up the rows of every category.
            db.storeIptvTitles(source.id, category.id, rows)
            held += rows.size
        }
        Diag.crumb("iptv", "${source.id}: $held titles in ${wanted.size} categories")
        return held
    }

    /**
     * Fetches a series' episodes. When the portal cannot be reached, the episodes already kept are used
     * if there are any.
     */
    fun ensureEpisodes(db: LibraryDb, seriesRowId: String): Boolean {
        // Ids that are not series rows return false before any request is made.
        seriesPortalId(seriesRowId) ?: return false
        return try {
            fetchEpisodes(db, seriesRowId)
        } catch (e: Exception) {
            // The fallback applies only when episodes are already kept. With none, the original
            // error reaches the caller.
            if (db.episodes(seriesRowId).isEmpty()) throw e
            Diag.crumb("iptv", "$seriesRowId: portal unreachable (${e.message}), using the episodes kept")
            true
        }
    }

    private fun fetchEpisodes(db: LibraryDb, seriesRowId: String): Boolean {
        val portalId = seriesPortalId(seriesRowId) ?: return false
        val source = db.sources().firstOrNull { it.id == SERIES_ID } ?: return false
        val acc = Account(source.host, source.user ?: "", source.pass())
        val list = Xtream.episodes(get(Xtream.api(acc.host, acc.user, acc.pass, "get_series_info", "series_id" to portalId.toString())))
        val seriesTitle = db.series(source.id).firstOrNull { it.id == seriesRowId }?.title ?: ""
        // The episode id is "iptv-e" plus the portal's id. Season 0 is stored as season 1. An
        // empty title is stored as null.
        val episodes = list.map { episode ->
            LibraryDb.Episode(
                "iptv-e${episode.id}",
                seriesRowId,
                episode.season.coerceAtLeast(1),
                episode.episode,
                null,
                Xtream.episodeTitle(episode.title, seriesTitle).ifEmpty { null },
                Xtream.episodeUrl(acc.host, acc.user, acc.pass, episode.id, episode.ext),
                "",
            )
        }
        db.storeIptvEpisodes(seriesRowId, episodes)
        LibraryScanner.load(db, source)
        Diag.crumb("iptv", "$seriesRowId: ${list.size} episodes")
        return true
    }

    /**
     * Fetches a film's details once. The original name is kept only when it contains Japanese or
     * Chinese characters.
     */
    fun ensureDetails(db: LibraryDb, rowId: String) {
        val portalId = moviePortalId(rowId) ?: return
        // Once details are recorded for a row, later calls make no request.
        if (db.iptvDetailsFetched(rowId)) return
        val source = db.sources().firstOrNull { it.id == MOVIES_ID } ?: return
        val acc = Account(source.host, source.user ?: "", source.pass())
        val info = Xtream.vodInfo(get(Xtream.api(acc.host, acc.user, acc.pass, "get_vod_info", "vod_id" to portalId.toString())))
            ?: return
        // The original name is kept only if it has a character in 0x3040..0x30FF (hiragana and
        // katakana) or 0x4E00..0x9FFF (CJK unified ideographs). Otherwise it is stored as "". The
        // duration is truncated to whole minutes, so 5999 s becomes 99.
        db.setIptvDetails(
            rowId,
            info.originalName.takeIf { name ->
                name.any { ch -> ch.code in 0x3040..0x30FF || ch.code in 0x4E00..0x9FFF }
            }.orEmpty(),
            info.plot,
            info.backdrop,
            info.tmdbId,
            info.durationSec / 60,
        )
    }

    /**
     * These id formats are read back by moviePortalId and seriesPortalId.
     */
    fun movieId(streamId: Int) = "iptv-$streamId"
    fun seriesRowId(seriesId: Int) = "iptv-s$seriesId"

    /** The portal's id read back from a row id. */
    fun moviePortalId(rowId: String): Int? {
        // "local:iptv-42" gives 42. A series id such as "iptv-s7" gives null, because "s7" is not
        // a number.
        val id = rowId.removePrefix("local:")
        if (!id.startsWith("iptv-")) return null
        return id.removePrefix("iptv-").toIntOrNull()
    }

    fun seriesPortalId(seriesRowId: String): Int? {
        val id = seriesRowId.removePrefix("local:")
        // Checks the "iptv-s" prefix, so "iptv-s7" gives 7 and a film id gives null.
        if (!id.startsWith("iptv-s")) return null
        return id.removePrefix("iptv-s").toIntOrNull()
    }

    private fun LibraryDb.Source.pass(): String = password ?: ""

    /** The account a build can carry; empty in this one. */
    private val buildHost: String get() = ""
    private val buildUser: String get() = ""
    private val buildPass: String get() = ""

    /**
     * Turns the legacy single source into the account, and seeds the account from the build when the
     * library has none and the build carries one.
     */
    fun load(ctx: Context, db: LibraryDb) {
        // The legacy source is removed before save() writes the two new sources. It is saved with
        // no categories, so nothing is fetched until some are chosen.
        db.sources().firstOrNull { it.id == LEGACY_ID && isIptvSource(it) }?.let { legacy ->
            db.removeSource(LEGACY_ID)
            save(db, Account(legacy.host, legacy.user ?: "", legacy.pass()), emptyList(), emptyList())
            Diag.crumb("iptv", "the bundled-catalogue source became an account with no category yet")
        }
        // Seeding happens only when the library has no account and the host, user and password are
        // all non-empty.
        if (account(db) == null && buildHost.isNotEmpty() &&
            buildUser.isNotEmpty() && buildPass.isNotEmpty()
        ) {
            save(
                db,
                Account(Xtream.normaliseHost(buildHost), buildUser, buildPass),
                emptyList(), emptyList(),
            )
            Diag.crumb("iptv", "seeded the IPTV account from this build")
        }
    }
}
