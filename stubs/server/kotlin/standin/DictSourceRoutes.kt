package standin

// STAND-IN for the hosts the on-device dictionary build downloads its sources from (GitHub
// releases, raw.githubusercontent.com, api.jiten.moe; see jp/builder/DictSources). With
// DictSources.mirror = "<url>/dict-sources" the app asks this server for each source by its file
// name; the files are the data folder's dict-sources/<name> (Range requests are honoured). No
// sign-in. The sample files are small handmade sources in the real formats: the sources pinned by
// a sha256 in DictSources can't be matched by them, so the app refuses those (as it must).
//   GET /dict-sources/<name>

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

fun StandInServer.dictSourceRoutes() {
    route("GET", "/dict-sources/([^/]+)", auth = false) { c ->
        Reply.file(File(dataDir, "dict-sources/${c.groups[0]}"))
    }
}

object DictSourceFiles {
    /** The sample sources, under dict-sources/ of the data folder. */
    fun sample(dir: File) { write(File(dir, "dict-sources")) }

    /** Writes the ten source files, under the names jp/builder reads, into [dir]. */
    fun write(dir: File): File {
        dir.mkdirs()
        zip(File(dir, "jmdict-eng.json.zip"), "jmdict-eng.json", JMDICT)
        zip(File(dir, "jitendex-yomitan.zip"), "term_bank_1.json", JITENDEX)
        zip(File(dir, "jpdb-freq.zip"), "term_meta_bank_1.json",
            """[["食べる","freq",{"reading":"たべる","frequency":{"value":500,"displayValue":"500"}}],["アニメ","freq",1200]]""")
        for (l in listOf("anime", "novel", "global")) File(dir, "jiten_freq_$l.csv").writeText("Word,Reading,Rank\n食べる,たべる,300\n肉,にく,900\n")
        File(dir, "consolidated.csv").writeText("word,reading,BCCWJ_LUW,BCCWJ_SUW,ANIME_JDRAMA,INNOCENT_RANKED\n食べる,たべる,700,0,0,0\n")
        File(dir, "kanjium_accents.txt").writeText("食べる\tたべる\t2\n肉\tにく\t2\n")
        File(dir, "word_jlpt.json").writeText("""{"食べる": 5, "肉": 5}""")
        zip(File(dir, "kanjidic2-en.json.zip"), "kanjidic2-en.json", KANJIDIC)
        return dir
    }

    private fun zip(f: File, name: String, text: String) = ZipOutputStream(f.outputStream()).use {
        it.putNextEntry(ZipEntry(name)); it.write(text.toByteArray()); it.closeEntry()
    }

    private const val JMDICT = """{"words":[
        {"id":"1358280","kanji":[{"common":true,"text":"食べる","tags":[]}],"kana":[{"common":true,"text":"たべる","tags":[],"appliesToKanji":["*"]}],
         "sense":[{"partOfSpeech":["v1","vt"],"misc":[],"gloss":[{"lang":"eng","text":"to eat"}]}]},
        {"id":"1467640","kanji":[{"common":true,"text":"肉","tags":[]}],"kana":[{"common":true,"text":"にく","tags":[],"appliesToKanji":["*"]}],
         "sense":[{"partOfSpeech":["n"],"misc":[],"gloss":[{"lang":"eng","text":"meat"}]}]},
        {"id":"1180180","kanji":[],"kana":[{"common":true,"text":"アニメ","tags":[]}],
         "sense":[{"partOfSpeech":["n"],"misc":["abbr"],"gloss":[{"lang":"eng","text":"animation"}]}]}]}"""

    private const val JITENDEX = """[["食べる","たべる","","",0,[{"type":"structured-content","content":[{"tag":"div","data":{"content":"sense"},"content":[
        {"tag":"div","data":{"content":"example-sentence"},"content":[
          {"tag":"div","data":{"content":"example-sentence-a"},"content":[{"tag":"ruby","content":["肉",{"tag":"rt","content":"にく"}]},"を",{"tag":"span","data":{"content":"example-keyword"},"content":"食べる"}]},
          {"tag":"div","data":{"content":"example-sentence-b"},"content":[{"tag":"span","lang":"en","content":"eat meat"}]}]}]}]}],1358280,""]]"""

    private const val KANJIDIC = """{"characters":[
        {"literal":"食","readingMeaning":{"groups":[{"readings":[{"type":"ja_on","value":"ショク"},{"type":"ja_kun","value":"た.べる"}],"meanings":[{"lang":"en","value":"eat"}]}]},"misc":{"strokeCounts":[9],"grade":2,"jlptLevel":4,"frequency":328}},
        {"literal":"肉","readingMeaning":{"groups":[{"readings":[{"type":"ja_on","value":"ニク"}],"meanings":[{"lang":"en","value":"meat"}]}]},"misc":{"strokeCounts":[6],"grade":2,"jlptLevel":3,"frequency":968}}]}"""
}
