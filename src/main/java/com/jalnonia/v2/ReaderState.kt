package com.jalnonia.v2

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES30
import com.jalnonia.Ai
import com.jalnonia.AnkiHelper
import com.jalnonia.Config
import com.jalnonia.Diag
import com.jalnonia.DictInstall
import com.jalnonia.NewsAudio
import com.jalnonia.OrosApi
import com.jalnonia.ReadingLayer
import com.jalnonia.book.Ruby
import com.jalnonia.book.WholeBook
import com.jalnonia.jp.Slices
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

private const val AI_SENTENCES_AROUND = 3

/**
 * Reader for a book or article: the text is laid out as horizontal lines or
 * vertical columns, paged or scrolling, and dictionary words can be tapped to
 * open a card (slices, Anki mining, AI explanation, error reports).
 */
class ReaderState(private val doc: ReaderDoc) : GameState {

    internal class Para(val idx: Int, val text: String, val offset: Int,
                        val heading: Boolean, val chapter: Int,
                        val ruby: List<Ruby>) {
        // filled by the background analysis (null until then)
        @Volatile var words: List<OrosApi.XRTWord>? = null
        @Volatile var wordStarts: IntArray = IntArray(0)
        @Volatile var furi: List<Span> = emptyList()
        val analysed: Boolean get() = words != null
    }
    internal class Span(val start: Int, val end: Int, val reading: String)

    private class Sel(val para: Int, val word: Int, val start: Int, val end: Int)

    internal var mineState = 0  // 0 idle · 1 sending · 2 sent · 3 failed
    internal var mineMsg = ""
    @Volatile private var flagState = 0  // 0 idle · 1 sending · 2 reported · 3 failed
    internal val ai = CardAi("reader")

    @Volatile internal var paras = emptyList<Para>()
    @Volatile private var xrt: OrosApi.XRT? = null
    @Volatile private var analysing = -1                // page whose paragraphs are being analysed
    // a dictionary install/delete bumps ReadingLayer.generation; the book is then
    // re-analysed (only while no card is open)
    @Volatile private var layerGen = ReadingLayer.generation
    private val relayering = AtomicBoolean(false)

    private var sel: Sel? = null
    private var card: DictCard.Entry? = null
    private var sliceIdx = 0
    private var slices = emptyList<Slices.Slice>()
    private var cardBelow: Boolean? = null           // latched card side; reset on select
    // the sentence around the selection, for the AI request and the Anki card
    private var sentence: IntRange? = null

    private var appRef: App? = null
    @Volatile private var whole: WholeBook? = null
    @Volatile private var header: ReaderHeader? = null
    private var headerSlot: ReaderHeader.Slot? = null
    private var headerImgRequested = false
    private var headerShelfY = 0
    // header bitmaps decoded off the GL thread, uploaded in draw
    internal val headerImgPending: ConcurrentLinkedQueue<Bitmap> = ConcurrentLinkedQueue()
    private var headerLines = 0            // lines the header occupies at the top of page 1
    // track id of the header's audio bar, once drawn
    private var audioTrack: String? = null
    private var holdingAudio = false
    @Volatile private var error: String? = null
    // restored position (char offset), consumed by the next layout()
    private var resumeOffset = 0
    private var prefs = ReaderPrefs()
    // font swap requested by a prefs change, applied on the GL thread at the top of draw()
    @Volatile private var pendingFont = -1
    private var settingsOpen = false

    // ── layout (valid for the current size+prefs) ──
    private var laidOutFor = ""
    private var text = ""
    internal var lines = emptyList<Line>()
    internal var pages = emptyList<Page>()
    private val advances = HashMap<Char, Float>()
    private var advKey = ""
    private var geomKey = ""
    // advance prefix sums for each line of the current page
    private var lineCum = emptyList<FloatArray>()

    // ── drawing state ──
    private var size = 0; private var margin = 0f
    private var topBar = 0f; private var bottomBar = 0f
    private var pitch = 0f                    // line spacing in px (size*gap)
    private var pageTop = 0f                  // content region top (below top bar)
    // horizontal scroll position of the vertical scrolling mode
    private var scrollX = 0f
    private var dragX = 0f; private var flingX = 0f
    private var page = 0
    private var animTime = 0f
    private var flagStateFor = ""   // the card's term the last rendered flag state was for

    override fun init(app: App) {
        // A GL re-init runs init again; the place being read stays.
        val at = position()
        appRef = app
        app.scrollY = 0f
        prefs = ReaderPrefs.load(app.context, doc.kind)
        // switch the font only when it differs from the loaded one
        if (prefs.fontIdx != app.sdfFontIdx) pendingFont = prefs.fontIdx
        // horizontal drag and fling: scroll the vertical scrolling mode, turn pages otherwise
        app.onHorizontalScroll = { total ->
            if (scrolls() && prefs.vertical) {
                // onHorizontalScroll passes the running total of the drag, so only the change
                // since the last call is applied. Totals of 30 then 50 move the view by 20.
                scrollX -= total - dragX
                dragX = total; flingX = 0f
            }
        }
        app.onHorizontalFling = { vy ->
            dragX = 0f
            if (scrolls() && prefs.vertical) flingX = -vy
            else {
                // Vertical text pages run right to left, so the swipe direction is reversed.
                // Swipes slower than 600 dp/s do nothing.
                val d = if (prefs.vertical) -1 else 1
                when {
                    vy > app.density * 600f  -> turn(d)
                    vy < -app.density * 600f -> turn(-d)
                }
            }
        }

        load(app, at)
    }

    /** Opens the book and analyses its paragraphs on a background thread. */
    private fun load(app: App, at: Int?) {
        thread(name = "reader-load") {
            try {
                val src = doc.open(app)
                val wb = try { WholeBook.build(src) } finally { src.close() }
                resumeOffset = at ?: doc.resumeAt(app, wb)
                layerGen = ReadingLayer.generation
                val analyzed = ReadingLayer.analyzeParagraphs(wb.entries.map { it.text }, doc.id)
                paras = wb.entries.mapIndexed { i, e ->
                    Para(i, e.text, e.offset, e.heading, e.chapter, e.ruby)
                }
                xrt = analyzed
                laidOutFor = ""   // (again) laid out around resumeOffset, its paragraphs analysed anew
                header = doc.header()
                // the book is the last write: drawing waits for it
                whole = wb
                Diag.crumb("reader", "${doc.title()}: ${wb.entries.size} paragraphs, ${wb.charCount} chars")
            } catch (e: Exception) {
                Diag.report("reader:load", e, doc.id)
                error = e.message ?: "failed to open"
            }
        }
    }

    // ── preference changes ──

    /** Applies new prefs: persist, keep the reading position, re-layout on the next
     *  draw, and queue a font switch when it changed. */
    private fun apply(p: ReaderPrefs) {
        val app = appRef ?: return
        val fontChanged = p.fontIdx != prefs.fontIdx
        // Read before prefs change, because position() depends on the current layout.
        val at = position() ?: resumeOffset
        prefs = p
        ReaderPrefs.save(app.context, p, doc.kind)
        laidOutFor = ""          // forces a re-layout on the next draw
        resumeOffset = at
        if (fontChanged) pendingFont = p.fontIdx
    }

    /** The char offset of what the reader is looking at — top line's start (scroll)
     *  or the current page's first character (pages). */
    private fun position(): Int? = if (scrolls())
        topLine()?.start
    else
        pages.getOrNull(page)?.charStart

    // ── analysis ──

