package com.jalnonia.local

import android.net.Uri
import com.jalnonia.Diag
import com.jalnonia.Offline
import com.jalnonia.SrtParser
import java.io.File
import java.security.MessageDigest
import java.util.HashMap

/**
 * The lookup side of the local library: maps the hash an episode is known by to
 * its file, playable Uri and subtitles. Pure lookup plus the subtitle read path; no UI.
 */
object LocalMedia {

    /** One indexed episode, keyed by its synthetic hash. */
    data class LocalEpisode(val hash: String,
                            val source: LibraryDb.Source,
                            val seriesId: String,
                            val seriesFolder: String,
                            val episodeId: String,       // canonical unit id
                            val path: String,            // path within the source, or a stream URL
                            val subtitles: List<SubtitleFile>)

    data class SubtitleFile(
        val path: String,
        val language: String?,   // null when not declared; then sniffed from content
        val flavours: Set<String>
    )

    /**
     * Where embedded tracks get written as persistent SRT (and where an episode's
     * cached track is looked for).
     */
    @Volatile var subsDir: File? = null

    private fun cacheFile(e: LocalEpisode, language: String): File? =
        subsDir?.apply { mkdirs() }?.let { File(it, "${e.hash}.$language") }

    /** Does a track exist for this hash+language — sidecar or cached SRT? */
    fun hasSubtitleQuick(hash: String, language: String): Boolean {
        val e = get(hash) ?: return false
        if (e.subtitles.any {
                it.language == language
        }) return true
        return cacheFile(e, language)?.let { it.isFile && it.length() > 0 } == true
    }

    /**
     * Sniff-aware check: sidecars with unknown language get content-detected.
     */
    fun hasSubtitle(hash: String, language: String): Boolean {
        val e = get(hash) ?: return false
        val fs = LibraryFs.of(e.source) ?: return false
        if (e.subtitles.any {
                (it.language ?: sniff(fs, e, it)) == language
        }) return true
        return cacheFile(e, language)?.let { it.isFile && it.length() > 0 } == true
    }

    /** The first access may demux the whole file (slow) — callers run off the UI thread. */
    fun extractEmbedded(hash: String, language: String): String? {
        val e = get(hash) ?: return null
        if (isRemote(e)) return null
        val fs = LibraryFs.of(e.source) ?: return null
        return extractEmbedded(e, fs, language)
    }

    /** Embedded tracks that declare a language, probed once per episode. */
    private val embedded = HashMap<String, List<EmbeddedSubs.Track>>()
    private fun embeddedTracks(e: LocalEpisode): List<EmbeddedSubs.Track> = synchronized(embedded) {
        embedded.getOrPut(e.hash) {
            val fs = LibraryFs.of(e.source)
            if (fs == null) emptyList()
            else try {
                EmbeddedSubs.probe(fs.uri(e.path)).filter { t -> t.language != null }
            } catch (ex: Exception) {
                Diag.report("local:probe", ex, e.path)
                emptyList()
            }
        }
    }

    private fun extractEmbedded(e: LocalEpisode, fs: LibraryFs, language: String): String? {
        // Already extracted once? Then it's just a cached file, no demux needed.
        cacheFile(e, language)?.let { if (it.isFile && it.length() > 0) return it.readText() }

        // If a track in the requested language is declared, extract it now.
        if (!embeddedTracks(e).any { it.language == language }) return null

        val uri = fs.uri(e.path)
        val t0 = System.currentTimeMillis()
        val cues = try {
            EmbeddedSubs.extract(uri, language)
        } catch (ex: Exception) {
            Diag.report("local:extract", ex, e.path)
            null
        } ?: return null
        Diag.crumb(
            "subs",
            "extracted ${cues.size} $language cues from " +
                "${e.path.substringAfterLast('/')} in " +
                (System.currentTimeMillis() - t0).toString() + " ms"
        )
        return saveExtracted(e, fs, language, cues)
    }

    /** Cues the player itself decoded off its playback.
     *  Written next to the episode as <base>.<lang> and registered, so it shows up like
     *  any file found at scan. Never overwrites an existing track. */
    fun saveTapped(hash: String, language: String, cues: List<SrtParser.Cue>): Boolean {
        val e  = get(hash) ?: return false
        if (isRemote(e)) return false   // no filesystem to write next to
        val fs = LibraryFs.of(e.source) ?: return false
        if (cues.isEmpty() || hasSubtitleQuick(hash, language)) return false
        saveExtracted(e, fs, language, cues.sortedBy { it.startMs })
        return true
    }

    private fun saveExtracted(
        e: LocalEpisode,
        fs: LibraryFs,
        language: String,
        cues: List<SrtParser.Cue>
    ): String {
        val file = cacheFile(e, language)
        val srt = SrtParser.toSrt(cues)
        // Cached copy: later reads skip the demux.
        if (file != null) {
            try {
                file.writeText(srt)
            } catch (ex: Exception) {
                Diag.report("local:cache", ex, e.hash)
            }
        }
        val sidecar = e.path.substringBeforeLast('.') + ".$language"
        try {
            fs.writeText(sidecar, srt)
            Diag.crumb("subs", "wrote sidecar ${sidecar.substringAfterLast('/')}")
            // Fold it into the quick index as well, or `hasSubtitle` won't see it until the
            // next scan.
            Library.db().addSubtitle(e.episodeId, sidecar, language)
            // Added to the entry as it is now, so a sidecar another thread just saved stays.
            synchronized(byHash) { val cur = byHash[e.hash] ?: e
                register(cur.copy(subtitles = cur.subtitles + SubtitleFile(sidecar, language, emptySet()))) }
        } catch (ex: Exception) {
            Diag.report("local:sidecar", ex, sidecar)
        }
        return srt
    }

