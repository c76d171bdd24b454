package com.jalnonia.jp

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * DictFile: memory-maps an ODC2 dictionary and reads entries straight out of it.
 *
 * File layout: a little-endian header, an open-addressing key table (FNV-1a
 * hashed, linear probing) of offsets into a postings region. Each posting list
 * is the UTF-8 key + NUL, a u8 count, then 7 bytes per posting: a u32 entry
 * offset and two u8 indices (reading, form). The entries region holds what
 * [DictEntry] needs; string fields are UTF-8 + NUL terminator.
 */
class DictFile private constructor(
    private val buf: MappedByteBuffer,
    private val mask: Int,
    private val tableOffset: Int,
    private val postingsOffset: Int,
    private val entriesOffset: Int,
    val entryCount: Int,
    val keyCount: Int,
    private val posCodes: Array<String>,
    private val markCodes: Array<String>
) : Dict {

    /**
     * All entries indexed under [term], read straight off the mapped file in
     * posting order. DictEntry.entryIndex is the 0-based position of the entry
     * within this call's postings list.
     */
    override fun candidates(term: String): List<DictEntry> {
        // Kotlin encodes as UTF-8, the same encoding the stored keys are compared and hashed in,
        // so the hash must be computed over these exact bytes.
        val tbytes = term.toByteArray()
        // mask is tableSize - 1, so the home slot is the hash's low bits. For example, mask 1023
        // keeps 10 bits and gives a slot in 0..1023.
        var i = (fnv1a(tbytes) and mask)
        var nextEntry = 0 // entry index within the matched postings list
        // The probe cap ends the loop on a table with no empty slot. A key stored more than
        // MAX_PROBE slots past its home is never found.
        for (probe in 0 until MAX_PROBE) {
            val rel = buf.getInt(tableOffset + i * 4)
            // A zero slot marks an empty bucket and ends the chain, so no posting list may begin
            // at relative offset 0.
            if (rel == 0) return emptyList()
            val p = postingsOffset + rel
            if (keyMatches(p, tbytes)) {
                // Skip the key and its NUL to reach the u8 count, so one key holds at most 255
                // postings.
                var q = p + tbytes.size + 1
                val count = u8(q++)
                val out = ArrayList<DictEntry>(count)
                repeat(count) {
                    val eoff = buf.getInt(q)
                    // The second index is passed as formIdx, which readEntry uses to pick a form.
                    val reading = u8(q + 4); val form = u8(q + 5)
                    // The stride is 7 bytes though only 6 are read, so the last byte of each
                    // posting is skipped.
                    q += 7
                    out.add(readEntry(entriesOffset + eoff, reading, form, nextEntry++))
                }
                return out
            }
            i = (i + 1) and mask
        }
        return emptyList()
    }

    /**
     * Faults the key table's pages into memory by reading one int per 4 KiB
     * page. The reads are folded into a value that is checked, so they can't
     * be elided.
     */
    fun warmIndex() {
        // Clamped to the buffer limit so a table size larger than the file can't read past its
        // end.
        val end = minOf(tableOffset + (mask + 1) * 4, buf.limit())
        var fold = 0
        var off = tableOffset
        // One read per 4096-byte step touches each page once.
        while (off < end) { fold += buf.getInt(off); off += 4096 }
        // Using fold keeps the reads from being dropped. This throws only if the wrapped sum
        // equals Int.MIN_VALUE.
        if (fold == Int.MIN_VALUE) throw IllegalStateException()
    }

    /** True if the NUL-terminated key at [p] equals [tbytes]. */
    private fun keyMatches(p: Int, tbytes: ByteArray): Boolean {
        // Ensures the terminator byte at p + tbytes.size lies inside the buffer before anything is
        // read.
        if (p + tbytes.size >= buf.limit()) return false
        for (k in tbytes.indices) if (buf.get(p + k) != tbytes[k]) return false
        // The NUL check rejects a stored key that merely starts with term, such as "abc" when
        // looking up "ab".
        return buf.get(p + tbytes.size).toInt() == 0
    }

    private fun u8(p: Int): Int = buf.get(p).toInt() and 0xFF

    /**
     * Little-endian because open sets the buffer order. The mask gives 0..65535.
     */
    private fun u16(p: Int): Int = buf.getShort(p).toInt() and 0xFFFF

    private fun readEntry(p: Int, readingIdx: Int, formIdx: Int, entryIndex: Int): DictEntry {
        // Fields are read strictly in file order and each read advances s, so adding or reordering
        // a field shifts every later one.
        var s = p
        val seq = buf.getInt(s); s += 4
        val jlpt = u8(s++); val flags = u8(s++)
        val nForms = u8(s++)
        val forms = ArrayList<Form>(nForms)
        repeat(nForms) {
            val (text, after) = readStr(s); s = after
            val fl = u8(s++); val nTags = u8(s++)
            val tags = ArrayList<Int>(nTags)
            repeat(nTags) { tags.add(u8(s++)) }
            forms.add(Form(
                text = text,
                kana = fl and F_KANA != 0,
                common = fl and F_COMMON != 0,
                // Irregular spellings count as rare, old kanji as search-only.
                rare = fl and (F_RARE or F_IRREGULAR) != 0,
                searchOnly = fl and (F_SEARCH_ONLY or F_OLD_KANJI) != 0,
                info = tags
            ))
        }
        val nReadings = u8(s++)
        val readings = ArrayList<Reading>(nReadings)
        repeat(nReadings) {
            val (text, after) = readStr(s); s = after
            val fl = u8(s++)
            // Five LE u16 frequency ranks, passed to Reading in file order.
            val freqCorpus = u16(s); s += 2
            val freqJpdb = u16(s); s += 2
            val freqNovel = u16(s); s += 2
            val freqAnime = u16(s); s += 2
            val kanaRank = u16(s); s += 2
            val nPitch = u8(s++)
            val pitch = ArrayList<Int>(nPitch)
            repeat(nPitch) { pitch.add(u8(s++)) }
            readings.add(Reading(text, fl and R_COMMON != 0,
                freqCorpus, freqJpdb, freqNovel, freqAnime, kanaRank, pitch))
        }

        // All sense blocks are decoded so DictEntry.glosses/pos cover the whole
        // entry.
        val nSenses = u8(s++)
        val senses = ArrayList<Sense>(nSenses)
        val glosses = ArrayList<String>()
        val pos = HashSet<String>()
        repeat(nSenses) {
            val posCodes = this.posCodes
            val nsPos = u8(s++)
            val sensePos = ArrayList<String>(nsPos)
            // A code byte beyond the table's size throws ArrayIndexOutOfBoundsException.
            repeat(nsPos) { sensePos.add(posCodes[u8(s++)]) }
            val markCodes = this.markCodes
            val nsMarks = u8(s++)
            val marks = ArrayList<String>(nsMarks)
            repeat(nsMarks) { marks.add(markCodes[u8(s++)]) }
            val nsInfo = u8(s++)
            val info = ArrayList<String>(nsInfo)
            repeat(nsInfo) { val (t, after) = readStr(s); s = after; info.add(t) }
            val nsForms = u8(s++)
            val applyForms = ArrayList<Int>(nsForms)
            repeat(nsForms) { applyForms.add(u8(s++)) }
            val nsReadings = u8(s++)
            val applyReadings = ArrayList<Int>(nsReadings)
            repeat(nsReadings) { applyReadings.add(u8(s++)) }
            val nGloss = u8(s++)
            val senseGlosses = ArrayList<String>(nGloss)
            repeat(nGloss) { val (t, after) = readStr(s); s = after; senseGlosses.add(t) }
            senses.add(Sense(sensePos, senseGlosses, marks, info, applyForms, applyReadings))
            glosses.addAll(senseGlosses)
            pos.addAll(sensePos)
        }

        val nEx = u8(s++)
        val examples = ArrayList<Example>(nEx)
        repeat(nEx) {
            val sidx = u8(s++)
            val (ja, a1) = readStr(s); s = a1
            val (en, a2) = readStr(s); s = a2
            examples.add(Example(sidx, ja, en))
        }
        // The kanji info string is the entry's last field, so the offset after it is not needed.
        val (kanjiInfo, _) = readStr(s)

        // Out-of-range indices yield null, and each field below then falls back to its default.
        val reading = readings.getOrNull(readingIdx)
        val form = forms.getOrNull(formIdx)
        // JLPT 1..5 becomes "N1".."N5" and any other value becomes "". freqRank is the largest of
        // four of the reading's five ranks. With no form, isKana defaults to true.
        return DictEntry(
            kana = reading?.kana ?: form?.text ?: "",
            glosses = glosses,
            jlpt = if (jlpt in 1..5) "N$jlpt" else "",
            freqRank = reading?.let { maxOf(
                it.freqCorpus, it.freqJpdb, it.freqNovel, it.freqAnime
            ) } ?: 0,
            info = kanjiInfo,
            common = form?.common == true,
            isConjugating = pos.any { it in CONJUGATING },
            isSuru = "vs" in pos,
            isNoun = "n" in pos,
            isAdjNa = "adj-na" in pos,
            isAdverb = "adv" in pos,
            freqJpdb = reading?.freqJpdb ?: 0,
            freqAnime = reading?.freqAnime ?: 0,
            freqNovel = reading?.freqNovel ?: 0,
            freqCorpus = reading?.freqCorpus ?: 0,
            pitch = reading?.pitch ?: emptyList(),
            seq = seq,
            form = headwordOf(forms),
            forms = forms,
            readings = readings,
            senses = senses,
            pos = pos,
            usuallyKana = senses.any { it.usuallyKana },
            isKana = form?.kana ?: true,
            searchOnly = form?.searchOnly == true,
            rare = form?.rare == true,
            examples = examples,
            fromProper = flags and E_NAME != 0,
            entryIndex = entryIndex,
        )
    }

    /** NUL-terminated UTF-8 string at [p]; returns (text, offset one past the NUL). */
    private fun readStr(p: Int): Pair<String, Int> {
        var e = p
        // Stops at the buffer limit, so an unterminated string returns the rest of the file and an
        // offset one past the limit.
        while (e < buf.limit() && buf.get(e).toInt() != 0) e++
        val bytes = ByteArray(e - p) { buf.get(p + it) }
        // Kotlin's String(ByteArray) decodes UTF-8.
        return String(bytes) to (e + 1)
    }

    companion object {
        fun isOdc(path: File): Boolean {
            // The header runs through offset 35, and files of 64 bytes or less are rejected
            // outright.
            if (!path.isFile || path.length() <= 64) return false
            return RandomAccessFile(path, "r").use { raf ->
                val head = ByteArray(4)
                raf.readFully(head)
                String(head, Charsets.US_ASCII) == MAGIC
            }
        }

        fun open(path: File): DictFile {
            val file = RandomAccessFile(path, "r")
            // A file longer than Int.MAX_VALUE makes map throw, and every offset here is an Int
            // anyway.
            val buf = file.channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length())
            // Must come before any multi-byte read, because all header and body values are
            // little-endian.
            buf.order(ByteOrder.LITTLE_ENDIAN)
            // A mapped buffer stays valid after its channel is closed.
            file.close() // mapping survives the file

            val magic = ByteArray(4) { buf.get(it) }
            require(String(magic, Charsets.US_ASCII) == MAGIC) {
                "not an ODC2 dictionary: $path (${String(magic, Charsets.US_ASCII)})"
            }
            // Header fields: table_size, mask, table_off, postings_off,
            // entries_off, entry_count, codes_off, key_count.
            val tableSize = buf.getInt(4)
            val mask = buf.getInt(8)
            val tableOffset = buf.getInt(12)
            val postingsOffset = buf.getInt(16)
            val entriesOffset = buf.getInt(20)
            val entryCount = buf.getInt(24)
            val codesOffset = buf.getInt(28)
            val keyCount = buf.getInt(32)
            // Slot indices come from the hash and mask, so mask must equal tableSize - 1 for slots
            // to stay within the table.
            require(tableSize > 0 && mask == tableSize - 1) {
                "corrupt ODC2 header: $path"
            }

            val (posCodes, afterPos) = readCodes(buf, codesOffset)
            // The mark table starts right after the POS table, so the two must be read in this
            // order.
            val (markCodes, _) = readCodes(buf, afterPos)

            return DictFile(buf, mask, tableOffset, postingsOffset, entriesOffset,
                entryCount, keyCount, posCodes, markCodes)
        }

        const val MAGIC = "ODC2"
        private const val MAX_PROBE = 256

        /** Entry-level flags. */
        const val E_NAME = 1

        /** Form-level flag bits. */
        const val F_KANA = 1
        const val F_COMMON = 2
        const val F_RARE = 4
        const val F_SEARCH_ONLY = 8
        const val F_IRREGULAR = 0x10
        const val F_OLD_KANJI = 0x20

        /** Reading-level flag bits. */
        const val R_COMMON = 1

        /** FNV-1a 32-bit hash of [bytes]. */
        fun fnv1a(bytes: ByteArray): Int {
            var h = FNV_OFFSET
            // Int multiplication wraps, matching 32-bit unsigned FNV arithmetic bit for bit. Bytes
            // are widened unsigned, so 0x80..0xFF hash as 128..255.
            for (b in bytes) h = (h xor (b.toInt() and 0xFF)) * FNV_PRIME
            return h
        }

        private const val FNV_OFFSET = -2128831035 // 0x811C9DC5
        private const val FNV_PRIME = 16777619 // 0x01000193

        /**
         * The display headword for a whole entry: the first common, non-rare,
         * non-search-only form, else the first non-rare, non-search-only form,
         * else the first form.
         */
        fun headwordOf(forms: List<Form>): String =
            forms.firstOrNull { it.common && !it.rare && !it.searchOnly }?.text
                ?: forms.firstOrNull { !it.rare && !it.searchOnly }?.text
                ?: forms.firstOrNull()?.text ?: ""

        /**
         * Parse one count-prefixed table of NUL-terminated strings starting at
         * [p]; returns (codes, offset right after the table). Shared by the POS
         * and mark tables, which are laid out identically.
         */
        private fun readCodes(buf: MappedByteBuffer, p: Int): Pair<Array<String>, Int> {
            var q = p
            // The count is a u8, so a table holds at most 255 codes.
            val out = Array(buf.get(q++).toInt() and 0xFF) { i ->
                val end = generateSequence(q) { it + 1 }
                    .first { buf.get(it).toInt() == 0 }
                val bytes = ByteArray(end - q) { buf.get(q + it) }
                q = end + 1
                String(bytes)
            }
            return out to q
        }

        /** Part-of-speech codes whose words conjugate. */
        val CONJUGATING: Set<String> = setOf(
            "v1", "v1-s", "v5aru", "v5b", "v5g", "v5k",
            "v5k-s", "v5m", "v5n", "v5r", "v5r-i", "v5s", "v5t", "v5u", "v5u-s", "vk", "vs-i", "vs-s", "vs-c", "vz",
            "vn", "vr", "v-unspec", "adj-i", "adj-ix", "adj-ku", "adj-shiku", "adj-nari", "aux", "aux-v", "aux-adj",
            "cop", "v2a-s", "v2b-k", "v2d-s", "v2g-k", "v2g-s", "v2h-k", "v2h-s", "v2k-k", "v2k-s", "v2m-s", "v2n-s",
            "v2r-k", "v2r-s", "v2s-s", "v2t-k", "v2t-s", "v2w-s", "v2y-k", "v2y-s", "v2z-s", "v4b", "v4g", "v4h", "v4k",
            "v4m", "v4r", "v4s", "v4t"
        )
    }
}
