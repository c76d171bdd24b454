package com.jalnonia.v2

import com.jalnonia.Diag

//corridor of pages (±1)
internal class ReaderStateEnsureAnalysed(private val pageIdx: Int, private val state: ReaderState) : () -> Unit {
    override fun invoke() {
        for (j in pageIdx - 1..pageIdx + 1) {
            // Neighbours past either end of pages are skipped.
            val pg = state.pages.getOrNull(j) ?: continue
            // Empty pages have no line to index.
            if (pg.lastLine < pg.firstLine) continue
            val pa = state.paraAt(state.lines[pg.firstLine].start)
            // end-1 so a page ending exactly at a paragraph boundary doesn't touch the next one
            val pb = state.paraAt((state.lines[pg.lastLine].end - 1).coerceAtLeast(state.lines[pg.firstLine].start))
            // A failing paragraph gets empty words, so later paragraphs still get analysed.
            for (i in pa..pb) try { state.analyse(state.paras[i]) } catch (e: Exception) { Diag.report("reader:analyse", e, "para $i"); state.paras[i].words = emptyList() }
        }
    }
}
