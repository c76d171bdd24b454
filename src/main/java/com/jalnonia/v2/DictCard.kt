/*
 * Builds and draws the dictionary popup in one pass. entryFor turns a lookup slice or a served
 * word into an Entry. draw measures the head, tags, wrapped meanings and AI answer, then asks the
 * caller's place function for a top and height. It splits whatever the fixed parts leave between
 * the answer and the meanings, and anchors the slice row and buttons to the card's bottom edge.
 * When interactive, every focus target, tap and drag it registers through RC uses one layer, and
 * the small objects at the end supply the default callbacks and direction handlers. draw returns
 * the answer's scroll limit and line pitch as actually drawn.
 */
package com.jalnonia.v2

import com.jalnonia.OrosApi
import com.jalnonia.jp.Slices
import kotlin.math.max
import kotlin.math.min

/**
 * The dictionary card shared by the reader and the player: term with its
 * ruby, reading and tags, the meanings, the row of slices around the
 * selection, the buttons (flag / mine / AI) and the AI answer body.
 * Draws into the given [RC] and registers its own focus targets and taps.
 */
object DictCard {

    /** What one card shows. [furigana] spans index into [surface] (and the
     *  term where the two agree). */
    data class Entry(
        val term: String,
        val surface: String,
        val reading: String,
        val inflection: String,
        val jlpt: String,
        val series: Boolean,
        val meanings: List<String>,
        val furigana: List<OrosApi.FuriganaSpan> = emptyList(),
    )

    /** Text sizes and spacing: [furiScale] sizes the ruby against the term,
     *  [smallScale] the tags and slice chips against the term. */
    class Style(
        val termSize: Int,
        val bodySize: Int,
        val eink: Boolean,
        val pad: Float,
        val furiScale: Float,
        val smallScale: Float,
    )

    /** Button states: flag 0 idle, 1 sending, 2 sent, 3 failed; [inDeck] marks
     *  a term the deck already holds; [editable] offers the card editor;
     *  [compact] keeps the meanings to one line; [aiScrolls] lets UP/DOWN on
     *  the body scroll the answer. */
    class Buttons(
        val flagState: Int,
        val mineGlyph: String,
        val inDeck: Boolean,
        val mined: Boolean,
        val editable: Boolean,
        val compact: Boolean,
        val aiAvailable: Boolean,
        val aiScrolls: Boolean,
    )

    /** What the card's targets do. */
    class Actions(
        val flag: () -> Unit = DictCardNoFlag,
        val mine: () -> Unit = DictCardNoMine,
        val explain: () -> Unit = DictCardNoExplain,
        val edit: () -> Unit = DictCardNoEdit,
        val slicePick: (Int) -> Unit = DictCardNoSlicePick,
    )

    /** The AI body: answer lines, the first line shown, and whether it is a failure. */
    class Body(
        val lines: List<String> = emptyList(),
        val scroll: Int = 0,
        val error: Boolean = false,
        val onDrag: ((Float) -> Unit)? = null,
    )

    /** What the drawn body offers: the furthest line it scrolls to and the line pitch. */
    class Hit(val bodyMaxScroll: Int, val bodyLineH: Float)

    /** One laid-out piece of text, its baseline at [y]. */
    class Run(val text: String, val x: Float, val y: Float)

    /** The card for a tap-lookup slice: its dictionary entry, else its kanji. */
    fun entryFor(slice: Slices.Slice): Entry {
        val e = slice.entry
        val k = slice.kanji
        /**
         * A dictionary entry wins over kanji data. With neither, the card shows the slice's base
         * form with no reading and no meanings.
         */
        return when {
            // The term falls back to the headword, then to the slice's base, when it is empty.
            // Inflections are joined with "+", so ["past", "neg"] shows as "past+neg". The series
            // flag is taken from the entry's override field.
            e != null -> Entry(e.term.ifEmpty { e.headword }.ifEmpty { slice.base }, slice.surface, e.reading,
                slice.inflections.joinToString("+"), e.jlpt, e.override, e.meanings)
            // A kanji's reading lists its on readings, then its kun readings, joined with "、". No
            // inflection or level is shown for it.
            k != null -> Entry(k.literal.toString(), slice.surface,
                (k.on + k.kun).joinToString("、"), "", "", false, k.meanings)
            else -> Entry(slice.base, slice.surface, "", slice.inflections.joinToString("+"), "", false, emptyList())
        }
    }

