package com.jalnonia.jp.builder

/**
 * The dictionary download chain: every file, its URL, its expected size, an optional sha256
 * pin and its attribution.
 */
internal object DictSources {
    // Canonical file names.
    const val JMDICT = "jmdict-eng.json.zip"
    /**
     * These names are the first field of each Source in all; changing one changes the file that
     * entry is cached under.
     */
    const val JITENDEX = "jitendex-yomitan.zip"
    /**
     * The saved name differs from the last segment of its URL, so files are named by these
     * constants, not by the download.
     */
    const val JPDB = "jpdb-freq.zip"
    /**
     * This and the next two entries use raw-file URLs at a fixed commit and carry sha256 pins.
     */
    const val CONSOLIDATED = "consolidated.csv"
    /**
     * The jiten lists have no pin: their sha256 is null and their expected sizes are round
     * figures.
     */
    const val WALLER = "word_jlpt.json"
    /**
     * jiten("anime") gives "jiten_freq_anime.csv"; the three jiten lists differ only by mediaType
     * in their URLs.
     */
    const val KANJIUM = "kanjium_accents.txt"
    /**
     * Comes from the same jmdict-simplified 3.6.2 release as JMDICT.
     */
    const val KANJIDIC = "kanjidic2-en.json.zip"
    // Jiten frequency lists share the "jiten_freq_" prefix.
    fun jiten(list: String) = "jiten_freq_$list.csv"

    /**
     * Where the sources are fetched from: null for their own hosts; runs and tests set a loopback
     * stand-in (`http://127.0.0.1:<port>/dict-sources`), which serves each source under its file name.
     */
    @Volatile var mirror: String? = null

    /** The URL [s] is fetched from. */
    fun urlOf(s: Source): String = mirror?.let { it.trimEnd('/') + "/" + s.file } ?: s.url

    /** One downloadable file: cache name, URL, expected size, optional sha256 pin and credit line. */
    class Source(val file: String, val url: String, val bytes: Long, val sha256: String?, val credit: String)

    /** The full download chain, in order. */
    val all: List<Source> = listOf(
        Source(JMDICT, "https://github.com/dictpacker/jmdict-simplified/releases/download/3.6.2%2B20260504132921/jmdict-eng-3.6.2%2B20260504132921.json.zip", 11342637L, "72a1c5fc85454f39cb791fa6116926113423d62292e2007ef12c7519b9434a63", "JMdict (EDRDG), jmdict-simplified 3.6.2, CC BY-SA 4.0"),
        Source(JITENDEX, "https://github.com/yomidev/yomidev.github.io/releases/download/2026.05.05.0/jitendex-yomitan.zip", 38309582L, "02d6873eb174c9ba7a844d83e49f3da2bb1fb0223cf17039b0a70671f0aab69e", "Jitendex 2026-05-05 (Alex Sample), CC BY-SA 4.0"),
        Source(JPDB, "https://github.com/freqlister/jpdb-freq-list/releases/download/2022-05-09/Freq.JPDB_2022-05-10T03_27_02.930Z.zip", 6415686L, "5bda39a9e3b443b02199435ea723aa0555c891d1ce2c92ea7680163b72b07a0e", "JPDB frequency list, freqlister 2022-05-10"),
        Source(jiten("anime"), "https://api.jiten.moe/api/frequency-list/download?downloadType=csv&mediaType=1", 2_700_000L, null, "jiten.moe, CC BY-SA 4.0"),
        Source(jiten("novel"), "https://api.jiten.moe/api/frequency-list/download?downloadType=csv&mediaType=4", 4_100_000L, null, "jiten.moe, CC BY-SA 4.0"),
        Source(jiten("global"), "https://api.jiten.moe/api/frequency-list/download?downloadType=csv", 5_800_000L, null, "jiten.moe, CC BY-SA 4.0"),
        Source(CONSOLIDATED, "https://raw.githubusercontent.com/wordranker/japanese-word-ranks/71822e56a75c007b51cb8f0f905e0ef03b41b1a9/data/frequency/top25k-all-freq/consolidated.csv", 3_018_268L, "7f95ae6b0315fe134fcaef03bcb71fa0dea910661f31f1d79173d6d74a35c1fd", "japanese-word-ranks (wordranker)"),
        Source(WALLER, "https://raw.githubusercontent.com/wordranker/japanese-word-ranks/71822e56a75c007b51cb8f0f905e0ef03b41b1a9/data/jlpt/word_jlpt.json", 38_746L, "5b9ea870a63dc58d3072e303f61d9ec20f878e5db9706831e517ac9d23986dc6", "JLPT lists, Sam Example (jlpt-lists.example), CC BY"),
        Source(KANJIUM, "https://raw.githubusercontent.com/accentkeeper/kanjium/685d4d723d6d20bf9beb169103aeac188eb067ad/data/source_files/raw/accents.txt", 3_226_405L, "8bd0dd127dab32ceec94cb03ab1ba6b68858ea73421dfa1731af2f373deb4f20", "Kanjium pitch accents, CC BY-SA 4.0"),
        Source(KANJIDIC, "https://github.com/dictpacker/jmdict-simplified/releases/download/3.6.2%2B20260504132921/kanjidic2-en-3.6.2%2B20260504132921.json.zip", 1_253_429L, "f1856c4a6643fd46118391a97acce70d2a67a669a39140e3b1548f78bf83238c", "KANJIDIC2 (EDRDG), jmdict-simplified 3.6.2, CC BY-SA 4.0"),
    )
}
