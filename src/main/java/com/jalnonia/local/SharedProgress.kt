package com.jalnonia.local

import com.jalnonia.jp.Json

/**
 * A média-mappában lévő, eszközönkénti haladás-fájlok ({@code .oros/progress-<id>.json}) egyesítése:
 * ugyanarra a videóra mindig a friss {@code at} nyer.
 */
object SharedProgress {
    const val DIR = ".oros"

    data class Entry(val positionMs: Long, val durationMs: Long, val updatedAt: Long)

    /** Az eszközönkénti fájlnév ({@code progress-<id>.json}). */
    fun fileName(deviceId: String) = "progress-$deviceId.json"

    /** Több haladás-fájlt egyesít: kulcsonként a friss {@code at} az úr. Hibás fájl kimarad,
     *  nem dönti le a többit. */
    fun merge(files: Collection<String>): Map<String, Entry> {
        val out = HashMap<String, Entry>()
        for (text in files) {
            for ((key, e) in parse(text)) {
                val prev = out[key]
                // A strictly newer at replaces the stored entry. On a tie, the file that came
                // first keeps it. For example, at 100 vs 100 keeps the first, and 100 vs 101 takes
                // the second.
                if (prev == null || e.updatedAt > prev.updatedAt) out[key] = e
            }
        }
        return out
    }

    /** Egy haladás-fájl kulcsai: {@code { útvonal: { pos, dur, at } }}. */
    fun parse(text: String): Map<String, Entry> {
        // A parse error or a non-object root yields an empty map, so one bad file cannot break
        // merge.
        val root = (try { Json.parse(text) } catch (e: Exception) { null }) as? Map<*, *> ?: return emptyMap()
        val out = HashMap<String, Entry>()
        for ((k, v) in root) {
            val m = v as? Map<*, *> ?: continue
            // Entries missing pos or at are dropped, while a missing dur becomes 0.
            val pos = (m["pos"] as? Number)?.toLong() ?: continue
            val dur = (m["dur"] as? Number)?.toLong() ?: 0L
            val at = (m["at"] as? Number)?.toLong() ?: continue
            out[k as String] = Entry(pos, dur, at)
        }
        return out
    }

    /** A bejegyzéseket kulcs szerint rendezett JSON-ná írja. */
    fun render(entries: Map<String, Entry>): String {
        val sb = StringBuilder("{\n")
        // Sorted keys make the output identical for the same entries.
        for ((i, e) in entries.entries.sortedBy { it.key }.withIndex()) {
            if (i > 0) sb.append(",\n")
            val (k, v) = e
            sb.append("  \"").append(escape(k)).append("\": {\"pos\": ").append(v.positionMs)
                .append(", \"dur\": ").append(v.durationMs).append(", \"at\": ").append(v.updatedAt).append('}')
        }
        return sb.append("\n}\n").toString()
    }

    private fun escape(s: String) = buildString {
        for (ch in s) when {
            ch == '"' -> append("\\\"")
            ch == '\\' -> append("\\\\")
            ch == '\n' -> append("\\n")
            ch == '\r' -> append("\\r")
            ch == '\t' -> append("\\t")
            ch.code < 0x20 -> append("\\u%04x".format(ch.code))
            else -> append(ch)
        }
    }
}