    /** The card for a served/annotated word: [furigana] spans index into [surface]. */
    fun entryFor(e: OrosApi.DictEntry, surface: String, inflection: String,
                 furigana: List<OrosApi.FuriganaSpan>): Entry =
        Entry(e.term, surface, e.reading, inflection, e.jlpt, e.series, e.meanings, furigana)

    /**
     * Draws the card [cardW] wide, centred, where [place] puts it for the
     * height it wants (top, height; never over [maxH]). [initial] names the
     * button ("flag", "mine", "ai", "edit") that takes first focus;
     * [interactive] false draws without focus targets or taps. [source]
     * prefixes the focus ids ("book_mine", "book_slices", …).
     */
    fun draw(
        rc: RC, e: Entry, slices: List<String>, sliceIdx: Int, style: Style,
        cardPad: Float, cardW: Float, maxH: Float,
        place: (Float) -> Pair<Float, Float>,
        buttons: Buttons, actions: Actions, body: Body,
        initial: String? = null, interactive: Boolean = true, source: String = "book",
    ): Hit {
        // This one layer value is used for every focus target, tap and drag the card registers.
        val layer = Layer.CHROME + 5
        val pad = style.pad
        val x0 = (rc.w - cardW) / 2f
        val inner = cardW - cardPad * 2
        val termSize = style.termSize
        // The ruby and small sizes are scaled from the term size and floored at 1, so a tiny scale
        // never yields size 0. For example, term 40 with furiScale 0.45 gives 18.
        val furiSize = max(1, (termSize * style.furiScale).toInt())
        val smallSize = max(1, (termSize * style.smallScale).toInt())
        val bodySize = style.bodySize
        // Meanings and answer lines share this pitch: text height plus 2dp.
        val bodyLineH = rc.textHeight(bodySize) + rc.dp(2f)
        // Buttons are 44dp tall. The button helper also uses this as the minimum width, so a short
        // label still gets a square button.
        val btnH = rc.dp(44f)

        // ── measure ──
        val rubies = rubies(rc, e, termSize, furiSize)
        // Empty parts drop out and the rest are joined with "  ·  ". The reading appears only when
        // it differs from the term. When the surface differs, "surface ← term" is shown, with the
        // inflection in brackets, e.g. "食べた ← 食べる (past)". Otherwise the inflection appears alone.
        val tags = listOfNotNull(
            e.reading.takeIf { it.isNotEmpty() && it != e.term },
            e.jlpt.takeIf { it.isNotEmpty() },
            "series".takeIf { e.series },
            (if (e.surface != e.term && e.surface.isNotEmpty()) "${e.surface} ← ${e.term}" else null)
                ?.let { s -> if (e.inflection.isNotEmpty()) "$s (${e.inflection})" else s }
                ?: e.inflection.takeIf { it.isNotEmpty() },
        ).joinToString("  ·  ")
        // Compact mode joins all meanings with "; " into one paragraph, which wrap may still
        // split. Otherwise each meaning is numbered "1. ", "2. " only when there is more than one.
        val meaningText = if (buttons.compact) listOf(e.meanings.joinToString("; "))
                          else e.meanings.mapIndexed { i, m -> if (e.meanings.size > 1) "${i + 1}. $m" else m }
        val meaningRuns = ArrayList<String>()
        // Every meaning is wrapped to the inner width, and meaningsShown later counts these
        // wrapped lines, not the meanings.
        for (m in meaningText) meaningRuns.addAll(wrap(rc, m, bodySize, inner))
        val bodyRuns = ArrayList<String>()
        // An empty answer line is kept as one blank line, so paragraph gaps in the answer survive
        // wrapping.
        for (l in body.lines) bodyRuns.addAll(if (l.isEmpty()) listOf("") else wrap(rc, l, bodySize, inner))

        val headH = (if (rubies.isNotEmpty()) rc.textHeight(furiSize) else 0f) + rc.textHeight(termSize)
        val tagsH = if (tags.isNotEmpty()) rc.textHeight(smallSize) + pad else 0f
        val meaningsH = meaningRuns.size * bodyLineH
        // The slice row exists only with two or more slices: one small line plus a pad above and
        // below.
        val rowH = if (slices.size > 1) rc.textHeight(smallSize) + pad * 2 else 0f
        // The extra pad is the gap between the divider rule and the first answer line.
        val bodyWant = if (bodyRuns.isEmpty()) 0f else bodyRuns.size * bodyLineH + pad
        // Fixed parts are the card padding at top and bottom, the ruby and term head, the tags,
        // the gap before the meanings, the slice row, the buttons and the gap above them. Meanings
        // and the answer must share whatever is left.
        val fixedH = cardPad * 2 + headH + tagsH + pad + rowH + btnH + pad
        // The wanted height is capped at maxH, but place decides the final top and height, and
        // draw lays out in the height it returns.
        val want = min(maxH, fixedH + meaningsH + bodyWant)
        val (top, h) = place(want)

        // The answer takes what the head, buttons and row leave; the meanings give way to it.
        val free = (h - fixedH).coerceAtLeast(0f)
        // The answer gets at least half of the free space, and more when the meanings are short:
        // free minus the lesser of the meanings' height and a third of free, capped at what the
        // answer wants. With free 300 and answer wanting 500: meanings 60 gives 240; meanings 200
        // gives max(200, 150) = 200.
        val bodyH = if (bodyRuns.isEmpty()) 0f else min(bodyWant, max(free - min(meaningsH, free / 3f), free / 2f))
        // Only whole lines that fit below the answer are shown; with 60px left and a 30px pitch, 2
        // lines. Dividing by at least 1 avoids a zero divisor, and a zero pitch shows every line.
        val meaningsShown = ((free - bodyH).coerceAtLeast(0f) / max(bodyLineH, 1f)).toInt()
            .let { if (bodyLineH <= 0f) meaningRuns.size else min(it, meaningRuns.size) }

        // ── card ──
        rc.solid(x0, top, cardW, h, rc.panelR, rc.panelG, rc.panelB, if (style.eink) 1f else 0.97f)
        rc.border(x0, top, cardW, h, rc.dp(if (style.eink) 2f else 1f), rc.dimR, rc.dimG, rc.dimB, 0.6f)
        // Taps on the card's own background land here, not on what lies beneath it.
        if (interactive) rc.tappable(x0, top, cardW, h, layer, DictCardNoTap)

        var y = top + cardPad
        val tx = x0 + cardPad
        // Ruby labels sit on their own line above the term, each at its measured x offset from the
        // text start.
        if (rubies.isNotEmpty()) {
            val by = y + rc.textAscent(furiSize)
            // r.sx scales the label horizontally, so a reading wider than its kanji fits over
            // them.
            for (r in rubies) rc.sdfTextXScaled(r.text, tx + r.x, by, furiSize.toFloat(), r.sx,
                rc.furiR, rc.furiG, rc.furiB)
            y += rc.textHeight(furiSize)
        }
        // The term is clipped to the inner width rather than wrapped, so a long term never pushes
        // the layout down.
        rc.textClipped(e.term, tx, y + rc.textAscent(termSize), termSize, inner, rc.textR, rc.textG, rc.textB)
        y += rc.textHeight(termSize)
        if (tags.isNotEmpty()) {
            y += pad
            rc.textClipped(tags, tx, y + rc.textAscent(smallSize), smallSize, inner, rc.dimR, rc.dimG, rc.dimB)
            y += rc.textHeight(smallSize)
        }
        y += pad
        // Meaning lines past meaningsShown are not drawn, and nothing marks that some were left
        // out.
        for (i in 0 until meaningsShown) {
            rc.text(meaningRuns[i], tx, y + rc.textAscent(bodySize), bodySize, rc.textR, rc.textG, rc.textB, 0.9f)
            y += bodyLineH
        }

        // ── AI body ──
        var maxScroll = 0
        if (bodyRuns.isNotEmpty() && bodyH > 0f) {
            // The visible line count excludes the top pad and is at least 1. With 20 lines, bodyH
            // 250, pad 10 and pitch 30, 8 lines show and maxScroll is 12.
            val visible = if (bodyLineH > 0f) max(1, ((bodyH - pad) / bodyLineH).toInt()) else bodyRuns.size
            maxScroll = (bodyRuns.size - visible).coerceAtLeast(0)
            // A caller's scroll value beyond either end is clamped here, so a stale value still
            // draws a valid window.
            val first = body.scroll.coerceIn(0, maxScroll)
            val bTop = y
            // A 1dp rule separates the answer from the meanings above it.
            rc.solid(tx, bTop, inner, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.3f)
            var by = bTop + pad
            // A failed answer is drawn in the error colour and a normal one in the text colour.
            val (r, g, b) = if (body.error) Triple(rc.badR, rc.badG, rc.badB) else Triple(rc.textR, rc.textG, rc.textB)
            for (i in first until min(bodyRuns.size, first + visible)) {
                rc.text(bodyRuns[i], tx, by + rc.textAscent(bodySize), bodySize, r, g, b)
                by += bodyLineH
            }
            if (interactive) {
                // The answer area is one focus target that takes first focus when initial is
                // "body". Its handler claims UP and DOWN only while aiScrolls is set.
                rc.focusable("${source}_body", tx, bTop, inner, bodyH, layer, initial == "body", false,
                    DictCardBodyCaptures(buttons), DictCardNoTap)
                // Drags over the same rectangle go to the body's onDrag when one is given.
                body.onDrag?.let { rc.draggable(tx, bTop, inner, bodyH, layer, it) }
            }
            y = bTop + bodyH
        }

        // ── slices row ──
        val bottom = top + h - cardPad
        if (slices.size > 1) {
            // The row sits one pad above the buttons, matching the pad counted in fixedH.
            val rowTop = bottom - btnH - pad - rowH
            drawSlices(rc, slices, sliceIdx, x0 + cardPad, rowTop, inner, rowH, smallSize, layer,
                actions, interactive, "${source}_slices")
        }

        // ── buttons ──
        val bTop = bottom - btnH
        // Buttons run left to right from the inner edge. Each call advances bx by its width plus a
        // pad, so the call order below is the on-screen order.
        var bx = x0 + cardPad
        fun button(id: String, label: String, lit: Boolean, action: () -> Unit) {
            // The width is the label plus 24dp, but never less than the 44dp height.
            val bw = max(btnH, rc.measureText(label, bodySize) + rc.dp(24f))
            // The focus id is "<source>_<id>", such as "book_mine". When the card is not
            // interactive no target is registered and the button never shows focus.
            val focused = interactive && rc.focusable("${source}_$id", bx, bTop, bw, btnH, layer,
                initial == id, true, DictCardCapturesNone, action)
            // A lit button is filled with the accent colour at 0.35 alpha, or fully opaque on
            // e-ink; an unlit one uses the background colour.
            rc.solid(bx, bTop, bw, btnH, if (lit) rc.accentR else rc.bgR, if (lit) rc.accentG else rc.bgG,
                if (lit) rc.accentB else rc.bgB, if (lit && !style.eink) 0.35f else 1f)
            // The accent border marks the focused button. On e-ink every button gets it.
            if (focused || style.eink) rc.border(bx, bTop, bw, btnH, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            rc.text(label, bx + (bw - rc.measureText(label, bodySize)) / 2f,
                rc.textMidY(bTop, btnH, bodySize), bodySize, rc.textR, rc.textG, rc.textB)
            bx += bw + pad
        }
        // The glyph follows flagState: 1 "…", 2 "✓", 3 "!", and any other value "⚑". Only state 2
        // lights the button.
        button("flag", when (buttons.flagState) { 1 -> "…"; 2 -> "✓"; 3 -> "!"; else -> "⚑" },
            buttons.flagState == 2, actions.flag)
        // The mine button is lit when the term was just mined or the deck already holds it.
        button("mine", buttons.mineGlyph, buttons.mined || buttons.inDeck, actions.mine)
        // The explain button is offered only while the server's model answers.
        if (buttons.aiAvailable) button("ai", if (body.lines.isEmpty()) "AI" else "AI ✕", body.lines.isNotEmpty(), actions.explain)
        // The editor button is never lit.
        if (buttons.editable) button("edit", "✎", false, actions.edit)

        // The returned line pitch matches the one used for the answer, and maxScroll is 0 when no
        // answer was drawn.
        return Hit(maxScroll, bodyLineH)
    }

    /** The slice chips around [sliceIdx], with ← and → to step through them. */
    private fun drawSlices(rc: RC, slices: List<String>, sliceIdx: Int, x: Float, top: Float, w: Float,
                           h: Float, size: Int, layer: Int, actions: Actions, interactive: Boolean, id: String) {
        // The whole row is one focus target with a no-op action. It claims LEFT and RIGHT through
        // DictCardCapturesLeftRight, and taps on the arrows and chips do the stepping.
        if (interactive) rc.focusable(id, x, top, w, h, layer, false, true, DictCardCapturesLeftRight, DictCardNoRowAction)
        val gap = rc.dp(10f)
        // Arrow space is reserved on both sides even when an arrow is hidden at either end, so
        // chips start at the same x for every slice.
        val arrowW = rc.measureText("←", size) + gap * 2
        val baseline = rc.textMidY(top, h, size)
        // ← and → step to the neighbouring slice.
        if (sliceIdx > 0) {
            rc.text("←", x + gap, baseline, size, rc.textR, rc.textG, rc.textB)
            // Each arrow's tap area is its full reserved width and the row's full height.
            if (interactive) rc.tappable(x, top, arrowW, h, layer, DictCardSlicePick(actions, sliceIdx - 1))
        }
        if (sliceIdx < slices.size - 1) {
            rc.text("→", x + w - arrowW + gap, baseline, size, rc.textR, rc.textG, rc.textB)
            if (interactive) rc.tappable(x + w - arrowW, top, arrowW, h, layer, DictCardSlicePick(actions, sliceIdx + 1))
        }
        // Chips from the current one on, as many as fit; the position shows as "[i]".
        val mark = DictCardSliceMark(sliceIdx + 1).toString()
        val markW = rc.measureText(mark, size) + gap
        var cx = x + arrowW
        val end = x + w - arrowW - markW
        rc.text(mark, end, baseline, size, rc.dimR, rc.dimG, rc.dimB)
        // Chips start at the current slice. Earlier slices are not drawn and are reached only
        // through ←.
        for (i in sliceIdx until slices.size) {
            val cw = rc.measureText(slices[i], size) + gap * 2
            // The current chip is always drawn, even if it overflows, and its text is clipped to
            // the space left. Later chips stop at the first one that does not fit.
            if (cx + cw > end && i > sliceIdx) break
            // The current chip is highlighted with the selection alpha, but at no less than 0.25,
            // so it stays visible when that alpha is low.
            if (i == sliceIdx) rc.solid(cx, top + rc.dp(4f), cw, h - rc.dp(8f), rc.accentR, rc.accentG, rc.accentB, rc.selectA.coerceAtLeast(0.25f))
            rc.textClipped(slices[i], cx + gap, baseline, size, (end - cx - gap).coerceAtLeast(0f),
                if (i == sliceIdx) rc.textR else rc.dimR, if (i == sliceIdx) rc.textG else rc.dimG,
                if (i == sliceIdx) rc.textB else rc.dimB)
            // Every drawn chip is its own tap target, picking its own index.
            if (interactive) rc.tappable(cx, top, cw, h, layer, DictCardSlicePick(actions, i))
            cx += cw
        }
    }

    /** Ruby labels over the term, for the spans whose base the term shares with the surface. */
    private fun rubies(rc: RC, e: Entry, termSize: Int, furiSize: Int): List<DictCardRuby> {
        // With no furigana spans there is no ruby line at all; headH then leaves out the furigana
        // height.
        if (e.furigana.isEmpty()) return emptyList()
        val out = ArrayList<DictCardRuby>()
        // Spans are placed in order of charIdx, and spans sharing a charIdx keep their given
        // order.
        for (f in e.furigana.sortedWith(DictCardFuriganaOrder<OrosApi.FuriganaSpan>())) {
            val end = f.charIdx + f.charCount
            // Spans that fall outside either the term or the surface are skipped.
            if (f.charIdx < 0 || end > e.term.length || end > e.surface.length) continue
            // A ruby is kept only where surface and term agree over the span. For surface 食べた and
            // term 食べる, a span on 食 is kept but one on the last character is dropped.
            if (!e.surface.regionMatches(f.charIdx, e.term, f.charIdx, f.charCount)) continue
            // The label's x is the measured width of the term before the span, at the term size.
            val x = rc.measureText(e.term.substring(0, f.charIdx), termSize)
            val baseW = rc.measureText(e.term.substring(f.charIdx, end), termSize)
            val rw = rc.measureText(f.reading, furiSize)
            // A ruby wider than its base is squeezed to the base's width.
            val sx = if (rw > baseW && rw > 0f) baseW / rw else 1f
            out.add(DictCardRuby(f.reading, x + (baseW - rw * sx) / 2f, sx))
        }
        return out
    }

    /** Greedy wrap of [text] to [maxW]: at spaces where there are any, else by character. */
    private fun wrap(rc: RC, text: String, size: Int, maxW: Float): List<String> = layout(rc, text, size, maxW).runs.map { it.text }

    /**
     * The lines are built greedily. Each run's y is its baseline from the top of the block, and
     * the returned height is the run count times the line height.
     */
    private fun layout(rc: RC, text: String, size: Int, maxW: Float): DictCardWrapped {
        val lineH = rc.textHeight(size)
        val runs = ArrayList<Run>()
        var line = StringBuilder()
        // flush records the current line at the next baseline and starts a new builder.
        fun flush() { runs.add(Run(line.toString(), 0f, runs.size * lineH + rc.textAscent(size))); line = StringBuilder() }
        var i = 0
        while (i < text.length) {
            // A word runs to the next space; CJK text breaks anywhere.
            var j = i + 1
            // Characters below 0x3000 join with their neighbours up to a space or such a
            // character. A space and every character at or above 0x3000 is a piece of its own.
            if (text[i] != ' ' && text[i].code < 0x3000) while (j < text.length && text[j] != ' ' && text[j].code < 0x3000) j++
            val piece = text.substring(i, j)
            // A break happens only when the line already has text, so a single piece wider than
            // maxW stays whole on its own line.
            if (line.isNotEmpty() && rc.measureText(line.toString() + piece, size) > maxW) {
                flush()
                // A space that would begin a new line is dropped, but a space ending the previous
                // line stays in it.
                if (piece == " ") { i = j; continue }
            }
            line.append(piece)
            i = j
        }
        // The last partial line is kept. Empty text still yields one empty run, so callers always
        // get at least one line.
        if (line.isNotEmpty() || runs.isEmpty()) flush()
        return DictCardWrapped(runs, runs.size * lineH)
    }
}

// ── The card's default callbacks and small parts ──

/** No-op default callback for DictCard.Actions. */
private object DictCardNoFlag : () -> Unit {
    /**
     * Empty body, so invoking an unset action has no effect.
     */
    override fun invoke() {}
}

/** No-op default callback for DictCard.Actions. */
private object DictCardNoMine : () -> Unit {
    /**
     * Does nothing when called; any caller may invoke it freely.
     */
    override fun invoke() {}
}

/** No-op default callback for DictCard.Actions. */
private object DictCardNoExplain : () -> Unit {
    /**
     * Empty body: calling this default action changes no state.
     */
    override fun invoke() {}
}

/** No-op default callback for DictCard.Actions. */
private object DictCardNoEdit : () -> Unit {
    /**
     * Has no effect, so an unassigned action can still be invoked.
     */
    override fun invoke() {}
}

/** No-op default index callback for DictCard.Actions. */
private object DictCardNoSlicePick : (Int) -> Unit {
    /**
     * The index is ignored; any value, even negative, is accepted.
     */
    override fun invoke(i: Int) {}
}

/** No-op callback used by DictCard.draw. */
private object DictCardNoTap : () -> Unit {
    /**
     * Does nothing when invoked, for places where draw needs a callback.
     */
    override fun invoke() {}
}

/** Calls DictCard.Actions.slicePick for slice [i]. */
private class DictCardSlicePick(
    private val actions: DictCard.Actions,
    private val i: Int,
) : () -> Unit {
    /**
     * One instance is made per arrow and per chip in drawSlices.
     */
    override fun invoke() {
        // i is fixed at construction, so each slice keeps its own index.
        actions.slicePick(i)
    }
}

/** Formats an index as "[i]". */
private object DictCardSliceMark : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence {
        // Example: 3 becomes "[3]"; a negative keeps its sign, as "[-1]".
        return "[" + i + "]"
    }
}

