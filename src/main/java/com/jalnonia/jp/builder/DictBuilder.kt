/*
 * Builds one dictionary file from several zipped and plain-text sources. It does this in passes
 * driven by build. Examples, frequency ranks, pitch accents and JLPT levels are loaded into memory
 * first, because addWord reads all of them while it parses each JMdict word. Each word becomes a
 * binary record appended to a temp file, and each of its normalized forms becomes a posting in a
 * key group held in hash-chained byte pools. write then groups the postings with a counting sort
 * and orders each group with a fixed comparator. It lays the groups out in a dump addressed by an
 * open-addressing hash table, and finally copies the temp records in while patching symbol ids and
 * JLPT bytes into them.
 */
package com.jalnonia.jp.builder

import com.jalnonia.jp.DictFile
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.util.zip.ZipFile

/**
 * Builds the dictionary file in [DictFile]'s format from jmdict-eng, jitendex
 * examples, jpdb/jiten/consolidated frequencies, kanjium accents and JLPT levels.
 */
class DictBuilder(private val sources: File, private val progress: (String, Float) -> Unit = { _, _ -> }) {

    companion object {
        /**
         * Sentinel for no known rank; it is larger than any stored rank, since those are clamped
         * to 65535 for their u16 fields, so it always sorts after real ranks.
         */
        const val NO_RANK = 1 shl 20
        /**
         * Slot count of the open-addressing table; write masks slots with TABLE_SIZE - 1, so it
         * must stay a power of two and exceed the number of key groups.
         */
        const val TABLE_SIZE = 1 shl 20      // odc2
        /**
         * Caps examples per entry, not per sense; loadExamples takes only the first example of
         * each sense until this many are held.
         */
        const val MAX_EXAMPLES = 4          // examples kept per entry

        // reading.flags
        const val R_COMMON = 1
        /**
         * Reading flag bits, set by readingFlags from JMdict kana tags; R_COMMON comes from the
         * "common" field instead.
         */
        const val R_RARE = 2
        const val R_SEARCH_ONLY = 4
        const val R_IRREGULAR = 8
        const val R_GIKUN = 16

        // form.flags
        const val F_KANA = 1
        /**
         * Form flag bits, one byte per form in the record; kanji and kana forms share this set,
         * and formFlags maps both tag spellings to one bit.
         */
        const val F_COMMON = 2
        const val F_RARE = 4
        const val F_SEARCH_ONLY = 8
        const val F_IRREGULAR = 16
        const val F_OLD_KANJI = 32
        const val F_ATEJI = 64
        const val F_GIKUN = 128

        /**
         * Value of the third posting byte in the dump for a hiragana variant: packed bit 16
         * shifted down by 16.
         */
        const val P_HIRA_VARIANT = 1

        // Looked up by name in the consolidated.csv header; this order is the
        // slot order of a consCols row.
        private val CONS_COLS = listOf("BCCWJ_LUW", "BCCWJ_SUW", "ANIME_JDRAMA", "INNOCENT_RANKED")
        /**
         * Markers inside marked Japanese: KW_START and KW_END enclose the example keyword, while
         * the RB markers split a ruby base from its reading.
         */
        private const val KW_START = '\u0001'; private const val KW_END = '\u0002'
        private const val RB_START = '\uFFF9'; private const val RB_MID = '\uFFFA'; private const val RB_END = '\uFFFB'

        /**
         * Shared empty pitch array written as a zero-length pitch field when no accent is known.
         */
        private val EMPTY = ByteArray(0)
    }

    private fun src(name: String) = File(sources, name)

    // Load order matters: buildEntries reads the examples, ranks, accents and JLPT tables, and
    // write reads the groups, postings and temp file made by buildEntries.
    fun build(out: File) {
        loadExamples()
        loadRanks()
        loadAccents()
        loadWaller()
        // The temp file sits beside the output, so its folder is made first.
        buildEntries((out.absoluteFile.parentFile ?: File(".")).apply { mkdirs() })
        // The examples pool is no longer read after buildEntries, which copied each entry's
        // example bytes into its record.
        exPool.release()
        write(out)
    }

    // ---------- examples ----------

    /**
     * One example sentence of a sense: marked Japanese and English. An entry
     * keeps up to [MAX_EXAMPLES], the first of each sense, parsed with JsonStream.
     */
    private class Example(val sense: Int, val ja: String, val en: String)

    // Example bytes for all entries, packed back to back; each example is a u8 sense index
    // followed by zero-ended Japanese and English strings.
    private val exPool = ByteBuf(8 shl 20)
    /** entry id -> slot in the ex* columns. */
    private val exSlot = IntIntMap(131_072)
    // Parallel columns indexed by slot: byte offset and length in exPool, number of examples, and
    // number of senses found in the source entry.
    private val exOff = IntList(65_536)
    private val exLen = IntList(65_536)
    private val exCount = IntList(65_536)
    private val exSenses = IntList(65_536)