    /** Fills a paragraph's words, word starts and furigana spans from the analysis. */
    internal fun analyse(p: Para) {
        if (p.analysed) return
        val a = xrt
        val words = a?.cues?.getOrNull(p.idx)?.words?.toList() ?: emptyList()
        // Prefix sums of surface lengths. Surfaces "今日", "は", "晴れ" give [0, 2, 3].
        val wstart = IntArray(words.size) { var o = 0; for (k in 0 until it) o += words[k].surface.length; o }
        val spans = ArrayList<Span>()
        // the book's own ruby comes first; word furigana only fills ranges no ruby covers
        val rubySpans = p.ruby.map { Span(p.offset + it.start, p.offset + it.end, it.reading) }
        spans.addAll(rubySpans)
        words.forEachIndexed { wi, w ->
            for (s in w.furigana) {
                val fs = p.offset + wstart[wi] + s.charIdx
                val fe = fs + s.charCount
                // Half-open ranges overlap when each one starts before the other ends; a word
                // reading touching any ruby char is skipped.
                if (rubySpans.none { it.start < fe && fs < it.end }) spans.add(Span(fs, fe, s.reading))
            }
        }
        spans.sortBy { it.start }
        // The analysis was replaced while these spans were built, so they are dropped; the
        // paragraph stays unanalysed and is picked up again after the re-analysis.
        if (xrt !== a) return   // dictionaries reloaded mid-analysis → drop stale spans
        // Assigning words last means a reader that sees words non-null also sees this paragraph's
        // wordStarts and furi, because all three fields are volatile.
        p.wordStarts = wstart; p.furi = spans; p.words = words   // words last: gates isDictWord
    }

    /** A dictionary install/delete bumped the generation: re-analyse the book on a
     *  background thread and drop every paragraph's words so they are rebuilt.
     *  Skipped while a card or selection is open. */
    private fun relayerIfDictionariesChanged() {
        val gen = ReadingLayer.generation
        // Clearing words under an open card would leave sel and card pointing at word indices that
        // no longer exist, so the rebuild waits until nothing is selected.
        if (gen == layerGen || card != null || sel != null) return
        val wb = whole ?: return
        // Only one re-analysis thread runs at a time; the flag is cleared in finally, even when
        // the pipeline throws.
        if (!relayering.compareAndSet(false, true)) return
        thread(name = "reader-relayer") {
            try {
                // Records whether an analysis existed before this run, so "Dictionary ready" is
                // toasted only when the first analysis appears.
                val hadAnalysis = xrt != null
                val next = ReadingLayer.analyzeParagraphs(wb.entries.map { it.text }, doc.id)
                xrt = next
                // Nulling words makes analysed false, so analyse() rebuilds each paragraph from
                // the new xrt; analysing = -1 lets the current page be queued again.
                for (p in paras) { p.words = null; p.furi = emptyList(); p.wordStarts = IntArray(0) }
                layerGen = gen
                analysing = -1
                Diag.crumb("reader", "layer rebuilt for dictionary generation $gen")
                if (!hadAnalysis && next != null)
                    Diag.toast("Dictionary ready", true)
            } catch (e: Exception) {
                Diag.report("reader:relayer", e, doc.id)
                layerGen = gen   // don't retry a pipeline that just throws
            } finally {
                relayering.set(false)
            }
        }
    }

    /** Analyses the paragraphs of page [pageIdx] on a background thread, once per page. */
    private fun ensureAnalysed(pageIdx: Int) {
        if (analysing == pageIdx) return
        // Set before the thread starts, so the per-frame call queues one thread per page; layout()
        // and the re-analysis reset it to -1.
        analysing = pageIdx
        // a failing paragraph is reported and left without words; the others still get analysed
        thread(name = "reader-analyse", block = ReaderStateEnsureAnalysed(pageIdx, this))
    }

    // ── navigation ──

    /** Page turn: moves the page, saves the position and closes any open card. */
    private fun turn(dir: Int) {
        if (pages.isEmpty()) return
        closeCard()
        val next = page + dir
        if (next in pages.indices) { page = next; save() }
    }

    private fun topLine(): Line? {
        if (lines.isEmpty()) return null
        // scrollX for vertical, the shared app.scrollY for horizontal
        val scroll = if (prefs.vertical) scrollX else appRef?.scrollY ?: 0f
        return lines[(scroll / pitch).toInt().coerceIn(0, lines.size - 1)]
    }

    /** Saves the reading position. */
    private fun save() {
        val app = appRef ?: return
        position()?.let { doc.saveProgress(app, it) }
    }

    /** Paragraph containing a global char offset (binary search). */
    internal fun paraAt(abs: Int): Int {
        var lo = 0; var hi = paras.size - 1
        // Finds the last paragraph whose offset is <= abs. The midpoint rounds up so that lo = m
        // always makes progress. With offsets [0, 10, 25], abs 12 gives 1. Offsets before the
        // first paragraph give 0, and an empty list also returns 0, so callers check for emptiness
        // first.
        while (lo < hi) { val m = (lo + hi + 1) / 2; if (paras[m].offset <= abs) lo = m else hi = m - 1 }
        return lo
    }

    /** (paraIdx, wordIdx) under a global char offset, or null if it isn't analysed yet. */
    private fun wordAt(abs: Int): Pair<Int, Int>? {
        if (paras.isEmpty()) return null
        val pi = paraAt(abs)
        val p = paras[pi]; val rel = abs - p.offset
        val ws = p.words ?: return null
        if (rel !in p.text.indices || ws.isEmpty()) return null
        val starts = p.wordStarts; var lo = 0; var hi = starts.size - 1; var wi = -1
        // Finds the last word start <= rel. With wordStarts [0, 2, 3], rel 2 gives word 1 and rel
        // 5 gives word 2.
        while (lo <= hi) { val m = (lo + hi) / 2; if (starts[m] <= rel) { wi = m; lo = m + 1 } else hi = m - 1 }
        return if (wi >= 0) pi to wi else null
    }

    /** True if word [w] of a paragraph resolves to a dictionary entry. */
    private fun isDictWord(p: Para, w: Int): Boolean = p.words?.getOrNull(w)?.dictIdx?.let { it >= 0 } == true

    /** First dictionary word on the current page. */
    private fun firstWordOnPage(): Pair<Int, Int>? {
        val pg = pages.getOrNull(page) ?: return null
        if (pg.lastLine < pg.firstLine) return null
        val from = lines[pg.firstLine].start; val to = lines[pg.lastLine].end
        // search includes `from`
        return nextDictWord(from - 1, 1, from, to)
    }

    /** Next dictionary word from [abs0] in direction [dir] (±1), bounded to [from, to).
     *  Forward, only word starts count; backward, the scan jumps to the start of
     *  each word it passes. */
    private fun nextDictWord(abs0: Int, dir: Int, from: Int, to: Int): Pair<Int, Int>? {
        var abs = abs0
        while (true) {
            abs += dir
            if (abs < from || abs >= to) return null
            val hit = wordAt(abs) ?: continue
            val p = paras[hit.first]
            val start = p.offset + p.wordStarts[hit.second]
            // Forward, a hit in the middle of a word is passed over, so the search never lands on
            // the word it started in.
            if (dir > 0 && start != abs) continue   // step onto the next word's first char
            if (isDictWord(p, hit.second)) return hit
            // Backward, the scan jumps to the word's first char, so the next step lands in the
            // preceding word rather than walking through this one.
            if (dir < 0) abs = start
        }
    }

    /** Moves the open card to the next/previous dictionary word on the current page. */
    private fun stepWord(dir: Int) {
        val s = sel ?: return
        val pg = pages.getOrNull(page) ?: return
        val from = lines[pg.firstLine].start; val to = lines[pg.lastLine].end
        // right: from the selection's last char; left: from its first char
        nextDictWord(if (dir > 0) s.end - 1 else s.start, dir, from, to)?.let { select(it.first, it.second) }
    }