/** Direction handler that claims no direction. */
private object DictCardCapturesNone : (Dir) -> Boolean {
    override fun invoke(d: Dir): Boolean {
        // Returns false for every direction, so none are ever claimed.
        return false
    }
}

/** Claims only the LEFT and RIGHT directions. */
private object DictCardCapturesLeftRight : (Dir) -> Boolean {
    override fun invoke(d: Dir): Boolean {
        // UP and DOWN return false, leaving vertical movement unclaimed here.
        return d == Dir.LEFT || d == Dir.RIGHT
    }
}

/** No-op click callback for a focusable row. */
private object DictCardNoRowAction : () -> Unit {
    /**
     * Empty body, so activating the row does nothing at all.
     */
    override fun invoke() {}
}

/** One ruby label: its [text] plus the [x] and [sx] values used to place it. */
class DictCardRuby(val text: String, val x: Float, val sx: Float)

/** Claims UP and DOWN, but only while the buttons' aiScrolls is set. */
private class DictCardBodyCaptures(private val buttons: DictCard.Buttons) : (Dir) -> Boolean {
    /**
     * This is installed only on the answer area, and only when draw is interactive and an answer
     * is drawn.
     */
    override fun invoke(d: Dir): Boolean {
        // aiScrolls is read on each call, so toggling it applies immediately.
        return buttons.aiScrolls && (d == Dir.UP || d == Dir.DOWN)
    }
}

/** Orders furigana spans by charIdx. */
class DictCardFuriganaOrder<T> : Comparator<OrosApi.FuriganaSpan> {
    /**
     * sortedWith keeps equal elements in their given order, so spans sharing a charIdx are placed
     * as given.
     */
    override fun compare(a: OrosApi.FuriganaSpan, b: OrosApi.FuriganaSpan): Int {
        // Ascending by charIdx; spans sharing a charIdx compare as equal.
        return compareValues(a.charIdx, b.charIdx)
    }
}

/** Text laid out as wrapped runs, with the total height they take. */
class DictCardWrapped(
    val runs: List<DictCard.Run>,
    val height: Float,
)
