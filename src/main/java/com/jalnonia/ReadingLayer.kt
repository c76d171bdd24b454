package com.jalnonia

import android.content.Context
import com.jalnonia.jp.Dict
import com.jalnonia.jp.DictFile
import com.jalnonia.jp.Furigana
import com.jalnonia.jp.Kanjidic
import com.jalnonia.jp.KuromojiAnalyzer
import com.jalnonia.jp.LayeredDict
import com.jalnonia.jp.MemoDict
import com.jalnonia.jp.Packs
import com.jalnonia.jp.SeriesDict
import com.jalnonia.jp.Slices
import com.jalnonia.jp.XrtBuilder
import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The on-device reading engine: annotates subtitles and text locally with Kuromoji
 * and the installed dictionary packs.
 *
 * The served shape is OrosApi.XRT.
 */
object ReadingLayer {
    /** Version reported in every locally built XRT. */
    const val ENGINE_VERSION = 1000

    private const val PREFS = "player_prefs"
    private const val KEY_ENABLED = "reading_engine_local"
    /** Bumped on every dictionary-set change. */
    @Volatile var generation = 0
        private set

    private lateinit var appContext: Context
    fun init(ctx: Context) { appContext = ctx.applicationContext }

    /** The pack set changed: drop every dict-backed cache so the next build
     *  annotates against the new dictionaries. Series dictionaries and the
     *  analyzer survive only when backed by in-memory JSON. */
    fun dictionariesChanged() {
        jitendex = null; memo = null; kanjidic = null; kanjiReadings = emptyMap()
        // Entries registered in memory this session are kept. Pack-backed entries, including
        // cached misses, are dropped so they reload from the new packs.
        synchronized(seriesDicts) { seriesDicts.keys.retainAll(userDictJson.keys) }
        val series = analyzerSeries
        if (series != null && !userDictJson.containsKey(series)) {
            // This analyzer's user dictionary came from a pack that may have changed, so it is
            // rebuilt on the next use. One built from in-memory JSON is still current and is kept.
            analyzer = null; analyzerSeries = null
        }
        // Bumped only after every cache is cleared, so a reader that sees the new value will not
        // find stale dictionaries.
        generation++
        Diag.crumb("engine", "dictionaries changed (generation $generation)")
    }

    var enabled: Boolean
        get() = appContext.getSharedPreferences(PREFS, 0).getBoolean(KEY_ENABLED, true)
        set(v) {
            appContext.getSharedPreferences(PREFS, 0).edit().putBoolean(KEY_ENABLED, v).apply()
            // Turning the engine off frees the heavy state at once. Turning it on loads nothing
            // until the next use.
            if (!v) release()
            Diag.crumb("engine", "local reading engine ${if (v) "on" else "off"}")
        }

    /** Local annotation available right now (setting on + dictionary packs ready). */
    fun active() = enabled && DictPacks.ready()

    // Heavy state, opened lazily on first use; released when the setting flips off
    // so the memory is freed.
    @Volatile private var jitendex: Dict? = null
    @Volatile private var memo: MemoDict? = null
    @Volatile private var kanjidic: Kanjidic? = null
    @Volatile private var kanjiReadings: Map<String, List<String>> = emptyMap()
    private val seriesDicts = HashMap<String, SeriesDict?>()
    @Volatile private var analyzer: KuromojiAnalyzer? = null
    @Volatile private var analyzerSeries: String? = null
    /** Latch so concurrent preloads don't both load the dictionary. */
    internal val preloading = AtomicBoolean(false)
    /** In-memory series dictionary JSON registered this session, per item. */
    private val userDictJson = ConcurrentHashMap<String, String>()

    fun release() {
        analyzer = null; analyzerSeries = null
        jitendex = null; memo = null; kanjidic = null; kanjiReadings = emptyMap()
        synchronized(seriesDicts) { seriesDicts.clear() }
    }

    /** Builds an XRT from SRT on-device. Blocking (analyze + annotate) — call off
     *  the main thread. null when the engine is inactive or the build fails. */
    fun build(srt: String, itemId: String, hash: String, track: Int): OrosApi.XRT? {
        if (!active()) return null
        if (srt.isBlank()) return null
        return try {
            val dict = jitendex() ?: return null
            val b = XrtBuilder(analyzerFor(itemId) ?: return null, dict, seriesDict(itemId), kanjiReadings, memo)
            val parsed = SrtParser.parse(srt)
            // An SRT with no parsable cues yields null, not an empty XRT.
            if (parsed.isEmpty()) return null
            // Words are computed lazily per cue: the dict table ships up front,
            // but analysis only runs for cues actually read.
            val cues = parsed.map { OrosApi.XRTCue(it.startMs, it.endMs, LazyWords(b, it.text)) }
            Diag.crumb("engine", "$itemId/$hash: ${cues.size} cues parsed, words on demand")
            OrosApi.XRT(ENGINE_VERSION, DictView(b), cues)
        } catch (e: Exception) { Diag.report("engine:build", e, "$itemId/$hash"); null }
    }

