package com.jalnonia.local

/** Picks readable book files (.epub, .txt) out of a share listing. */
object BookScanner {

    enum class Format(val ext: String) { EPUB("epub"), TEXT("txt") }

    data class Candidate(val path: String, val format: Format, val size: Long)

    /**
     * Book files directly in the scan root or one level of subfolder deep,
     * sorted by path. Dotfiles and @-prefixed files are skipped.
     */
    fun scan(
        entries: List<SeriesScanner.Entry>,
        sizeOf: (String) -> Long = { 0L },
    ): List<Candidate> = entries
        .filterNot { it.isDirectory }
        .filter { it.path.substringAfterLast('/').let { n -> !n.startsWith(".") && !n.startsWith("@") } }
        .filter { it.path.count { c -> c == '/' } <= 1 }
        .mapNotNull { e ->
            val ext = e.path.substringAfterLast('.', "").lowercase()
            // sizeOf runs only for matched files.
            Format.entries.firstOrNull { it.ext == ext }?.let { Candidate(e.path, it, sizeOf(e.path)) }
        }
        .sortedBy { it.path }
}