    /** Selects word [wi] of paragraph [pi]: computes its slices and surrounding
     *  sentence and opens the dictionary card. */
    private fun select(pi: Int, wi: Int) {
        val p = paras[pi]; val w = p.words?.getOrNull(wi) ?: return
        val s0 = p.offset + p.wordStarts[wi]
        sel = Sel(pi, wi, s0, s0 + w.surface.length)
        ai.clear(); cardBelow = null
        mineState = 0
        mineMsg = ""
        // the word's bounds in p.text
        val b0 = p.wordStarts[wi]; val b1 = b0 + w.surface.length
        slices = try {
            ReadingLayer.slices(doc.id)?.let { it.enumerate(p.text, b0, b1) } ?: emptyList()
        } catch (e: Exception) {
            Diag.report("reader:slices", e)
            emptyList()
        }
        sliceIdx = 0
        // the sentence around the word, bounded by 。！？!?
        var a = b0; var c = b1
        // Example: in "雨だ。今日は晴れ。" with 今日 at [3,5), the scan stops at a = 3 and c = 8, then the
        // terminator makes c = 9. The sentence is paragraph chars 3 until 9.
        while (a > 0 && p.text[a - 1] !in "。！？!?\n") a--
        while (c < p.text.length && p.text[c] !in "。！？!?") c++
        if (c < p.text.length) c += 1   // include the terminator itself
        sentence = (p.offset + a) until (p.offset + c)
        card = cardFor(p, wi)
    }

    /** Focuses slice [i] of the open card. */
    private fun selectSlice(i: Int) {
        val s = sel ?: return
        if (i !in slices.indices || i == sliceIdx) return
        sliceIdx = i; ai.clear(); mineState = 0
        card = cardFor(paras[s.para], s.word)
    }

    private fun closeCard() { sel = null; card = null; slices = emptyList(); sentence = null; ai.clear(); cardBelow = null; mineState = 0 }

    /** The card for word [wi] of [p]: the focused slice when one past the first is
     *  focused, else the word's own dictionary entry. */
    private fun cardFor(p: Para, wi: Int): DictCard.Entry? {
        val w = p.words?.getOrNull(wi) ?: return null
        val x = xrt; val dicts = x?.dict
        val slice = slices.getOrNull(sliceIdx)
        // Slice 0 shows the word's own dictionary entry; only later slices use the slice's entry.
        return if (slice != null && sliceIdx > 0) DictCard.entryFor(slice)
               else if (w.dictIdx >= 0 && dicts != null && w.dictIdx < dicts.size)
                   DictCard.entryFor(dicts[w.dictIdx], w.surface, w.inflection, w.furigana)
               else null
    }

    /** Reports the open card as an analysis mistake, with the paragraph's words. */
    internal fun flagCurrent() {
        // A second report is ignored while one is in flight; flagState is set to 1 before the
        // thread starts.
        if (flagState == 1) return
        val app = appRef ?: return
        val api = app.api ?: run { Diag.toast("No server to report to"); return }
        val s = sel ?: return; val card = card ?: return
        val p = paras.getOrNull(s.para) ?: return; val words = p.words ?: return
        val x = xrt; val dicts = x?.dict
        val wstart = p.wordStarts.getOrNull(s.word) ?: 0
        val body = JSONObject().apply {
            put("app_version", "0.284")
            put("engine_version", xrt?.version ?: 0)
            put("item_id", doc.id)
            put("season", 0)
            put("episode", p.chapter)
            put("cue_start_ms", p.idx.toLong())        // paragraph ordinal
            put("cue_text", p.text)
            put("surface", card.surface)
            put("span_start", wstart)
            put("span_end", wstart + card.surface.length)
            put("base", card.term)
            put("reading", card.reading)
            put("inflection", card.inflection)
            put("jlpt", card.jlpt)
            put("from_series", card.series)
            put("meanings", JSONArray(card.meanings))
            put("slices", JSONArray().also { arr -> slices.forEach { arr.put(it.surface) } })
            put("words", JSONArray().also { arr -> words.forEach { w ->
                if (w.surface.isBlank()) return@forEach
                val e = dicts?.getOrNull(w.dictIdx)
                arr.put(JSONObject().put("surface", w.surface).put("base", e?.term ?: "")
                    .put("reading", w.reading).put("inflection", w.inflection)
                    .put("freq", e?.freq ?: 0).put("series", e?.series ?: false))
            } })
        }
        flagState = 1
        thread(name = "flag-report") {
            val ok = try { api.reportEngineFlag(body) } catch (e: Exception) { Diag.report("flag:send", e); false }
            flagState = if (ok) 2 else 3
            Diag.crumb("flag", "reader reported ${card.surface} → ${card.term} (${if (ok) "ok" else "failed"})")
        }
    }

    /** Adds the open card to Anki, with the sentence and its furigana. */
    private fun mine() {
        val app = appRef ?: return; val card = card ?: return; val s = sel ?: return
        // mineState is set to 1 before the thread starts, so repeat taps are ignored until the
        // result is in.
        if (mineState == 1) return   // send already in flight
        if (!app.anki.isAvailable()) { mineState = 3; mineMsg = "!"; Diag.toast("AnkiDroid is not installed"); return }
        if (!app.anki.hasPermission()) {
            app.onMainThread?.invoke(Runnable { (app.context as? Activity)?.let { app.anki.requestPermission(it) } })
            mineState = 3; mineMsg = "!"   // grant, then tap again
            return
        }
        val p = paras[s.para]; val words = p.words ?: return
        val sentRange = sentence ?: (s.start until s.end)
        // Sentence ranges are global offsets, so they index the laid-out text directly.
        val sentText = text.substring(sentRange.first, sentRange.last + 1).trim()
        val sentWords = words.filterIndexed { i, _ ->
            val ws = p.offset + p.wordStarts[i]; ws < sentRange.last + 1 && ws + words[i].surface.length > sentRange.first
        }
        var term = ReadingUtils.buildFuriganaReading(card.term, card.furigana)
        if (term.isEmpty()) term = card.reading.ifEmpty { card.term }
        val src = listOfNotNull(doc.title(),
            whole?.chapterTitles?.getOrNull(p.chapter)?.takeIf { it.isNotBlank() }
        ).distinct().joinToString(" · ")
        val data = AnkiHelper.CardData(
            expression = card.term, reading = term,
            meaning = card.meanings.joinToString("; "), sentence = sentText,
            source = src,
            sentenceFurigana = ReadingUtils.buildFuriganaSentence(sentWords),
            jlpt = card.jlpt)
        mineState = 1; mineMsg = "…"
        // into the deck chosen in the Anki setup
        thread(name = "reader-mine", block = ReaderStateMine(app, data, this, card))
    }

    /** Toggles the AI explanation of the selected word in its sentence. */
    private fun explain() {
        val app = appRef ?: return
        ai.toggle(app) {
            val s = sel ?: return@toggle null
            val p = paras[s.para]
            val range = sentence ?: (s.start until s.end)
            val source = if (doc.kind == ReaderPrefs.Kind.ARTICLE) Ai.Source.ARTICLE else Ai.Source.BOOK
            // Converted to paragraph-relative offsets for sentencesAround.
            val context = sentencesAround(p.text, range.first - p.offset, range.last + 1 - p.offset)
            val sentenceText = text.substring(range.first, range.last + 1).trim()
            CardAi.Ask(sentenceText, context, card?.term, source, doc.title())
        }
    }

    /** The span widened by up to 3 sentences on each side. */
    private fun sentencesAround(para: String, start: Int, end: Int): String {
        val term = "。！？!?\n"
        var lo = start.coerceIn(0, para.length)
        // Each round moves back to the start of the previous sentence, so up to three sentences
        // before the span are kept.
        repeat(AI_SENTENCES_AROUND) { if (lo > 0) while (--lo > 0 && para[lo - 1] !in term) {} }
        var hi = end.coerceIn(lo, para.length)
        // Each round takes in one more sentence, including its terminator.
        repeat(AI_SENTENCES_AROUND) { if (hi < para.length) { while (hi < para.length && para[hi] !in term) hi++
                                            if (hi < para.length) hi++ } }
        return para.substring(lo, hi).trim()
    }

