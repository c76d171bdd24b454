package com.jalnonia.jp

/**
 * Parses mecab-ipadic dump output into [Tok]s.
 *
 * Line format:
 *   surface \t pos,pos1,pos2,pos3,conjRaw,conjForm,lemma,reading,pron
 * A single '*' in the lemma, reading or conjForm field means "no value" (matching the
 * live tokenizer's orStar() mapping). An "EOS" line ends a record; blank lines are skipped.
 */
object MecabFormat {

    /** Null when the line has no tab (malformed). */
    fun parseLine(line: String): Tok? {
        // Only the first tab splits, so a surface can never contain a tab.
        val tab = line.indexOf('\t')
        if (tab < 0) return null
        val surface = line.substring(0, tab)
        // Fields are counted after the tab: 0 pos, 1 pos1, 5 conjForm, 6 lemma, 7 reading. A short
        // line falls back as if those fields were "*".
        val parts = line.substring(tab + 1).split(',')
        return Tok(
            surface = surface,
            base = parts.getOrNull(6)?.takeIf { it != "*" } ?: surface,
            reading = parts.getOrNull(7)?.takeIf { it != "*" } ?: "",
            pos = parts.getOrNull(0) ?: "",
            pos2 = parts.getOrNull(1) ?: "",
            conj = parts.getOrNull(5)?.takeIf { it != "*" } ?: "",
        )
    }

    /** Split a full dump into one [Tok] list per EOS-delimited record. */
    fun parseAll(dump: String): List<List<Tok>> {
        val records = mutableListOf<List<Tok>>()
        var cur = mutableListOf<Tok>()
        for (raw in dump.lineSequence()) {
            // Stripping CR lets CRLF dumps still match "EOS".
            val line = raw.trimEnd('\r')
            when {
                line == "EOS" -> {
                    records.add(cur)
                    cur = mutableListOf()
                }
                line.isEmpty() -> Unit // skip blank lines
                else -> parseLine(line)?.let { cur.add(it) }
            }
        }
        // A trailing record without EOS is kept only when non-empty. An EOS with no tokens before
        // it still adds an empty record.
        if (cur.isNotEmpty()) records.add(cur)
        return records
    }
}
