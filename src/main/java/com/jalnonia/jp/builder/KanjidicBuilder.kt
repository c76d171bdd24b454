/*
 * Streams the kanjidic2 archive's first JSON entry and writes one tab-separated line for each
 * character that has at least one on reading, kun reading or English meaning, then returns how
 * many lines it wrote. Only one character map is built at a time, because the reader walks the
 * top-level object token by token. Lines go to a sibling .part file, which is moved onto out only
 * after the writer and the archive are closed, so a failed run leaves out untouched.
 */
package com.jalnonia.jp.builder

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.Collections
import java.util.zip.ZipFile
import kotlin.math.floor

/** Builds a tab-separated kanji table from the kanjidic2 JSON archive. */
object KanjidicBuilder {

    @Throws(IOException::class)
    fun build(sources: File, out: File): Int {
        val part = File(out.path + ".part")
        var n = 0
        part.bufferedWriter().use { w ->
            ZipFile(File(sources, DictSources.KANJIDIC)).use { z ->
                val entry = Collections.list(z.entries()).first { it.name.endsWith(".json") }
                val js = JsonStream(BufferedReader(InputStreamReader(z.getInputStream(entry), Charsets.UTF_8), 65536))
                js.beginObject()
                while (js.hasNext()) {
                    if (js.nextName() != "characters") {
                        js.skipValue()
                        continue
                    }
                    js.beginArray()
                    while (js.hasNext()) {
                        @Suppress("UNCHECKED_CAST")
                        val c = js.readValue() as Map<String, Any?>
                        @Suppress("UNCHECKED_CAST")
                        val rm = c["readingMeaning"] as? Map<String, Any?> ?: continue
                        @Suppress("UNCHECKED_CAST")
                        val groups = rm["groups"] as? List<Map<String, Any?>> ?: continue
                        if (groups.isEmpty()) continue
                        val on = ArrayList<String>()
                        val kun = ArrayList<String>()
                        val meanings = ArrayList<String>()
                        for (g in groups) {
                            @Suppress("UNCHECKED_CAST")
                            for (r in (g["readings"] as? List<Map<String, Any?>>) ?: emptyList()) {
                                when (r["type"]) {
                                    "ja_on" -> on += r["value"] as String
                                    "ja_kun" -> kun += r["value"] as String
                                }
                            }
                            @Suppress("UNCHECKED_CAST")
                            for (m in (g["meanings"] as? List<Map<String, Any?>>) ?: emptyList()) {
                                if (m["lang"] == "en") meanings += m["value"] as String
                            }
                        }
                        if (meanings.isEmpty() && on.isEmpty() && kun.isEmpty()) continue
                        @Suppress("UNCHECKED_CAST")
                        val misc = c["misc"] as? Map<String, Any?> ?: emptyMap()
                        // Only the first listed stroke count is used, and a missing or empty list
                        // gives 0.
                        var sc = (misc["strokeCounts"] as? List<*>)?.firstOrNull()
                        if (sc == null) sc = 0

                        val line = listOf(
                            c["literal"] as String,
                            on.joinToString(","),
                            kun.joinToString(","),
                            meanings.take(5).joinToString(";") { it.replace(";", ",") },
                            py(sc),
                            py(misc["grade"]),
                            py(misc["jlptLevel"]),
                            py(misc["frequency"]),
                        )
                        w.write(line.joinToString("\t"))
                        w.write("\n")
                        n++
                    }
                }
            }
        }
        // When the first rename fails, out is deleted and the rename is tried once more; a second
        // failure makes check throw IllegalStateException and leaves the .part file in place.
        if (!part.renameTo(out)) {
            out.delete()
            check(part.renameTo(out)) { "cannot place $out" }
        }
        return n
    }

    /**
     * Formats a numeric column: null, false, 0L and 0.0 give "0", a Double with no fractional part
     * loses its .0 (3.0 gives "3", 2.5 stays "2.5"), and anything else uses toString.
     */
    private fun py(v: Any?): String =
        if (v == null || v == 0L || v == false || v == 0.0) "0" else if (v is Double) {
            if (v == floor(v)) {
                v.toLong().toString()
            } else {
                v.toString()
            }
        } else if (v is Long) {
            v.toString()
        } else {
            v.toString()
        }
}