    // ── geometry ──

    /** Line pitch (× font size); furigana adds room above each line. */
    private fun gap() = prefs.lineGap + (if (prefs.furigana) 0.45f else 0f)

    /** Scrolls continuously rather than turning pages. */
    private fun scrolls() = !prefs.paginate

    /** Scroll extent of the vertical scrolling mode. */
    private fun maxScrollX(rc: RC): Float =
        (lines.size * pitch - (rc.w - margin * 2)).coerceAtLeast(0f)

    /** Advance (px) of one char along the line, cached per layout key. In vertical
     *  text only Latin is measured; everything else takes a full square cell. */
    private fun advance(rc: RC, c: Char): Float = advances.getOrPut(c) {
        // In vertical text every non-Latin char advances exactly one font size, so each column
        // cell is square.
        if (prefs.vertical) (if (isLatin(c)) rc.measureText(c.toString(), size) else size.toFloat())
        else rc.measureText(c.toString(), size)
    }

    /** Latin-ish: below the CJK blocks and not whitespace, plus long dashes. */
    private fun isLatin(c: Char) = (c < '\u2E80') && !c.isWhitespace() || c in "—―"

    /** Chars drawn rotated 90° in vertical lines: Latin, long marks, dashes and brackets. */
    private fun rotated(c: Char) = isLatin(c) || c in "ー〜～…‥（）「」『』〈〉《》【】［］｛｝〔〕―－–"

    /** Small kana, nudged toward the cell corner in vertical text. */
    private fun isSmallKana(c: Char) = c in "ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ"

    /** 。、sit at the cell's upper right when upright in a column. */
    private fun isVertPunct(c: Char) = c in "。、，．"

    /** Chars that should never start a line (kinsoku). */
    private fun noLineStart(c: Char) = c in "。、，．！？!?」』）〕］｝〉》・ー〜～…‥ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ"

    /** Opening brackets that should never end a line. */
    private fun noLineEnd(c: Char) = c in "「『（〔［｛〈《"

    /** One laid-out line: a row (horizontal) or a column (vertical). */
    internal class Line(val start: Int, val end: Int)
    internal class Page(val firstLine: Int, val lastLine: Int, val charStart: Int, val chapter: Int)

    /** Breaks the book into lines of at most [maxLen] px, then cuts pages of
     *  [pageExtent] px (never across a chapter start), and restores the position. */
    private fun layout(rc: RC, maxLen: Float, pageExtent: Float) {
        val wb = whole ?: return
        val key = "$size/${prefs.fontIdx}/${prefs.vertical}"
        /**
         * Cached advances depend on size, font and orientation; any change to those empties the
         * cache.
         */
        if (advKey != key) { advances.clear(); advKey = key }

        val t0 = System.currentTimeMillis()
        val sb = StringBuilder(wb.charCount + 16)
        val built = ArrayList<Line>(wb.charCount / 30 + 16)
        val lineChapters = ArrayList<Int>()
        val chapterStarts = HashSet<Int>()
        var lastChapter = -1
        for (p in paras) {
            val base = sb.length
            sb.append(p.text)
            if (p.chapter != lastChapter) { chapterStarts.add(built.size); lastChapter = p.chapter }
            val n = p.text.length
            var from = 0
            var i = 0
            while (true) {
                var w = 0f
                var broke = false
                while (i < n) {
                    val c = p.text[i]
                    w += advance(rc, c)
                    // The i > from test keeps at least one char on every line, so a char wider
                    // than maxLen still advances.
                    if (w > maxLen && i > from) {
                        // Kinsoku: a closing mark that overflows stays on this line, together with
                        // any that follow, so such a line can run past maxLen.
                        if (noLineStart(c)) {
                            // keep closing chars on this line
                            i++
                            while (i < n && noLineStart(p.text[i])) i++
                        } else {
                            // move an opening bracket to the next line
                            val prev = i - 1
                            // An opening bracket just before the break moves down with the
                            // overflowing char, unless it is the line's only char.
                            if (noLineEnd(p.text[prev]) && prev > from) i = prev
                        }
                        built.add(Line(base + from, base + i)); lineChapters.add(p.chapter)
                        from = i
                        broke = true
                        break
                    }
                    i++
                }
                // The next line starts measuring at `from` with w back at 0.
                if (broke) continue
                built.add(Line(base + from, base + n)); lineChapters.add(p.chapter)
                // One separator char per paragraph, so the next paragraph's base is this
                // paragraph's end + 1.
                sb.append('\n')
                break
            }
        }
        text = sb.toString()
        headerLines = headerSlots(rc)
        /**
         * Empty placeholder lines reserve room for the header at the top of page 1; drawHeader
         * paints into them.
         */
        repeat(headerLines) { built.add(0, Line(0, 0)); lineChapters.add(0, 0) }
        lines = built

        val pageList = ArrayList<Page>()
        if (scrolls()) {
            if (built.isNotEmpty()) pageList.add(Page(0, built.size - 1, built[0].start, lineChapters[0]))
        } else {
            // Lines per page. A pageExtent of 1000 px at a pitch of 82 px gives 12.
            val per = (pageExtent / pitch).toInt().coerceAtLeast(1)
            var first = 0
            while (first < built.size) {
                var last = (first + per - 1).coerceAtMost(built.size - 1)
                // The scan starts at first + 1, so a chapter that begins on the page's first line
                // stays there and never produces an empty page.
                for (j in first + 1..last) if (j in chapterStarts) { last = j - 1; break }
                pageList.add(Page(first, last, built[first].start, lineChapters[first]))
                first = last + 1
            }
        }
        /**
         * An empty book still gets one page with lastLine -1; every reader of pages checks
         * lastLine < firstLine.
         */
        if (pageList.isEmpty()) pageList.add(Page(0, -1, 0, 0))
        pages = pageList

        // restore the last-read position (char offset)
        page = pages.indexOfLast { it.charStart <= resumeOffset }.coerceAtLeast(0)
        if (scrolls()) {
            // Picks the first line ending after the offset; an offset of 0 means the top.
            val ln = if (resumeOffset > 0) built.indexOfFirst { it.end > resumeOffset }.coerceAtLeast(0) else 0
            if (prefs.vertical) scrollX = ln * pitch else appRef?.scrollY = ln * pitch
        }
        geomKey = ""
        analysing = -1   // page content changed → re-analyse the new page's paragraphs
        Diag.crumb("reader", "laid out ${lines.size} ${if (prefs.vertical) "columns" else "lines"}, ${pages.size} pages in ${System.currentTimeMillis() - t0} ms")
    }

    /** Height of the article header (image, audio bar, byline) in whole line pitches;
     *  0 in vertical mode or without a header. */
    private fun headerSlots(rc: RC): Int {
        if (prefs.vertical) return 0
        val h = header ?: return 0
        var px = 0f
        if (h.imageOf != null) px += (rc.w - margin * 2) * 9f / 16f + rc.dp(12f)  // 16:9 image
        if (h.audioOf != null) px += rc.dp(52f) + rc.dp(12f)                      // player bar
        if (h.byline.isNotEmpty()) px += rc.textHeight(rc.sp(12)) + rc.dp(10f)    // byline
        if (px <= 0f) return 0
        // Rounded up to whole lines: 500 px of header at a pitch of 82 px takes 7 lines.
        return kotlin.math.ceil((px / pitch).toDouble()).toInt()
    }