    /** A local read for un-timed text: each paragraph is a cue (time = its index).
     *  Blocking — call off the main thread. null when the engine is inactive or the build fails. */
    fun analyzeParagraphs(paragraphs: List<String>, itemId: String): OrosApi.XRT? {
        if (!active()) return null
        return try {
            val dict = jitendex() ?: return null
            val b = XrtBuilder(analyzerFor(itemId) ?: return null, dict, seriesDict(itemId), kanjiReadings, memo)
            val cues = paragraphs.mapIndexed { i, p ->
                OrosApi.XRTCue(i.toLong(), i.toLong() + 1, LazyWords(b, p))
            }
            OrosApi.XRT(ENGINE_VERSION, DictView(b), cues)
        } catch (e: Exception) { Diag.report("engine:text", e, itemId); null }
    }

    /** Preloads the Kuromoji base dictionary on a background thread. Latched: a
     *  concurrent preload no-ops instead of loading twice. */
    fun preload() {
        // Once the base dictionary is loaded, no thread is started.
        if (!enabled || KuromojiAnalyzer.dictionaryLoaded) return
        // The latch is reset in finally, so a failed preload can be tried again.
        if (!preloading.compareAndSet(false, true)) return
        thread(name = "engine-preload") {
            val t = System.currentTimeMillis()
            try { KuromojiAnalyzer.preload(); Diag.crumb("engine", "ipadic preloaded in ${System.currentTimeMillis() - t}ms") }
            catch (e: Exception) { Diag.report("engine:preload", e) }
            finally { preloading.set(false) }
        }
    }

    fun warm(itemId: String) {
        if (!active()) return
        thread(name = "engine-warm") {
            try { jitendex(); analyzerFor(itemId) }
            catch (e: Exception) { Diag.report("engine:warm", e, itemId) }
        }
    }

    /** The furigana slices over the on-device Jitendex layered under the series
     *  dictionary. null when the engine is inactive or the jitendex pack isn't installed. */
    fun slices(itemId: String): Slices? {
        if (!active()) return null
        // If jitendex is cached but memo is not, a MemoDict is built over it and cached.
        val base = memo ?: (jitendex()?.let { MemoDict(it).also { m -> memo = m } }) ?: return null
        return Slices(LayeredDict(seriesDict(itemId), base), kanjidic())
    }

    /** Furigana rubies for a term and its reading; empty when none could be computed. */
    fun rubies(term: String, reading: String): List<Furigana.Ruby> =
        Furigana.compute(term, reading, kanjiReadings) ?: emptyList()

    /** The kanjidic pack, parsed once; null when the pack isn't installed. */
    fun kanjidic(): Kanjidic? {
        kanjidic?.let { return it }
        val f = DictPacks.file("kanji") ?: return null
        return try { Kanjidic.parse(f.readText()).also { kanjidic = it } }
        catch (e: Exception) { Diag.report("engine:kanjidic", e); null }
    }

    private fun jitendex(): Dict? {
        jitendex?.let { return it }
        val f = DictPacks.file("dict") ?: return null
        return try {
            // The index is warmed before the dictionary is published, so the first lookup does not
            // pay for it.
            val d = DictFile.open(f)
            d.warmIndex()
            memo = MemoDict(d)
            DictPacks.file("kanji-readings")?.let { kanjiReadings = Packs.kanjiReadings(it.readText()) }
            // Assigned last, so a non-null jitendex means memo and kanjiReadings were already set
            // by this load.
            jitendex = d; d
        } catch (e: Exception) { Diag.report("engine:jitendex", e); null }
    }

    /** One analyzer, cached for the last series it was built for. */
    private fun analyzerFor(itemId: String): KuromojiAnalyzer? {
        // Only one analyzer is cached. Switching items rebuilds it with the new item's user
        // dictionary.
        if (analyzerSeries == itemId) analyzer?.let { return it }
        return try {
            KuromojiAnalyzer(userDictCsv(itemId)).also { analyzer = it; analyzerSeries = itemId }
        } catch (e: Exception) { Diag.report("engine:analyzer", e, itemId); null }
    }

    /** Install a series' dictionary from a single enrich JSON array. */
    fun registerSeriesDict(itemId: String, json: String) = registerSeriesDicts(itemId, listOf(json))