    /** Synthetic hash id built from the first 6 bytes of sha1(episodeId). */
    fun hashFor(episodeId: String): String {
        val d = MessageDigest.getInstance("SHA-1").digest(episodeId.toByteArray())
        return d.take(6).joinToString("") { "%02x".format(it) }
    }

    private val byHash = HashMap<String, LocalEpisode>()

    fun register(e: LocalEpisode) {
        synchronized(byHash) {
            byHash[e.hash] = e
        }
    }

    fun get(hash: String): LocalEpisode? = synchronized(byHash) {
        byHash[hash]
    }
    fun isLocal(hash: String): Boolean = get(hash) != null

    /**
     * A source path that is itself a stream URL rather than a path under a library root.
     */
    fun isRemote(e: LocalEpisode): Boolean = e.path.startsWith("http://") || e.path.startsWith("https://")

    /** The playable Uri for a local episode. */
    fun videoUri(hash: String): Uri? {
        val e = get(hash) ?: return null
        return if (isRemote(e)) Uri.parse(e.path)
        else LibraryFs.of(e.source)?.uri(e.path)
    }

    /** Source-agnostic CardMedia for an episode. */
    fun cardMedia(hash: String): Offline.CardMedia? {
        val e = get(hash) ?: return null
        // A remote entry is read straight from its URL.
        if (isRemote(e)) return Offline.CardMedia(
            openExtractor = {
                val
                    hdrs = mapOf("User-Agent" to Iptv.USER_AGENT)
                it.setDataSource(e.path, hdrs)
            },
            openRetriever = {
                val hdrs = mapOf("User-Agent" to Iptv.USER_AGENT)
                it.setDataSource(e.path, hdrs)
            },
            label = e.path.substringAfterLast('/')
        )
        val fs = LibraryFs.of(e.source) ?: return null
        return Offline.CardMedia(
            openExtractor = {
                fs.openExtractor(it, e.path)
            },
            openRetriever = {
                fs.openRetriever(it, e.path)
            },
            label = e.path.substringAfterLast('/')
        )
    }

    /** Text of the Nth subtitle track (plain tracks sorted first). */
    fun subtitleText(hash: String, language: String, track: Int): String? {
        val e  = get(hash) ?: return null
        if (isRemote(e)) return null   // a remote entry has no sidecar subtitle files
        val fs = LibraryFs.of(e.source) ?: return null
        val cands = e.subtitles.filter { (it.language ?: sniff(fs, e, it)) == language }
            .sortedWith(SubtitlePick.plainFirst)
        val picked = cands.getOrNull(track) ?: run {
            // A track extracted earlier may already be on disk; sidecars come first, the
            // cached SRT is only the fallback.
            val cached = cacheFile(e, language)?.let { if (it.isFile && it.length() > 0) it else null }
            return cached?.readText()
        }
        return try {
            fs.readText(picked.path)
        } catch (ex: Exception) {
            Diag.report("local:subtitle", ex, picked.path)
            null
        }
    }

    /** Declared/sniffed languages of an episode's subtitle files (deduped). A remote entry
     *  has no sidecar files; it reports only a cached extracted track. */
    fun subtitleLanguages(hash: String): List<String> {
        val e = get(hash) ?: return emptyList()
        if (isRemote(e)) return buildList { if (
            cacheFile(e, "ja")?.let {
                it.isFile && it.length() > 0
            } == true
        ) add("ja") }
        val fs = LibraryFs.of(e.source) ?: return emptyList()
        return e.subtitles.mapNotNull { it.language ?: sniff(fs, e, it) }.distinct()
    }

    /** Language-by-content for files that declare none: script of the first bytes.
     *  Cached per source and path. */
    private val sniffed = HashMap<String, String?>()

    private fun sniff(fs: LibraryFs, e: LocalEpisode, s: SubtitleFile): String? {
        synchronized(sniffed) {
            val key = "${e.source.id}|${s.path}"
            return sniffed.getOrPut(key) {
                try {
                    val text = fs.openAt(s.path, 0L).use {
                        val head = ByteArray(4096)
                        val n = it.read(head)
                        if (n <= 0) ""
                        else String(head, 0, n, Charsets.UTF_8)
                    }
                    when {
                        text.any { it.code in 0x3040..0x30FF } -> "ja"
                        text.any { it.code in 0xAC00..0xD7A3 } -> "ko"
                        text.any { it.code in 0x4E00..0x9FFF } -> "zh"
                        text.any { it.isLetter() } -> "en"     // Latin script; language not knowable further
                        else -> null
                    }
                } catch (ex: Exception) {
                    Diag.report("local:sniff", ex, s.path)
                    null
                }
            }
        }
    }

    /**
     * A series folder joined to an episode's relative path under it; empty parts are dropped.
     */
    fun joinPath(root: String, rel: String): String {
        val parts = listOf(root.trim('/'), rel.trim('/')).filter {
            it.isNotEmpty()
        }
        return parts.joinToString("/")
    }

    fun clear() {
        synchronized(byHash) {
            byHash.clear()
        }
    }
}