    /** Measures the advance prefix sums of the current page's lines, once per page and layout. */
    private fun ensureGeometry(rc: RC) {
        // The key includes laidOutFor, so a re-layout refreshes the sums even when the page index
        // has not changed.
        val key = "$page/$laidOutFor"
        if (geomKey == key) return
        val pg = pages[page]
        lineCum = if (pg.lastLine < pg.firstLine) emptyList() else
            (pg.firstLine..pg.lastLine).map { i ->
                val ln = lines[i]
                // Holds one entry per char plus a trailing one. arr[k] is the leading edge of char
                // k and the last entry is the line length. "あいう" at 40 px per char gives [0, 40,
                // 80, 120].
                val arr = FloatArray(ln.end - ln.start + 1)
                var x = 0f
                for (ci in ln.start until ln.end) { x += advance(rc, text[ci]); arr[ci - ln.start + 1] = x }
                arr
            }
        geomKey = key
    }

    // ── per-frame tick ──
    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        relayerIfDictionariesChanged()

        // keep the news audio held while a card is open over an article with audio
        val wantHold = card != null && audioTrack != null
        // NewsAudio.hold is called only when the wanted state changes.
        if (wantHold != holdingAudio) { holdingAudio = wantHold; NewsAudio.hold(wantHold) }