    /** Install the merged dictionary for one series from all enrich chunks; the
     *  first occurrence of a term wins, so duplicates across chunks are harmless.
     *  Drops the analyzer of that series so the next build picks up the new userdict. */
    fun registerSeriesDicts(itemId: String, jsons: List<String>) {
        try {
            val rows = JSONArray()
            val seenTerms = HashSet<String>()
            fun add(src: JSONArray) {
                for (i in 0 until src.length()) {
                    val row = src.getJSONObject(i)
                    val term = row.optString("term").trim()
                    // Blank terms are dropped and the first row wins. For chunks [{"term":"a"}]
                    // and [{"term":" a "}], only the first row is kept.
                    if (term.isNotEmpty() && seenTerms.add(term)) rows.put(row)
                }
            }
            jsons.forEach { add(JSONArray(it)) }
            val merged = rows.toString()
            synchronized(seriesDicts) { seriesDicts[itemId] = Packs.seriesDict(merged) }
            userDictJson[itemId] = merged
            // The cached analyzer was built from the old user dictionary, so the next build must
            // rebuild it.
            if (analyzerSeries == itemId) { analyzer = null; analyzerSeries = null }
        } catch (e: Exception) { Diag.report("engine:seriesdict", e, itemId) }
    }

    /** Number of terms in the item's series dictionary. */
    fun seriesDictTerms(itemId: String): Int = seriesDict(itemId)?.size ?: 0

    /** The series dictionary layered over every annotation and lookup of the item,
     *  loaded from its installed pack on first use. */
    private fun seriesDict(itemId: String): SeriesDict? = synchronized(seriesDicts) {
        seriesDicts[itemId]?.let { return@synchronized it }
        val loaded = DictPacks.file("dict-$itemId")?.let {
            try { Packs.seriesDict(it.readText()) } catch (e: Exception) { Diag.report("engine:seriesdict", e, itemId); null }
        }
        // A missing or unreadable pack is cached as null too, so later calls skip the file read
        // until dictionariesChanged or release clears the entry.
        seriesDicts[itemId] = loaded
        loaded
    }

    /** The analyzer's user dictionary CSV for the item, built from the in-memory JSON
     *  or the installed pack; null when neither exists or conversion fails. */
    private fun userDictCsv(itemId: String): String? {
        // In-memory JSON takes precedence over the installed pack.
        val json = userDictJson[itemId] ?: (DictPacks.file("dict-$itemId")?.readText() ?: return null)
        return try { Packs.kuromojiUserDict(json) }
        catch (e: Exception) { Diag.report("engine:userdict", e, itemId); null }
    }

    /** A live view over the builder's dictionary table: indices stay valid as entries
     *  accrue, and rows are converted only when read. */
    private class DictView(private val b: XrtBuilder) : AbstractList<OrosApi.DictEntry>() {
        /**
         * Locks on the builder because LazyWords appends to its table under that same lock.
         */
        override val size get() = synchronized(b) { b.tableEntries().size }
        override fun get(index: Int): OrosApi.DictEntry = synchronized(b) {
            val r = b.tableEntries()[index]
            val e = r.entry
            // An empty headword falls back to the row's term.
            OrosApi.DictEntry(e.headword.ifEmpty { r.term }, e.reading, e.meanings, e.jlpt, e.freq, e.common, e.override, e.freqJpdb, e.freqAnime, e.freqNovel, e.freqCorpus, e.pitch, e.senses.map { OrosApi.Sense(it.pos, it.marks, it.info, it.glosses) }, e.leadSense, e.examples.map { OrosApi.Example(it.sense, it.ja, it.en) }, r.term)
        }
    }

    /** Words for one cue, built on first access. The builder is shared, so builds
     *  synchronize on it and every cue's indices point into one growing table. */
    private class LazyWords(private val b: XrtBuilder, private val text: String) : AbstractList<OrosApi.XRTWord>() {
        /**
         * Volatile so the lock-free fast path sees a list published by another thread.
         */
        @Volatile private var words: List<OrosApi.XRTWord>? = null
        private fun materialise(): List<OrosApi.XRTWord> {
            words?.let { return it }
            return synchronized(b) {
                // Checked again under the lock so two threads racing on one cue build it only
                // once. Builds share one builder and are serialized, so every dictIndex points
                // into the same table.
                words ?: b.buildText(text)
                    .map { w -> OrosApi.XRTWord(w.surface, w.dictIndex, w.inflection, w.reading, w.subReadings,
                        w.furigana.map { f -> OrosApi.FuriganaSpan(f.index, f.count, f.reading) }) }
                    .also { words = it }
            }
        }
        /**
         * Reading the size forces the cue to be analyzed.
         */
        override val size get() = materialise().size
        override fun get(index: Int) = materialise()[index]
    }
}