    // Reads every jitendex term bank and records up to MAX_EXAMPLES examples per JMdict sequence
    // number. Only the first row with a given id counts, and negative ids are skipped. The stored
    // sense count lets addWord reject the examples when the sense numbering disagrees with JMdict.
    private fun loadExamples() {
        progress("examples", 0f)
        ZipFile(src(DictSources.JITENDEX)).use { zip ->
            val banks = zip.entries().toList()
                .filter { it.name.startsWith("term_bank_") }
            // Ids already handled; the same id in a later row or bank is ignored, so the first row
            // wins.
            val seen = HashSet<Int>()
            banks.forEachIndexed { i, entry ->
                val json = JsonStream(zip.getInputStream(entry).reader(Charsets.UTF_8).buffered(65_536))
                json.beginArray()
                while (json.hasNext()) {
                    @Suppress("UNCHECKED_CAST")
                    val row = json.readValue() as List<*>
                    // Column 6 of a term row holds the id; it is compared with JMdict's seq in
                    // addWord.
                    val id = (row[6] as Number).toLong().toInt()
                    if (id < 0 || !seen.add(id)) continue
                    val senses = ArrayList<Map<*, *>>()
                    // Sense indices are positions among the sense nodes found here in document
                    // order, so they match JMdict only if the counts agree.
                    sensesIn(row[5], senses)
                    val kept = ArrayList<Example>(0)
                    senses.forEachIndexed { sense, s ->
                        val pairs = ArrayList<Example>()
                        examplesIn(s, pairs, sense)
                        // At most one example per sense: for example, senses with 3, 0 and 2
                        // examples yield the first example of sense 0 and of sense 2.
                        if (pairs.isNotEmpty() && kept.size < MAX_EXAMPLES) kept += pairs[0]
                    }
                    if (kept.isNotEmpty()) {
                        // Examples of one entry are contiguous in exPool, so a single offset and
                        // length copy them all later.
                        val off = exPool.size
                        kept.forEach {
                            exPool.u8(it.sense)
                            exPool.z(it.ja)
                            exPool.z(it.en)
                        }
                        // The slot is the current column length, so slots count up from 0 in the
                        // order entries gain examples.
                        exSlot.put(id, exOff.size)
                        exOff.add(off); exLen.add(exPool.size - off)
                        exCount.add(kept.size); exSenses.add(senses.size)
                    }
                }
                // Progress is reported per bank, not per row.
                progress("examples", (i + 1f) / banks.size)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun dataOf(node: Map<*, *>) = node["data"] as? Map<String, Any?>

    // Collects sense nodes depth-first; a node whose data.content is "sense" is added whole, and
    // its children are not searched further.
    private fun sensesIn(node: Any?, out: MutableList<Map<*, *>>) {
        when (node) {
            is Map<*, *> -> {
                if (dataOf(node)?.get("content") == "sense") out += node
                else node.values.forEach { sensesIn(it, out) }
            }
            is List<*> -> node.forEach { sensesIn(it, out) }
            else -> {}
        }
    }

    /** Plain text of a structured-content tree. */
    private fun textOf(node: Any?, stripRt: Boolean = true): String = when (node) {
        is String -> node
        is Map<*, *> -> {
            // With stripRt, ruby readings are dropped so only base text remains; a map with no
            // content yields "".
            if (stripRt && node["tag"] == "rt") ""
            else textOf(node["content"] ?: "", stripRt)
        }
        is List<*> -> node.joinToString("") { textOf(it, stripRt) }
        else -> ""
    }

    /**
     * Marked Japanese: ruby rendered as RB_START base RB_MID reading RB_END,
     * the example-keyword span wrapped in KW_START..KW_END.
     */
    private fun markedJa(node: Any?): String = when (node) {
        is String -> node
        is List<*> -> node.joinToString("") { markedJa(it) }
        is Map<*, *> -> {
            // Ruby becomes base and reading between the RB markers; for example, content [漢, rt
            // かん] gives RB_START 漢 RB_MID かん RB_END. A ruby without any rt child yields just its
            // base.
            val tag = node["tag"]
            val data = node["data"]
            val content = node["content"] ?: ""
            when {
                tag == "ruby" -> {
                    val kids = content as? List<Any?> ?: listOf(content)
                    val base = kids.filterNot { it is Map<*, *> && it["tag"] == "rt" }
                        .joinToString("") { markedJa(it) }
                    // The reading keeps its own rt text, hence stripRt = false.
                    val reading = kids.filter { it is Map<*, *> && it["tag"] == "rt" }
                        .joinToString("") { textOf(it, stripRt = false) }
                    if (reading.isNotEmpty()) "$RB_START$base$RB_MID$reading$RB_END" else base
                }
                tag == "rt" -> ""
                // Keyword spans keep their inner markup, so ruby nested in a keyword is still
                // marked.
                data is Map<*, *> && data["content"] == "example-keyword" ->
                    "${KW_START}${markedJa(content)}$KW_END"
                else -> markedJa(content)
            }
        }
        else -> ""
    }

    // Finds example-sentence nodes under one sense and adds one Example per node with both a
    // Japanese and an English part; other nodes are searched recursively.
    private fun examplesIn(sense: Any?, out: MutableList<Example>, senseIndex: Int) {
        when (sense) {
            is Map<*, *> -> {
                val d = sense["data"]
                if (d is Map<*, *> && d["content"] == "example-sentence") {
                    // A child with no data map falls back to an empty map, so it matches neither
                    // branch and is ignored.
                    var ja = ""; var en = ""
                    (sense["content"] as? List<Any?> ?: listOf(sense["content"])).forEach { child ->
                        val data = ((child as? Map<*, *>)?.get("data") as? Map<*, *>)
                            ?: emptyMap<Any, Any>()
                        when (data["content"]) {
                            "example-sentence-a" -> {
                                val c = (child as Map<*, *>)["content"] ?: ""
                                ja = Py.strip(markedJa(c))
                            }
                            "example-sentence-b" -> {
                                val items = (child as Map<*, *>)["content"] as? List<Any?>
                                    ?: listOf((child as Map<*, *>)["content"])
                                // Only items tagged lang "en" are kept; with several, their texts
                                // are joined without a separator.
                                en = Py.strip(items.filter { it is Map<*, *> && it["lang"] == "en" }
                                    .joinToString("") { textOf(it) })
                            }
                        }
                    }
                    // Examples missing either language are dropped, so such a sense may keep none.
                    if (ja.isNotEmpty() && en.isNotEmpty()) out += Example(senseIndex, ja, en)
                } else sense.values.forEach { examplesIn(it, out, senseIndex) }
            }
            is List<*> -> sense.forEach { examplesIn(it, out, senseIndex) }
            else -> {}
        }
    }

    // ---------- rank tables ----------

    // Rank sources, kept separately and merged per (word, reading) in ranksFor:
    //   jpdbTr      : jpdb ranks with a reading
    //   jpdbKana    : jpdb ranks displayed with \u32D5, used for kana-mode order
    //   jpdbPlain   : jpdb ranks without a reading
    //   jiten       : anime, novel and global corpus ranks
    //   consolidated: BCCWJ_LUW, BCCWJ_SUW, ANIME_JDRAMA, INNOCENT_RANKED
    private val jpdbTr = RankTable(262_144)
    private val jpdbKana = RankTable(131_072)
    private val jpdbPlain = RankTable(262_144)
    private val jitenAnime = RankTable(262_144)
    private val jitenNovel = RankTable(524_288)
    private val jitenGlobal = RankTable(524_288)
    // Maps a key to its row index + 1 in consCols, so 0 from get means no row.
    private val consRow = RankTable(32_768)
    private val consCols = ArrayList<IntArray>()

    // Per-kana data computed in addWord. ranks holds, by index, consolidated BCCWJ, jpdb, jiten
    // novel and jiten anime ranks (0 if none). best is the lowest rank over these and jiten
    // global, or NO_RANK.
    private class Reading(val kana: String, val flags: Int) {
        val ranks = IntArray(4)
        var best = NO_RANK; var kanaRank = 0; var pitch: ByteArray? = null
    }

    // A written form; applies lists the indices of readings the form takes, and an empty array
    // means every reading.
    private class Form(val text: String, val flags: Int, val applies: IntArray)

    // Fills the rank tables from three kinds of sources in turn: jpdb term meta banks in name
    // order, three jiten CSVs, then the consolidated CSV.
    private fun loadRanks() {
        progress("frequency", 0f)
        ZipFile(src(DictSources.JPDB)).use { zip ->
            for (e in zip.entries().toList().filter { it.name.startsWith("term_meta_bank_") }.sortedBy { it.name }) {
                val json = JsonStream(zip.getInputStream(e).reader(Charsets.UTF_8).buffered(65_536))
                json.beginArray()
                while (json.hasNext()) {
                    @Suppress("UNCHECKED_CAST")
                    val row = json.readValue() as List<*>
                    val word = row[0] as String
                    // Rows whose second column is not "freq" carry no rank and are skipped.
                    if (row[1] != "freq") continue
                    val data = row[2]
                    if (data !is Map<*, *> || !data.containsKey("reading")) {
                        // No reading: a plain number or {"value": n}.
                        val rank = (if (data is Map<*, *>) data["value"] else data) as Number
                        // A plain rank is keyed by the word alone, so ranksFor uses it only when
                        // the written form equals the reading.
                        jpdbPlain.keep(RankTable.key(word), rank.toInt())
                        continue
                    }
                    val freq = data["frequency"]
                    val rank = (if (freq is Map<*, *>) freq["value"] else freq) as Number
                    // Keys join the word with the Py.hira form of the reading, the same way
                    // ranksFor and addWord build their keys.
                    val key = RankTable.key(word, Py.hira(data["reading"] as String))
                    jpdbTr.keep(key, rank.toInt())
                    // Ranks displayed with \u32D5 also go to the kana-mode table.
                    if (freq is Map<*, *> && '\u32D5' in freq["displayValue"]?.toString().orEmpty())
                        jpdbKana.keep(key, rank.toInt())
                }
            }
        }
        progress("frequency", 0.4f)
        /**
         * Each jiten line is split on commas; the word is in column 0, the reading in column 1,
         * and the rank in the last column. An empty reading falls back to the word itself.
         */
        for ((corpus, table) in listOf("anime" to jitenAnime, "novel" to jitenNovel, "global" to jitenGlobal)) {
            src(DictSources.jiten(corpus)).useLines { lines ->
                for (line in lines.drop(1)) {
                    val c = line.split(',')
                    // Rows with fewer than three columns or a non-numeric last column are skipped,
                    // including malformed lines.
                    if (c.size < 3 || !Py.isDigit(c.last())) continue
                    // Ranks are clamped to Int.MAX_VALUE, so very long digit strings that still
                    // fit a Long do not wrap.
                    table.keep(RankTable.key(c[0], Py.hira(c[1].ifEmpty { c[0] })),
                        c.last().toLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                }
            }
        }
        progress("frequency", 0.8f)
        src(DictSources.CONSOLIDATED).useLines { lines ->
            val rows = lines.iterator()
            val head = rows.next().split(',')
            // Column positions of the four wanted corpora, in CONS_COLS order, so ranks[i] is
            // always the same corpus across rows.
            val cols = CONS_COLS.map { head.indexOf(it) }
            while (rows.hasNext()) {
                val c = rows.next().split(',')
                // Rows with fewer fields than the header are skipped.
                if (c.size < head.size) continue
                val ranks = IntArray(4)
                var present = false
                cols.forEachIndexed { i, ci ->
                    val v = c[ci]
                    // Only positive integers count; blanks, zero and negatives leave the slot at
                    // 0.
                    if (Py.isDigit(v.trimStart('-')) && v.toLong() > 0) { ranks[i] = v.toLong().toInt(); present = true }
                }
                // Rows with none of the four ranks are not stored.
                if (!present) continue
                val key = RankTable.key(c[0], Py.hira(c[1].ifEmpty { c[0] }))
                val existing = consRow.get(key)
                // A repeated key overwrites the earlier row's ranks in place, so the last row
                // wins.
                if (existing > 0) consCols[existing - 1] = ranks
                else { consCols.add(ranks); consRow.set(key, consCols.size) }
            }
        }
        progress("frequency", 1f)
    }

    // Scratch output of ranksFor, reused for each candidate writing in addWord.
    private val tmpRanks = IntArray(5)

    /** Per-source best ranks of one (kanji, reading), zeros for gaps. */
    private fun ranksFor(word: String, reading: String, out: IntArray) {
        // Fills out with five per-source ranks for one writing and reading, using 0 where nothing
        // is known. Index 0 is consolidated BCCWJ_LUW, or BCCWJ_SUW when that is 0. Index 1 is
        // jpdb with a reading, else jpdb reading-less when the writing equals the reading. Index 2
        // is jiten novel, else INNOCENT_RANKED; index 3 is jiten anime, else ANIME_JDRAMA; index 4
        // is jiten global.
        val r = Py.hira(reading)
        val key = RankTable.key(word, r)
        val cons = consRow.get(key).let { if (it > 0) consCols[it - 1] else null }
        out[1] = jpdbTr.get(key).takeIf { it != 0 }
            ?: if (word == reading) jpdbPlain.get(RankTable.key(word)) else 0
        out[3] = jitenAnime.get(key).takeIf { it != 0 } ?: cons?.get(2) ?: 0
        out[2] = jitenNovel.get(key).takeIf { it != 0 } ?: cons?.get(3) ?: 0
        out[0] = if (cons != null) (cons[0].takeIf { it != 0 } ?: cons[1]) else 0
        out[4] = jitenGlobal.get(key)
    }

    // ---------- pitch, waller ----------

    private val accents = HashMap<Long, ByteArray>(262_144)

    // Reads tab-separated word, reading and accent-list lines, keyed like ranks. An empty reading
    // means the word itself.
    private fun loadAccents() {
        src(DictSources.KANJIUM).useLines { lines ->
            for (line in lines) {
                val c = line.split('\t')
                if (c.size < 3) continue
                val reading = c[1].ifEmpty { c[0] }
                val drops = ArrayList<Int>()
                // Accent values may be in parentheses and repeat. For example, "2,(0),2" gives
                // drops [2, 0]; values of 256 or more are dropped so each fits a byte.
                for (raw in c[2].split(',')) {
                    val s = Py.strip(Py.strip(raw), "()")
                    if (Py.isDigit(s)) {
                        // BigInteger parsing keeps over-long digit strings from overflowing before
                        // the range check.
                        val v = java.math.BigInteger(s)
                        if (v < java.math.BigInteger.valueOf(256) && v.toInt() !in drops) drops += v.toInt()
                    }
                }
                // Lines with no usable value leave no entry, so addWord keeps looking through its
                // other writings.
                if (drops.isNotEmpty())
                    accents[RankTable.key(c[0], Py.hira(reading))] = drops.map { it.toByte() }.toByteArray()
            }
        }
    }

    // Term to JLPT level 1..5. Insertion order is kept, so write visits terms in source order.
    private val waller = LinkedHashMap<String, Int>()

    // Reads one JSON object and keeps only values whose text is a whole number from 1 to 5; other
    // values are skipped.
    private fun loadWaller() {
        src(DictSources.WALLER).bufferedReader().use { r ->
            val obj = JsonStream(r).readValue() as Map<*, *>
            for ((k, v) in obj) {
                val level = "$v"
                if (Py.isDigit(level) && java.math.BigInteger(level) >= java.math.BigInteger.ONE &&
                    java.math.BigInteger(level) <= java.math.BigInteger.valueOf(5))
                    waller[k as String] = java.math.BigInteger(level).toInt()
            }
        }
    }

    // ---------- jmdict ----------

    /**
     * Entry records go to a temp file as they are parsed; write() copies them
     * into the output, remapping code ids and patching JLPT levels.
     */
    private lateinit var entriesFile: File

    // Open only during buildEntries; entriesSize tracks bytes written, which is each record's
    // offset in the temp file.
    private lateinit var entriesOut: BufferedOutputStream
    private var entriesSize = 0

    // A form of one entry that appears in the JLPT list; kanji tells whether it is one of the
    // entry's kanji forms.
    private class WallerRef(val entry: Int, val text: String, val kanji: Boolean, val level: Int)

    // Parallel per-entry columns indexed by entry position: JMdict seq, record offset in the temp
    // file, and total kept gloss count.
    private val eSeq = IntList(262_144)
    private val eOff = IntList(262_144)
    private val eGloss = IntList(262_144)
    private val eBits = IntList(262_144)   // bit 0: uk, bit 1: uk or no regular kanji form
    private val wallerRefs = ArrayList<WallerRef>(16_384)

    // postings: one row per (key, entry), grouped and sorted at write time
    private val pEntry = IntList(524_288)
    // Postings are four parallel columns indexed by posting number. pGroup is the key group,
    // pEntry the entry index, pPacked the packed bits built in addWord, and pKanaRank the rank
    // compared in kana mode.
    private val pGroup = IntList(524_288)
    private val pKanaRank = IntList(524_288)
    private val pPacked = IntList(524_288)

    // group keys: byte pool plus hash chains (gByHash -> first group, gNext -> next)
    private val keyPool = ByteBuf(8 shl 20)
    // Per group: offset and length of its UTF-8 key in keyPool, and the next group with the same
    // hash, or -1 at the end of the chain.
    private val gOff = IntList(524_288)
    private val gLen = IntList(524_288)
    private val gNext = IntList(524_288)
    private val gByHash = LongIntMap(1 shl 20)

    // per-entry serialized record: scratch dump reused for every entry
    private val rec = ByteBuf(65_536)
    /**
     * Positions of PoS/mark code bytes in the entries temp file, as
     * (pos shl 1), or 1 for marks; remapped to the sorted id tables at write time.
     */
    private val codeRefs = IntList(1_048_576)
    // Part-of-speech and mark names to temporary ids in first-seen order; write renumbers them by
    // sorted name.
    private val posIds = LinkedHashMap<String, Int>()
    private val markIds = LinkedHashMap<String, Int>()

    // Streams JMdict's top-level object and passes each element of "words" to addWord; every other
    // top-level value is skipped. The temp file is closed when the zip is done.
    private fun buildEntries(workDir: File) {
        progress("entries", 0f)
        entriesFile = File(workDir, "entries.tmp")
        entriesOut = BufferedOutputStream(entriesFile.outputStream(), 65_536)
        entriesOut.use {
        ZipFile(src(DictSources.JMDICT)).use { zip ->
            val e = zip.entries().toList().first { it.name.endsWith(".json") }
            val total = e.size.toFloat()
            val input = CountingStream(zip.getInputStream(e))
            val json = JsonStream(input.reader(Charsets.UTF_8).buffered(65_536))
            json.beginObject()
            while (json.hasNext()) {
                when (json.nextName()) {
                    "words" -> {
                        json.beginArray()
                        var count = 0
                        while (json.hasNext()) {
                            @Suppress("UNCHECKED_CAST")
                            addWord(json.readValue() as Map<String, Any?>)
                            // Progress is the ratio of input.count to the entry's size, reported
                            // every 5000 words.
                            count++
                            if (count % 5000 == 0) progress("entries", input.count / total)
                        }
                    }
                    else -> json.skipValue()
                }
            }
        }}
        progress("entries", 1f)
    }

    @Suppress("UNCHECKED_CAST")
    private fun addWord(w: Map<String, Any?>) {
        // JMdict ids are strings; they are stored as Int seq numbers, also used to find examples.
        val seq = (w["id"] as String).toInt()
        val kanji = w["kanji"] as List<Map<String, Any?>>
        val kana = w["kana"] as List<Map<String, Any?>>
        val senses = w["sense"] as List<Map<String, Any?>>

        // forms: kanji forms first (they key the senses), then pure kana
        val forms = ArrayList<Form>(kanji.size + kana.size)
        // Forms list: kanji forms first, so index < kanjiCount means kanji. A kanji form's applies
        // lists the readings that name it in appliesToKanji or use "*", and it is left empty when
        // every reading applies.
        for (k in kanji) {
            val text = k["text"] as String
            val applies = kana.indices.filter { ki ->
                val a = kana[ki]["appliesToKanji"] as? List<String> ?: listOf("*")
                a == listOf("*") || text in a
            }
            forms += Form(text, formFlags(k["tags"] as? List<String> ?: emptyList(), false) or
                if (k["common"] == true) F_COMMON else 0,
                if (applies.size == kana.size) intArrayOf() else applies.toIntArray())
        }
        // Each kana form applies to exactly its own reading index.
        for ((i, kn) in kana.withIndex()) {
            forms += Form(kn["text"] as String,
                formFlags(kn["tags"] as? List<String> ?: emptyList(), true) or
                    if (kn["common"] == true) F_COMMON else 0, intArrayOf(i))
        }

        val readings = kana.map { k ->
            Reading(k["text"] as String,
                readingFlags(k["tags"] as? List<String> ?: emptyList()) or
                if (k["common"] == true) R_COMMON else 0)
        }

        // ranks: each reading takes the best rank per source over its kanji
        // writings (no old or search-only forms, no rare ones); without any,
        // its kana is the written form
        val kanjiCount = kanji.size
        // For each reading, the writings are the kanji forms that apply to it, excluding old or
        // search-only forms. Candidates further drop writings that are rare. With no candidate,
        // the kana itself is looked up, as for kana-only words.
        for ((ri, reading) in readings.withIndex()) {
            val writings = forms.subList(0, kanjiCount)
                .filter { (ri in it.applies || it.applies.isEmpty()) && (it.flags and (F_OLD_KANJI or F_SEARCH_ONLY)) == 0 }
                .map { it.text }
            val candidates = writings
                .filter { t -> forms.subList(0, kanjiCount).none { it.text == t && (it.flags and F_RARE) != 0 } }
                .ifEmpty { listOf(reading.kana) }
            val ranks = IntArray(4); var global = 0
            for (k in candidates) {
                ranksFor(k, reading.kana, tmpRanks)
                // Per source, the lowest non-zero rank over candidates wins; for example,
                // candidates giving jpdb 3000 and 1200 store 1200.
                for (i in 0..3) if (tmpRanks[i] != 0 && (ranks[i] == 0 || tmpRanks[i] < ranks[i])) ranks[i] = tmpRanks[i]
                if (tmpRanks[4] != 0 && (global == 0 || tmpRanks[4] < global)) global = tmpRanks[4]
            }
            // kanaRank uses all writings, rare ones included, and takes their lowest non-zero
            // jpdbKana rank.
            val kanaRank = writings.map { jpdbKana.get(RankTable.key(it, Py.hira(reading.kana))) }
                .filter { it != 0 }.minOrNull() ?: 0
            // Ranks are clamped to 65535 so they fit the u16 fields.
            ranks.forEachIndexed { i, r -> reading.ranks[i] = minOf(r, 65535) }
            reading.kanaRank = minOf(kanaRank, 65535)
            val present = ranks.filter { it != 0 }
            // best is the lowest non-zero rank, with global used only when lower. For example,
            // ranks [1200, 800] with global 500 give 500, with global 900 give 800, and with no
            // ranks but global 3000 give 3000. With nothing at all, best is NO_RANK.
            var best = if (present.isNotEmpty()) present.min() else NO_RANK
            if (global != 0) best = if (present.isNotEmpty() && global >= best) best else global
            reading.best = if (present.isNotEmpty() || global != 0) best else NO_RANK
            // pitch: first writing with a known accent, then the kana itself
            for (key in (writings + reading.kana)) {
                // Pitch comes from the first writing with a known accent, and the kana is tried
                // last.
                val pitch = accents[RankTable.key(key, Py.hira(reading.kana))]
                if (pitch != null) {
                    reading.pitch = pitch
                    break
                }
            }
        }

        // ---- serialize ----
        val entryIdx = eSeq.size
        // The record's offset in the temp file; code positions and eOff are measured from the
        // start of that file.
        val base = entriesSize
        rec.clear()
        // Record layout starts with u32 seq, then the JLPT byte at offset 4 that write patches,
        // then a spare byte.
        rec.u32(seq); rec.u8(0); rec.u8(0)    // JLPT level (patched at write time), spare

        // Forms: count, then per form a zero-ended text, a flags byte, and the count and bytes of
        // the reading indices it applies to.
        rec.u8(forms.size)
        for (f in forms) {
            rec.z(f.text); rec.u8(f.flags); rec.u8(f.applies.size)
            for (a in f.applies) rec.u8(a)
        }
        // Readings: count, then per reading the kana, flags, four u16 source ranks, the u16
        // kanaRank, and a pitch count with its bytes.
        rec.u8(readings.size)
        for (r in readings) {
            rec.z(r.kana); rec.u8(r.flags)
            for (rr in r.ranks) rec.u16(rr)
            rec.u16(r.kanaRank)
            val pitch = r.pitch ?: EMPTY
            rec.u8(pitch.size); pitch.forEach { rec.u8(it.toInt() and 0xFF) }
        }

        // Counts kept glosses over all senses; orderOf ranks entries with more glosses first.
        var flatSense = 0
        rec.u8(senses.size)
        for (sense in senses) {
            val pos = sense["partOfSpeech"] as List<String>
            // Marks merge misc, field and dialect tags into one list, in that order.
            val marks = (sense["misc"] as? List<String> ?: emptyList()) +
                (sense["field"] as? List<String> ?: emptyList()) +
                (sense["dialect"] as? List<String> ?: emptyList())
            // Before each code byte, its absolute temp-file position is recorded in codeRefs with
            // bit 0 clear for part of speech and set for marks; write rewrites these bytes to
            // sorted ids.
            rec.u8(pos.size); for (s in pos) { codeRefs.add(((base + rec.size) shl 1)); rec.u8(posIds.getOrPut(s) { posIds.size }) }
            rec.u8(marks.size); for (s in marks) { codeRefs.add(((base + rec.size) shl 1) or 1); rec.u8(markIds.getOrPut(s) { markIds.size }) }
            val info = sense["info"] as? List<String> ?: emptyList()
            // At most four info strings are written per sense.
            rec.u8(info.take(4).size); for (s in info.take(4)) rec.z(s)
            val kApplies = sense["appliesToKanji"] as? List<String> ?: listOf("*")
            // Sense restrictions are stored as form and reading indices; "*" or no list writes a
            // zero count, meaning no restriction.
            val appK = if (kApplies == listOf("*")) emptyList() else (0 until kanjiCount).filter { kApplies.contains(forms[it].text) }
            rec.u8(appK.size); for (i in appK) rec.u8(i)
            val rApplies = sense["appliesToKana"] as? List<String> ?: listOf("*")
            val appR = if (rApplies == listOf("*")) emptyList() else (readings.indices).filter { rApplies.contains(readings[it].kana) }
            rec.u8(appR.size); for (i in appR) rec.u8(i)
            // Only the first 32 glosses of a sense are written.
            val glosses = (sense["gloss"] as List<Map<String, Any?>>).map { it["text"] as String }.take(32)
            rec.u8(glosses.size); for (g in glosses) rec.z(g)
            flatSense += glosses.size
        }

        // examples block; left empty when the sense counts disagree
        val slot = exSlot.get(seq)
        // Examples are copied only when the entry has them and the jitendex sense count equals
        // JMdict's, since otherwise the stored sense indices could point at the wrong sense.
        if (slot >= 0 && exSenses.get(slot) == senses.size) {
            rec.u8(exCount.get(slot))
            rec.bytes(exPool.array(), exOff.get(slot), exLen.get(slot))
        } else rec.u8(0)
        // empty trailing string
        rec.z("")

        // The whole record is appended to the temp file; rec is cleared and reused for the next
        // word.
        entriesOut.write(rec.array(), 0, rec.size)
        entriesSize += rec.size

        // side columns + search keys
        val usuallyKana = senses.any { "uk" in (it["misc"] as? List<String> ?: emptyList()) }
        // A regular kanji form is one that is not rare, search-only or old.
        val hasRegularKanji = forms.subList(0, kanjiCount).any { (it.flags and (F_RARE or F_SEARCH_ONLY or F_OLD_KANJI)) == 0 }
        eSeq.add(seq); eOff.add(base); eGloss.add(flatSense)
        // Bit 0 is set when any sense is marked uk; bit 1 when uk or when no regular kanji form
        // exists. write uses these bits to decide which JLPT forms may set the entry's level.
        eBits.add((if (usuallyKana) 1 else 0) or (if (usuallyKana || !hasRegularKanji) 2 else 0))

        for ((i, f) in forms.withIndex()) {
            // Each form found in the JLPT list records a reference; write resolves it to a level
            // for this entry.
            waller[f.text]?.let { wallerRefs += WallerRef(entryIdx, f.text, i < kanjiCount, it) }
        }

        // postings: one per distinct normalized form, plus hiragana variants
        val emitted = HashSet<String>(4)
        for ((i, f) in forms.withIndex()) {
            val raw = Py.nfkc(f.text)
            // Single ASCII characters and all-digit keys get no posting.
            if ((Py.length(raw) == 1 && Py.isAscii(raw)) || Py.isDigit(raw)) continue
            // A kanji form is credited to its first common reading among those it applies to, else
            // the first of them. A kana form uses its own reading.
            val rIdx = if (i < kanjiCount) {
                val choices = if (f.applies.isNotEmpty()) f.applies.toList() else readings.indices.toList()
                choices.firstOrNull { readings[it].flags and R_COMMON != 0 } ?: choices.firstOrNull() ?: 0
            } else i - kanjiCount
            // entries without a regular kanji form rank by jpdb's reading-less
            // rank, others by their reading's kana rank
            val kanjiRescue = !hasRegularKanji
            // Kana-mode rank: entries with no regular kanji form use the reading-less jpdb rank of
            // the form text, others the kanaRank of the chosen reading. A 0 becomes NO_RANK.
            val wrank = if (kanjiRescue) jpdbPlain.get(RankTable.key(f.text)).takeIf { it != 0 } ?: NO_RANK
                        else readings.getOrNull(rIdx)?.kanaRank?.takeIf { it != 0 } ?: NO_RANK
            // rb is the bit length of the reading's best rank. For example, best 800 gives 10 and
            // NO_RANK gives 21; this fits in bits 27..31.
            val rb = if (rIdx < readings.size) Py.bitLength(readings[rIdx].best) else Py.bitLength(NO_RANK)
            // packed: reading << 8 | form, bit 24 old/search-only, bit 25
            // rare/irregular, bit 26 not common, bits 27+ bit length of the
            // reading's best rank (bit 16 marks a hiragana variant)
            var packed = rIdx shl 8 or i or
                (if (f.flags and (F_OLD_KANJI or F_SEARCH_ONLY) != 0) 1 shl 24 else 0) or
                (if (f.flags and (F_RARE or F_IRREGULAR) != 0) 1 shl 25 else 0)
            // For example, reading 1 and form 0, common, not old or rare, with best rank 800, pack
            // to 256 or (10 shl 27).
            packed = packed or
                (if (f.flags and F_COMMON == 0) 1 shl 26 else 0) or (rb shl 27)
            if (emitted.add(raw)) addPosting(raw, entryIdx, packed, wrank)
            // dual key: index katakana kana forms under hiragana too
            if (i >= kanjiCount && kanjiCount > 0 && Py.hasKatakana(raw)) {
                val h = Py.hira(raw)
                if (emitted.add(h)) addPosting(h, entryIdx, packed or (1 shl 16), wrank)
            }
        }
    }

    // Finds the group for a key by walking its hash chain and comparing UTF-8 bytes, so colliding
    // hashes still give distinct groups. Without create, a missing key returns -1. Otherwise the
    // key is appended to keyPool and linked at the chain's end, or becomes the chain head when the
    // hash is new.
    private fun groupOf(key: String, create: Boolean): Int {
        val kb = key.toByteArray(Charsets.UTF_8)
        val h = RankTable.key(key)
        var i = gByHash.get(h)
        while (i >= 0) {
            val off = gOff.get(i); val len = gLen.get(i)
            if (len == kb.size && kb.indices.all { keyPool.array()[off + it] == kb[it] }) return i
            val next = gNext.get(i); if (next < 0) break; i = next
        }
        if (!create) return -1
        val idx = gOff.size
        gOff.add(keyPool.size); gLen.add(kb.size); gNext.add(-1)
        keyPool.bytes(kb, 0, kb.size)
        if (i >= 0) gNext.set(i, idx) else gByHash.put(h, idx)
        return idx
    }

    private fun addPosting(key: String, entry: Int, packed: Int, kanaRank: Int) {
        pGroup.add(groupOf(key, true)); pEntry.add(entry)
        pPacked.add(packed); pKanaRank.add(kanaRank)
    }

    // Decodes a group's key back from keyPool.
    private fun groupKey(g: Int) = String(keyPool.array(), gOff.get(g), gLen.get(g), Charsets.UTF_8)

    /** Posting order in a group: deterministic, query-independent semantic rank. */
    private fun orderOf(key: String): Comparator<Int> {
        // Kana-mode keys add the kana-rank step; other keys skip it.
        val kanaMode = Py.isKana(key)
        // Orders postings ascending, so the smaller value comes first at every step. Direct forms
        // come before hiragana variants, then normal before old or search-only, then non-rare
        // before rare. Next comes the kana rank in kana mode, a shorter rank bit length, and
        // common before not common. Finally more glosses, then a lower seq, break the remaining
        // ties.
        return Comparator { a, b ->
            val pa = pPacked.get(a); val pb = pPacked.get(b)
            var c = (pa.bitAt(16)).compareTo(pb.bitAt(16))           // hiragana variant
            if (c == 0) c = (pa.bitAt(24)).compareTo(pb.bitAt(24))   // old/search-only
            if (c == 0) c = (pa.bitAt(25)).compareTo(pb.bitAt(25))   // rare/irregular
            if (c == 0 && kanaMode) c = pKanaRank.get(a).compareTo(pKanaRank.get(b))
            if (c == 0) c = (pa ushr 27).compareTo(pb ushr 27)       // rank bit length
            if (c == 0) c = (pa.bitAt(26)).compareTo(pb.bitAt(26))   // not common
            if (c == 0) c = eGloss.get(pEntry.get(b)).compareTo(eGloss.get(pEntry.get(a)))
            if (c == 0) c = eSeq.get(pEntry.get(a)).compareTo(eSeq.get(pEntry.get(b)))
            c
        }
    }

    private fun Int.bitAt(i: Int) = (this ushr i) and 1

    // ---------- write ----------

    private fun write(out: File) {
        // Writes the output in four parts: a 64-byte header, symbol tables, the hash table and the
        // dump, then the entries, each placed at offsets stored in the header.
        progress("index", 0f)
        val groups = gOff.size
        // sort postings into groups (counting sort)
        val counts = IntArray(groups + 1)
        // Counting sort: counts[g + 1] first counts group g's postings; after the prefix sums,
        // counts[g] is where g starts. For example, groups [1, 0, 1] give counts [0, 1, 3] and
        // order [1, 0, 2], so insertion order is kept within each group.
        for (p in 0 until pGroup.size) counts[pGroup.get(p) + 1]++
        for (i in 0 until groups) counts[i + 1] += counts[i]
        val order = IntArray(pGroup.size)
        val fill = counts.copyOf(groups)
        for (p in 0 until pGroup.size) { val g = pGroup.get(p); order[fill[g]] = p; fill[g]++ }
        fun postings(g: Int) = (counts[g] until counts[g + 1]).map { order[it] }

        // ---- JLPT level per entry ----
        val wallerIndex = HashMap<String, Int>()
        // Maps each JLPT term to the entry that sorts first in the group of its nfkc key; terms
        // with no such group are left out.
        for (term in waller.keys) {
            val e = Py.nfkc(term)
            wallerIndex[term] = groupOf(e, false).takeIf { it >= 0 }?.let { group ->
                val order = orderOf(e)
                postings(group).minWithOrNull(order)!!.let { pEntry.get(it) }
            } ?: continue
        }
        val jlptLevels = ByteArray(eSeq.size)
        // A kanji form sets the level only if its entry is the term's first entry or is marked uk.
        // A kana form sets it only if the entry is uk or has no regular kanji form. Of several
        // matches, the highest level is kept.
        for (ref in wallerRefs) {
            val bits = eBits.get(ref.entry)
            val wanted = if (ref.kanji) wallerIndex[ref.text] == ref.entry || bits and 1 != 0
                         else bits and 2 != 0
            if (wanted && ref.level.toByte() > jlptLevels[ref.entry]) jlptLevels[ref.entry] = ref.level.toByte()
        }

        // ---- dumps ----
        val posList = posIds.keys.sorted(); val markList = markIds.keys.sorted()
        // Remaps first-seen ids to positions in the name-sorted lists written in the symbol
        // tables; the ids stay byte-sized.
        val posRemap = IntArray(posIds.size); for ((s, i) in posIds) posRemap[i] = posList.indexOf(s)
        val markRemap = IntArray(markIds.size); for ((s, i) in markIds) markRemap[i] = markList.indexOf(s)

        progress("index", 0.2f)
        // ---- hash table: open addressing by fnv1a of the key, slots hold dump
        // offsets; written out little-endian ----
        val htab = IntArray(TABLE_SIZE)
        val dump = ByteBuf(14 shl 20)
        // A single leading byte keeps every group at a non-zero offset, since a zero slot means
        // empty.
        dump.u8(0)                                               // offset 0 stays free: 0 marks an empty slot
        for (g in 0 until groups) {
            val key = groupKey(g)
            val sorted = postings(g).sortedWith(orderOf(key))
            val off = dump.size
            // Group layout: key bytes, a zero byte, a count capped at 255, and then per posting
            // the u32 entry offset plus reading, form and variant bytes. Postings past 255 are
            // dropped.
            dump.bytes(keyPool.array(), gOff.get(g), gLen.get(g))
            dump.u8(0); dump.u8(sorted.size.coerceAtMost(255))
            for (p in sorted.take(255)) {
                val packed = pPacked.get(p)
                // eOff is the record's offset in the temp file, which is copied whole, so it is
                // relative to entriesOff.
                dump.u32(eOff.get(pEntry.get(p)))
                dump.u8((packed ushr 8) and 0xFF); dump.u8(packed and 0xFF); dump.u8((packed ushr 16) and 0xFF)
            }
            // Linear probing from the key's fnv1a hash; the loop needs a free slot, which holds
            // while groups stay below TABLE_SIZE.
            var slot = DictFile.fnv1a(keyPool.array().copyOfRange(gOff.get(g), gOff.get(g) + gLen.get(g))) and (TABLE_SIZE - 1)
            while (htab[slot] != 0) slot = (slot + 1) and (TABLE_SIZE - 1)
            htab[slot] = off
            if (g % 20000 == 0) progress("index", g * .5f / groups + 0.2f)
        }
        // ---- header, symbol tables, hash table, dump, then the entries copied
        // with code ids remapped and JLPT levels patched ----
        val symbols = ByteBuf(4096); symbols.u8(posList.size)
        // Symbol tables: a count byte, then zero-ended part-of-speech names, then the same for
        // marks, all in sorted order.
        for (s in posList) symbols.z(s); symbols.u8(markList.size); for (s in markList) symbols.z(s)
        val symbolsSize = symbols.size
        // Section offsets follow from the fixed 64-byte header and the 4-byte table slots.
        val htabOff = 64 + symbolsSize; val dumpOff = htabOff + TABLE_SIZE * 4
        val entriesOff = dumpOff + dump.size
        out.parentFile?.mkdirs()
        val tmp = File(out.path + ".part")
        tmp.outputStream().buffered(65_536).use { os ->
            val hd = ByteBuf(64)
            hd.bytes(DictFile.MAGIC.toByteArray(Charsets.US_ASCII))
            // Header after the magic: table size, mask, hash-table offset, dump offset, entries
            // offset, entry count, symbol-table offset (64), and group count, padded with zeros to
            // 64 bytes.
            listOf(TABLE_SIZE, TABLE_SIZE - 1, htabOff, dumpOff, entriesOff, eSeq.size, 64, groups)
                .forEach { hd.u32(it) }
            while (hd.size < 64) hd.u8(0)
            os.write(hd.array(), 0, hd.size)
            os.write(symbols.array(), 0, symbols.size)
            val htabBuf = java.nio.ByteBuffer.allocate(TABLE_SIZE * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            htabBuf.asIntBuffer().put(htab)
            os.write(htabBuf.array())
            os.write(dump.array(), 0, dump.size)
            progress("index", 0.8f)
            val buf = ByteArray(1 shl 16)
            BufferedInputStream(entriesFile.inputStream(), 1 shl 16).use { input ->
                var streamPos = 0
                var codeAt = 0; var entryAt = 0
                while (true) {
                    val n = input.read(buf); if (n <= 0) break
                    val end = streamPos + n
                    // codeRefs are in ascending file order, so the refs inside the current chunk
                    // are handled in order and codeAt never goes back. ref ushr 1 is the position
                    // and bit 0 picks the table.
                    while (codeAt < codeRefs.size && codeRefs.get(codeAt) ushr 1 < end) {
                        val ref = codeRefs.get(codeAt)
                        val at = (ref ushr 1) - streamPos
                        val id = buf[at].toInt() and 0xFF
                        buf[at] = (if (ref and 1 == 0) posRemap[id] else markRemap[id]).toByte()
                        codeAt++
                    }
                    // Patches each entry's JLPT byte at offset + 4 once that byte lies in the
                    // current chunk; a 0 level leaves the written 0. Entries are in file order, so
                    // entryAt only moves forward.
                    while (entryAt < eOff.size && eOff.get(entryAt) + 4 < end) {
                        if (jlptLevels[entryAt].toInt() != 0)
                            buf[eOff.get(entryAt) + 4 - streamPos] = jlptLevels[entryAt]
                        entryAt++
                    }
                    os.write(buf, 0, n); streamPos = end
                }
            }
        }
        // The output is written under a .part name and renamed over out at the end; if renaming
        // fails, out is deleted and the rename is tried once more, and failure throws.
        entriesFile.delete()
        if (!tmp.renameTo(out)) { out.delete(); check(tmp.renameTo(out)) { "cannot place $out" } }
        progress("index", 1f)
    }

    // ---------- form flag encoding ----------

    private fun formFlags(tags: List<String>, kana: Boolean): Int {
        // Tags are matched in either spelling, covering kanji (rK) and kana (rk) tags; unknown
        // tags add nothing.
        var f = if (kana) F_KANA else 0
        for (t in tags) f = f or when (t) {
            "rK", "rk" -> F_RARE; "sK", "sk" -> F_SEARCH_ONLY
            "oK", "ok" -> F_OLD_KANJI; "iK", "ik", "io" -> F_IRREGULAR
            "ateji" -> F_ATEJI; "gikun" -> F_GIKUN; else -> 0
        }
        return f
    }

    // Only kana tags are mapped, and "ok" counts as rare for readings.
    private fun readingFlags(tags: List<String>): Int {
        var f = 0
        for (t in tags) f = f or when (t) {
            "rk", "ok" -> R_RARE; "sk" -> R_SEARCH_ONLY
            "ik" -> R_IRREGULAR; "gikun" -> R_GIKUN; else -> 0
        }
        return f
    }
}