        for (act in actions) {
            // While the settings sheet is open it takes every action, and BACK or MENU close it.
            if (settingsOpen) {
                if (act == Action.BACK || act == Action.MENU) settingsOpen = false
                continue
            }
            if (card != null) {
                when (act) {
                    // Returning drops the rest of this frame's actions, so one BACK does not also
                    // leave the reader.
                    Action.BACK  -> { if (ai.open) ai.clear() else closeCard(); return }
                    Action.LEFT  -> stepWord(-1)
                    Action.RIGHT -> stepWord(+1)
                    Action.UP    -> if (ai.text != null) ai.scrollBy(-3) else selectSlice(sliceIdx - 1)
                    Action.DOWN  -> if (ai.text != null) ai.scrollBy(+3) else selectSlice(sliceIdx + 1)
                    Action.SELECT, Action.MINE -> mine()
                    Action.EDIT -> { val appNow = appRef ?: continue; if (ai.available(appNow)) explain() }
                    Action.MENU -> { val appNow = appRef ?: continue; if (ai.available(appNow)) explain() }
                    else -> {}
                }
            } else when (act) {
                Action.BACK  -> { save(); app.goBack(); return }
                Action.LEFT, Action.UP   -> turn(-1)
                Action.PREV_CUE, Action.REWIND -> turn(-1)
                Action.RIGHT, Action.DOWN -> turn(+1)
                Action.NEXT_CUE, Action.FORWARD -> turn(+1)
                Action.SELECT -> firstWordOnPage()?.let { select(it.first, it.second) }
                Action.MENU  -> settingsOpen = true
                else -> {}
            }
        }
    }

    // ── draw ──
    override fun draw(app: App, rc: RC) {
        animTime += 0.016f
        // The font is swapped here on the GL thread. Cached advances and the layout are
        // invalidated because glyph widths change.
        if (pendingFont >= 0) {
            val idx = pendingFont; pendingFont = -1
            try { app.loadSdfAtlas(idx); rc.sdfAtlas = app.sdfAtlas } catch (e: Exception) { Diag.report("reader:font", e) }
            advances.clear(); advKey = ""; laidOutFor = ""
        }
        rc.bg()

        size = rc.sp(prefs.fontSize)
        margin = rc.dp(prefs.margin.toFloat())
        topBar = rc.dp(40f); bottomBar = rc.dp(36f)
        pitch = size * gap()
        val vertical = prefs.vertical
        // line length along the reading axis, page extent across it
        val lineLen = if (vertical) rc.h - topBar - bottomBar - margin else rc.w - margin * 2
        val pageExtent = if (vertical) rc.w - margin * 2 else rc.h - topBar - bottomBar - margin
        pageTop = topBar + margin / 2f

        val wb = whole
        val err = error
        if (err != null) {
            rc.text("Couldn't open this book: $err", margin, rc.h / 2f, rc.sp(16), 0.9f, 0.3f, 0.3f)
        } else if (wb == null) {
            rc.text("Opening…", margin, rc.h / 2f, rc.sp(16), rc.dimR, rc.dimG, rc.dimB)
            rc.spinner(rc.w / 2f, rc.h / 2f + rc.dp(40f), animTime)
        } else {
            val key = "${rc.w}x${rc.h}/$size/${prefs.fontIdx}/${prefs.margin}/" +
                "${prefs.lineGap}/${prefs.furigana}/$vertical/${prefs.paginate}"
            if (laidOutFor != key) {
                // A size change (rotation) keeps the place being read; apply() sets it itself.
                if (laidOutFor.isNotEmpty()) position()?.let { resumeOffset = it }
                layout(rc, lineLen, pageExtent)
                laidOutFor = key
            }
            ensureGeometry(rc)
            ensureAnalysed(page)

            if (vertical) drawPageVertical(rc) else drawPage(rc)

            if (scrolls() && vertical) {
                // horizontal scroll with decaying fling
                app.contentHeight = 0f
                val fx = flingX
                if (fx != 0f) {
                    // The fling is in px/s and each frame is taken as 0.016 s. A 1000 px/s fling
                    // moves 16 px, then drops to 920 px/s; it stops once below 20 px/s.
                    scrollX += fx * 0.016f
                    flingX = fx * 0.92f
                    if (Math.abs(flingX) < 20f) flingX = 0f
                }
                scrollX = scrollX.coerceIn(0f, maxScrollX(rc))
            } else if (scrolls()) {
                // content height for the shared vertical scroller
                app.contentHeight = pageTop + lines.size * pitch + bottomBar + margin
                // cover text scrolled under the top and bottom bars
                rc.solid(0f, 0f, rc.w.toFloat(), topBar, rc.bgR, rc.bgG, rc.bgB)
                rc.solid(0f, rc.h - bottomBar, rc.w.toFloat(), bottomBar, rc.bgR, rc.bgG, rc.bgB)
            }

            val curPage = pages[page]
            val chapTitle = wb.chapterTitles.getOrNull(curPage.chapter)?.takeIf { it.isNotBlank() }
                ?: doc.title()
            rc.textClipped(chapTitle, rc.dp(56f), rc.dp(26f), rc.sp(12), rc.w * 0.55f, rc.dimR, rc.dimG, rc.dimB)
            // progress: the first visible character in scroll mode, the page start otherwise
            val vis = if (scrolls()) topLine() else null
            val progChar = vis?.start ?: curPage.charStart
            // Long arithmetic keeps progChar * 100 from overflowing on very long books. 5000 of
            // 20000 chars gives 25%.
            val pctInt = if (wb.charCount > 0) (progChar * 100L / wb.charCount).toInt() else 0
            val progText = if (scrolls()) "$pctInt%" else "${page + 1} / ${pages.size}   ·   $pctInt%"
            rc.text(progText, rc.w - margin - rc.measureText(progText, rc.sp(12)),
                rc.h - rc.dp(12f), rc.sp(12), rc.dimR, rc.dimG, rc.dimB)

            // while no analysis exists, show the dictionary install status
            if (xrt == null && DictInstall.waitingLine() != null) {
                rc.textClipped("Dictionary: ${DictInstall.shortStatus()}",
                    margin, rc.h - rc.dp(12f), rc.sp(12), 0.5f * rc.w, rc.dimR, rc.dimG, rc.dimB)
            }

            card?.let { drawCard(app, rc, it) }
        }

        // back arrow
        rc.tappable(0f, 0f, rc.dp(72f), topBar, Layer.CHROME) { save(); app.goBack() }
        rc.text("←", rc.dp(16f), rc.dp(28f), rc.sp(18), rc.dimR, rc.dimG, rc.dimB)

        // settings button
        val beW = rc.dp(44f)
        val beX = rc.w - rc.dp(16f) - beW
        rc.tappable(beX - rc.dp(8f), 0f, beW + rc.dp(24f), topBar, Layer.CHROME) {
            settingsOpen = !settingsOpen
        }
        rc.burger(beX, rc.dp(6f), beW, topBar - rc.dp(12f), settingsOpen)

        // settings sheet last, so it paints and hit-tests over everything else
        if (settingsOpen) {
            ReaderSheet.draw(rc, prefs, topBar, app.sdfFontLabels, { apply(it) }) { settingsOpen = false }
        }
    }

    private fun drawPage(rc: RC) {
        val pg = pages[page]
        if (pg.lastLine < pg.firstLine) return

        val ascent = rc.textAscent(size)
        val furiSize = (size * 0.5f).toInt().coerceAtLeast(8)
        val furiOff = rc.textHeight(size) * 0.62f    // furigana baseline above the text baseline
        val s = sel; val sent = sentence

        // tap on empty page space dismisses an open card (declared first, so word taps win)
        rc.tappable(0f, pageTop, rc.w.toFloat(), rc.h - pageTop) { if (card != null) closeCard() }

        val scrollY = if (scrolls()) appRef?.scrollY ?: 0f else 0f
        var y = pageTop - scrollY
        // the header occupies the first lines of the first page
        if (headerLines > 0 && pg.firstLine == 0) drawHeader(rc, y)

        for (li in pg.firstLine..pg.lastLine) {
            if (y + pitch >= 0f && y <= rc.h) {
                val ln = lines[li]
                val cum = lineCum[li - pg.firstLine]
                // Offsets outside the line clamp to its two ends.
                fun xAt(ci: Int) = margin + cum[(ci - ln.start).coerceIn(0, cum.size - 1)]
                val baseline = y + ascent
                val top = baseline - ascent
                val lineH = rc.textHeight(size)

                // sentence: light wash plus an underline
                if (sent != null && sent.first < ln.end && sent.last + 1 > ln.start) {
                    val a0 = max(sent.first, ln.start); val a1 = min(sent.last + 1, ln.end)
                    rc.solid(xAt(a0), top, xAt(a1) - xAt(a0), lineH, rc.accentR, rc.accentG, rc.accentB, if (rc.eink) 0f else 0.1f)
                    rc.solid(xAt(a0), top + lineH - rc.dp(1.5f), xAt(a1) - xAt(a0), rc.dp(1.5f), rc.dimR, rc.dimG, rc.dimB, 0.8f)
                }
                // selected word: a background highlight, a box outline on e-ink
                if (s != null && s.start < ln.end && s.end > ln.start) {
                    val a0 = max(s.start, ln.start); val a1 = min(s.end, ln.end)
                    if (rc.eink) rc.border(xAt(a0) - 1f, top, xAt(a1) - xAt(a0) + 2f, lineH, 2f,
                        rc.textR, rc.textG, rc.textB)
                    else rc.solid(xAt(a0), top, xAt(a1) - xAt(a0), lineH, rc.accentR, rc.accentG, rc.accentB, 0.35f)
                }

                // headings in the accent color
                val firstPara = paraAt(ln.start)
                if (paras[firstPara].heading) rc.text(text.substring(ln.start, ln.end), margin, baseline, size, rc.accentR, rc.accentG, rc.accentB)
                else rc.text(text.substring(ln.start, ln.end), margin, baseline, size, rc.textR, rc.textG, rc.textB)

                // Clamping to ln.start keeps an empty line, such as a header placeholder, inside a
                // single paragraph.
                val lastPara = paraAt(max(ln.end - 1, ln.start))
                for (pi in firstPara..lastPara) {
                    val p = paras[pi]
                    val ws = p.words ?: continue   // not analysed yet
                    // furigana centered over its base, squeezed (min 0.55) when wider
                    if (prefs.furigana) for (sp in p.furi) {
                        if (!(sp.end > ln.start && sp.start < ln.end)) continue
                        val a0 = max(sp.start, ln.start); val a1 = min(sp.end, ln.end)
                        if (a1 <= a0) continue
                        val baseL = xAt(a0); val baseW = xAt(a1) - baseL
                        val fw = rc.measureText(sp.reading, furiSize)
                        // Example: a 60 px reading over a 40 px base is squeezed to 0.667. Over a
                        // 20 px base it stops at 0.55 and overhangs the base.
                        val fScale = if (fw > baseW) (baseW / fw).coerceAtLeast(0.55f) else 1f
                        rc.sdfTextXScaled(sp.reading, baseL + (baseW - fw * fScale) / 2f, baseline - furiOff, furiSize.toFloat(), fScale, rc.furiR, rc.furiG, rc.furiB)
                    }
                    // tap boxes over dictionary words
                    ws.forEachIndexed { wi, w ->
                        if (w.dictIdx >= 0) {
                            val wStart = p.offset + p.wordStarts[wi]; val wEnd = wStart + w.surface.length
                            if (wEnd > ln.start && wStart < ln.end) {
                                val a0 = max(wStart, ln.start); val a1 = min(wEnd, ln.end)
                                // The tap box spans the full pitch, including the furigana band
                                // above the text.
                                rc.tappable(xAt(a0), y, xAt(a1) - xAt(a0), pitch) {
                                    if (card != null) closeCard() else select(pi, wi)
                                }
                            }
                        }
                    }
                }
            }
            y += pitch
        }
    }

    /** Vertical text: columns right to left, furigana to the right of each column. */
    private fun drawPageVertical(rc: RC) {
        val pg = pages[page]
        if (pg.lastLine < pg.firstLine) return

        val cell = size.toFloat()
        val furiSize = (size * 0.5f).toInt().coerceAtLeast(8)
        val s = sel; val sent = sentence

        rc.tappable(0f, pageTop, rc.w.toFloat(), rc.h - pageTop) { if (card != null) closeCard() }

        val top = pageTop
        val scroll = if (scrolls()) scrollX else 0f
        for (li in pg.firstLine..pg.lastLine) {
            val col = li - pg.firstLine
            val ln = lines[li]
            val cum = lineCum[col]
            fun yAt(ci: Int) = top + cum[(ci - ln.start).coerceIn(0, cum.size - 1)]
            // Columns run leftward from the right margin, each cell centred in its pitch. With w
            // 1080, margin 40, pitch 80 and cell 40, column 0 sits at x 980; a larger scrollX
            // shifts the columns right.
            val x = rc.w - margin - (col + 1) * pitch + (pitch - cell) / 2f + scroll
            // Columns wholly off screen are skipped, so neither their glyphs nor their tap boxes
            // are emitted.
            if (x + pitch < 0f || x > rc.w) continue

            if (sent != null && sent.first < ln.end && sent.last + 1 > ln.start) {
                val a0 = max(sent.first, ln.start); val a1 = min(sent.last + 1, ln.end)
                rc.solid(x, yAt(a0), cell, yAt(a1) - yAt(a0), rc.accentR, rc.accentG, rc.accentB, if (rc.eink) 0f else 0.1f)
                rc.solid(x - rc.dp(2.5f), yAt(a0), rc.dp(1.5f), yAt(a1) - yAt(a0), rc.dimR, rc.dimG, rc.dimB, 0.8f)
            }
            if (s != null && s.start < ln.end && s.end > ln.start) {
                val a0 = max(s.start, ln.start); val a1 = min(s.end, ln.end)
                if (rc.eink) rc.border(x - 1f, yAt(a0), cell + 2f, yAt(a1) - yAt(a0), 2f, rc.textR, rc.textG, rc.textB)
                else rc.solid(x, yAt(a0), cell, yAt(a1) - yAt(a0), rc.accentR, rc.accentG, rc.accentB, 0.35f)
            }

            val firstPara = paraAt(ln.start)
            val heading = paras[firstPara].heading
            val r = if (heading) rc.accentR else rc.textR
            val g = if (heading) rc.accentG else rc.textG
            val b = if (heading) rc.accentB else rc.textB
            for (ci in ln.start until ln.end) {
                val c = text[ci]
                val cy = yAt(ci)
                if (rotated(c)) {
                    rc.sdfGlyphRot90(c.code, x, cy, cell, cell, r, g, b)
                } else if (isVertPunct(c)) {
                    val off = cell * 0.62f
                    rc.sdfGlyph(c.code, x + off, cy + cell * 0.86f - off, cell, r, g, b)
                } else if (isSmallKana(c)) {
                    rc.sdfGlyph(c.code, x + cell * 0.1f, cy + cell * 0.76f, cell, r, g, b)
                } else {
                    rc.sdfGlyph(c.code, x, cy + cell * 0.86f, cell, r, g, b)
                }
            }

            val lastPara = paraAt(max(ln.end - 1, ln.start))
            for (pi in firstPara..lastPara) {
                val p = paras[pi]
                val ws = p.words ?: continue
                // furigana to the right of the column, shrunk to fit its base
                if (prefs.furigana) for (sp in p.furi) {
                    if (!(sp.end > ln.start && sp.start < ln.end)) continue
                    val a0 = max(sp.start, ln.start); val a1 = min(sp.end, ln.end)
                    if (a1 <= a0) continue
                    val y0 = yAt(a0); val span = yAt(a1) - y0
                    val n = sp.reading.length.toFloat()
                    // Each furigana glyph shrinks to fit its base. A 40 px base with a 3-char
                    // reading and furiSize 20 gives glyphs of about 13.3 px, centred on the base.
                    val fs = min(furiSize.toFloat(), span / n)
                    var fy = y0 + (span - n * fs) / 2f
                    for (ch in sp.reading) {
                        rc.sdfGlyph(ch.code, x + cell * 0.98f, fy + fs * 0.86f, fs, rc.furiR, rc.furiG, rc.furiB)
                        fy += fs
                    }
                }
                ws.forEachIndexed { wi, w ->
                    if (w.dictIdx >= 0) {
                        val wStart = p.offset + p.wordStarts[wi]; val wEnd = wStart + w.surface.length
                        if (wEnd > ln.start && wStart < ln.end) {
                            val a0 = max(wStart, ln.start); val a1 = min(wEnd, ln.end)
                            rc.tappable(x - (pitch - cell) / 2f, yAt(a0), pitch, yAt(a1) - yAt(a0)) {
                                if (card != null) closeCard() else select(pi, wi)
                            }
                        }
                    }
                }
            }
        }
    }

    /** Draws the article header (image, audio bar, byline) from [top]. */
    private fun drawHeader(rc: RC, top: Float) {
        val h = header ?: return
        val app = appRef ?: return
        val viewW = rc.w - margin * 2
        var y = top
        val imageOf = h.imageOf
        if (imageOf != null) {
            uploadHeaderImage(app)
            val slot = headerSlot
            if (slot != null) {
                val ih = slot.h * viewW / slot.w
                if (y + ih >= 0f && y <= rc.h) {
                    rc.batch.addQuad(margin, y, viewW, ih, slot.u0, slot.v0, slot.u1, slot.v1, 1f, 1f, 1f, 1f, -2f)
                }
                y += ih + rc.dp(12f)
            } else {
                // placeholder while the image loads
                requestHeaderImage(app, imageOf)
                val ih = 9f * viewW / 16f
                if (y + ih >= 0f && y <= rc.h) {
                    rc.solid(margin, y, viewW, ih, rc.panelR, rc.panelG, rc.panelB)
                }
                y += ih + rc.dp(12f)
            }
        }
        if (h.audioOf != null) y = drawAudioBar(rc, app, h, y) + rc.dp(12f)
        if (h.byline.isNotEmpty() && rc.dp(20f) + y >= 0f && y <= rc.h) {
            val sz = rc.sp(12)
            rc.text(h.byline, margin, y + rc.textAscent(sz), sz, rc.dimR, rc.dimG, rc.dimB)
        }
    }

    /** Play button, progress track with 30 seek zones and a clock; returns its bottom. */
    private fun drawAudioBar(rc: RC, app: App, h: ReaderHeader, top: Float): Float {
        val (id, part) = h.audioOf ?: return top
        val barH = rc.dp(52f)
        val bottom = top + barH
        // Off screen the bar draws nothing, but its full height is still counted so the byline
        // keeps its place.
        if (bottom < 0f || top > rc.h) return bottom
        val barW = rc.w - margin * 2
        val track = "news:$id/$part"
        audioTrack = track
        val current = NewsAudio.trackId == track
        val state = if (current) NewsAudio.state else NewsAudio.State.IDLE
        val url = Config.serverUrl + "/api/news/audio/" + id + "/" + part + ".m4a"
        rc.solid(margin, top, barW, barH, rc.panelR, rc.panelG, rc.panelB)
        val btnW = rc.dp(52f)
        // left/right pass through to the reader, so they keep turning pages
        val focused = rc.focusable("reader_audio", margin, top, btnW, barH, Layer.CONTENT, false, false,
            { it == Dir.LEFT || it == Dir.RIGHT }, ReaderStateAudioToggle(track, url, app))
        val fr = if (focused) rc.accentR else rc.textR
        val fg = if (focused) rc.accentG else rc.textG
        val fb = if (focused) rc.accentB else rc.textB
        if (state == NewsAudio.State.PLAYING) {
            // pause glyph: two bars
            val pw = rc.dp(4f); val ph = rc.dp(16f)
            val cx = margin + btnW / 2f
            val py = barH / 2f + top - ph / 2f
            rc.solid(cx - pw - rc.dp(2f), py, pw, ph, fr, fg, fb)
            rc.solid(cx + rc.dp(2f), py, pw, ph, fr, fg, fb)
        } else {
            val glyph = when (state) {
                NewsAudio.State.LOADING -> "…"
                NewsAudio.State.ERROR -> "!"
                else -> "▶"
            }
            val sz = rc.sp(18)
            rc.text(glyph, margin + (btnW - rc.measureText(glyph, sz)) / 2f, rc.textMidY(top, barH, sz), sz, fr, fg, fb)
        }
        val trackX = margin + btnW
        val trackW = barW - btnW - rc.dp(14f)
        // The duration falls back to the header's length and never goes below 0.1 s, so pos / dur
        // and the seek targets stay finite.
        val dur = (if (current && NewsAudio.durationMs > 0) NewsAudio.durationMs / 1000f else h.audioSeconds)
            .coerceAtLeast(0.1f)
        val pos = if (current) NewsAudio.positionMs / 1000f else 0f
        val ty = top + barH / 2f - rc.dp(2f)
        rc.solid(trackX, ty, trackW, rc.dp(4f), rc.dimR, rc.dimG, rc.dimB, 0.4f)
        rc.solid(trackX, ty, (pos / dur).coerceIn(0f, 1f) * trackW, rc.dp(4f), rc.accentR, rc.accentG, rc.accentB)
        val segs = 30f
        val segW = trackW / segs
        for (i in 0 until 30) {
            // Each zone seeks to its midpoint. With a 60 s track, zone 0 seeks to 1 s.
            val frac = (0.5f + i) / segs
            rc.tappable(i * segW + trackX, top, segW, barH, action = ReaderStateDrawAudioBarAction(current, frac, dur, track, url, app))
        }
        val sz = rc.sp(12)
        // 75.4 s shows as "1:15".
        val clock = ReaderStateDrawAudioBarClock
        val label = "${clock(pos)} / ${clock(dur)}"
        rc.text(label, trackX + trackW - rc.measureText(label, sz), bottom - rc.dp(8f), sz, rc.dimR, rc.dimG, rc.dimB)
        return bottom
    }

    /** Fetches the header image once, on a background thread. */
    private fun requestHeaderImage(app: App, of: Pair<String, String>) {
        if (headerImgRequested) return
        headerImgRequested = true
        val api = app.api ?: return
        thread(name = "reader-header-img") {
            try {
                val bytes = api.fetchNewsImage(of.first, of.second) ?: return@thread
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { headerImgPending.add(it) }
            } catch (e: Exception) {
                Diag.report("reader:header-img", e)
            }
        }
    }

    /** Uploads a decoded header image into the cover atlas's own texture (GL thread only). */
    private fun uploadHeaderImage(app: App) {
        val atlas = app.coverAtlas
        if (atlas.ownTextureId == 0) return   // GL not up yet — drawHeader retries next frame
        val cap = app.texArray.size
        var img = headerImgPending.poll() ?: return
        // at most half the texture edge
        val scale = min(1f, (cap / 2).toFloat() / max(img.width, img.height))
        if (scale < 1f) {
            val scaled = Bitmap.createScaledBitmap(img,
                (img.width * scale).toInt().coerceAtLeast(1),
                (img.height * scale).toInt().coerceAtLeast(1), true)
            img.recycle()
            img = scaled
        }
        // ARGB_8888 pixels are copied out as RGBA bytes, which matches the GL_RGBA /
        // GL_UNSIGNED_BYTE upload below.
        if (img.config != Bitmap.Config.ARGB_8888) { val c = img.copy(Bitmap.Config.ARGB_8888, false); img.recycle(); img = c }
        val iw = img.width; val ih = img.height
        // Header images stack down the texture's left edge; one that does not fit below the last
        // is discarded.
        if (iw > cap || headerShelfY + ih > cap) { img.recycle(); return }
        val buf = ByteBuffer.allocateDirect(iw * ih * 4).order(ByteOrder.nativeOrder())
        img.copyPixelsToBuffer(buf)
        buf.position(0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, atlas.ownTextureId)
        GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, headerShelfY, iw, ih,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
        val capF = cap.toFloat()
        // The slot keeps normalised UVs for drawing and pixel sizes for the aspect ratio.
        headerSlot = ReaderHeader.Slot(0f, headerShelfY / capF, iw / capF, (headerShelfY + ih) / capF, iw, ih)
        headerShelfY += ih
        img.recycle()
    }

    /** Screen band of the selected word on the current page. */
    private fun selectedRange(): Pair<Float, Float>? {
        val s = sel ?: return null
        return spanRange(s.start, s.end)
    }

    /** Screen band from the selected sentence's first to its last line (horizontal only). */
    private fun sentenceRange(): Pair<Float, Float>? {
        val s = sentence ?: return null
        if (prefs.vertical) return null
        val top = spanRange(s.first, s.first + 1)?.first ?: return null
        val bottom = spanRange(s.last, s.last + 1)?.second ?: return null
        return top to bottom
    }

    /** Char range [start,end) → its screen band on the open page at the current
     *  scroll: y range of the line (horizontal) or y range within the column (vertical). */
    private fun spanRange(start: Int, end: Int): Pair<Float, Float>? {
        val pg = pages.getOrNull(page) ?: return null
        if (pg.lastLine < pg.firstLine) return null
        val ln = (pg.firstLine..pg.lastLine).firstOrNull { lines[it].start <= start && start < lines[it].end } ?: return null
        val li = ln - pg.firstLine
        val scroll = if (scrolls() && !prefs.vertical) appRef?.scrollY ?: 0f else 0f
        return (if (prefs.vertical) {
            val cum = lineCum[li]; val l = lines[ln]
            // In vertical text the band is a y range along the column, measured from pageTop.
            val x0 = pageTop + cum[(start - l.start).coerceIn(0, cum.size - 1)]
            val x1 = pageTop + cum[(kotlin.math.min(end, l.end) - l.start).coerceIn(0, cum.size - 1)]
            x0 to x1
        } else {
            val y0 = pageTop + li * pitch - scroll; val y1 = pageTop + (li + 1) * pitch - scroll
            y0 to y1
        })
    }

    private fun drawCard(app: App, rc: RC, e: DictCard.Entry) {
        // the flag state is per card term
        if (flagStateFor != e.term) { flagStateFor = e.term; if (flagState != 1) flagState = 0 }

        val pad = rc.dp(8f)
        val cardW = rc.w - rc.dp(40f)
        val cardPad = rc.dp(20f)
        val maxH = rc.h * (if (ai.open) 0.62f else 0.52f)
        val style = DictCard.Style(rc.sp(24), rc.sp(14), rc.eink, pad, 0.62f, 0.5f)
        val body = ai.body(app)
        val mineGlyph = when (mineState) { 1 -> "…"; 2 -> "A"; 3 -> "!"; else -> "+" }
        val answerShown = ai.answerShown
        val btns = DictCard.Buttons(if (answerShown) ai.reportState else flagState, mineGlyph, false,
            mineState == 2, false, false, ai.available(app), ai.text != null)
        // the flag reports the AI answer when one is shown, else the card itself
        val acts = DictCard.Actions(flag = ReaderStateFlagAction(answerShown, this, app), mine = { mine() },
            explain = { explain() }, slicePick = { selectSlice(it) })

        val marginY = rc.dp(6f)
        val minH = pad * 2 + rc.textAscent(style.termSize) + rc.textHeight(style.termSize) * 0.62f + rc.dp(24f)
        val hit = DictCard.draw(rc, e, slices.map { it.surface }, sliceIdx, style, cardPad, cardW, maxH, { want: Float ->
            // card placement: below or above the selection (or the sentence when it
            // leaves enough room), the side latched in cardBelow
            val lo = topBar + marginY
            val hi = rc.h - bottomBar - marginY
            var anchor = selectedRange()
            if (anchor == null) {
                // With the selection off the page, the card sits at the bottom of the content
                // area.
                val h = min(want, hi - lo)
                (hi - h) to h
            } else {
                val sr = sentenceRange()
                // The sentence becomes the anchor only when it leaves at least 35% of the screen
                // free on one side, so the card avoids covering the whole sentence.
                if (sr != null && max(hi - sr.second, sr.first - lo) >= rc.h * 0.35f) anchor = sr
                val aTop = anchor.first
                val aBot = anchor.second
                val below = hi - aBot
                val above = aTop - lo
                // The side is chosen once per selection and kept, so the card does not flip
                // between frames. It goes below when that leaves 62% of the screen or more room
                // than above.
                val goBelow = cardBelow ?: (below >= rc.h * 0.62f || below >= above).also { cardBelow = it }
                if (goBelow) {
                    val h = min(want, below.coerceAtLeast(minH))
                    (aBot + marginY).coerceIn(lo, hi - h) to h
                } else {
                    val h = min(want, above.coerceAtLeast(minH))
                    (aTop - marginY - h).coerceIn(lo, hi - h) to h
                }
            }
        }, btns, acts, body, null, true, "book")
        ai.drawn(hit)
    }

    override fun cleanup(app: App) {
        save()
        app.onHorizontalScroll = null
        app.onHorizontalFling = null
        val track = audioTrack
        // Stops playback only if the current track is still this article's.
        if (track != null && NewsAudio.trackId == track) NewsAudio.stop()
        if (holdingAudio) {
            holdingAudio = false
            NewsAudio.hold(false)
        }
        // Leaving the reader puts font 0 back.
        if (app.sdfFontIdx != 0) {
            try {
                app.loadSdfAtlas(0)
            } catch (e: Exception) {
                Diag.report("reader:font-restore", e)
            }
        }
    }
}
