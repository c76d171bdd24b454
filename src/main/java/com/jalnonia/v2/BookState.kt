/*
 * Shows the detail page for one library item. init starts a background thread that resolves the
 * item, downloads the file if it is not local, builds the whole book for its character count and
 * resume offset, and loads publication info, writing each result into @Volatile fields. The thread
 * sets loaded last. Each draw call copies those fields into locals and lays out the cover,
 * metadata lines, read button and wrapped synopsis, then reports the total height for scrolling.
 * Tapping the read button calls read, which navigates to the reader at the stored global offset.
 */
package com.jalnonia.v2

import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.OrosApi
import com.jalnonia.book.BookMeta
import com.jalnonia.book.WholeBook
import com.jalnonia.local.BookInfo
import com.jalnonia.local.Books
import kotlin.concurrent.thread

/**
 * Book detail page: the cover, the book's metadata, a read / continue
 * button and the synopsis.
 *
 * Opening a book builds the whole book into one flat text (for the
 * character count and global offsets), so that runs on a background
 * thread from [init]. Every field the draw thread reads is @Volatile.
 */
class BookState(private val item: OrosApi.LibraryItem) : GameState {
    /**
     * Advances a fixed 0.016 per drawn frame and only drives the spinner, so its speed follows the
     * frame rate.
     */
    private var animTime = 0f

    // ── Background open ────────────────────────────────────────────

    @Volatile private var ref: Books.Ref? = null
    @Volatile private var meta: BookMeta? = null
    @Volatile private var charCount: Int = 0
    @Volatile private var globalOffset: Int = 0
    /**
     * Written last by the loader, after success or after a caught Exception, so a draw that sees
     * it true also sees every field written before it.
     */
    @Volatile private var loaded = false
    /** Bytes downloaded so far; -1 = not downloading. */
    @Volatile private var downloaded: Long = -1
    /**
     * Non-null only after a caught Exception; it switches the button label and stops the button
     * from opening the reader.
     */
    @Volatile private var error: String? = null

    /** Publication details and synopsis, loaded with the book. */
    @Volatile private var info: BookInfo.Info? = null

    /** The synopsis broken into display lines for the current width. */
    private var synopsisLines: List<String> = emptyList()
    /**
     * Key of the last wrap, made of the synopsis hash, '/' and the screen width; draw compares it
     * to skip re-wrapping.
     */
    private var synopsisFor: String = ""

    /**
     * The sizes below are computed once, from the RC of the first draw.
     */
    private var layoutDone = false
    private var pad = 0f
    private var contentW = 0f
    private var titleSize = 0
    private var labelSize = 0
    private var valueSize = 0

    /**
     * Makes focusManager.reset run once, on the first frame that sees loaded.
     */
    private var focusSeeded = false

    /**
     * Returns at once; all file and parsing work runs on the "book-page" thread.
     */
    override fun init(app: App) {
        app.scrollY = 0f
        thread(name = "book-page") {
            try {
                // A missing item becomes an exception, so the catch below reports it and the
                // message includes the id.
                val r = Books.resolve(app, item.id)
                    ?: throw IllegalStateException("book not in library: ${item.id}")
                ref = r
                // Fetch the file first when it isn't local, reporting progress.
                if (!Books.isLocal(r)) {
                    // Set to 0 before fetching so the label shows progress, then back to -1. If
                    // ensureFile throws, the value stays, but loaded is true by then, so the error
                    // label wins.
                    downloaded = 0
                    Books.ensureFile(app, r) { at ->
                        downloaded = at
                        true
                    }
                    downloaded = -1
                }
                val source = Books.open(r)
                val whole: WholeBook
                try {
                    // meta is set before the build, so it can stay visible even when the build
                    // fails; close runs either way.
                    meta = source.meta
                    whole = WholeBook.build(source)
                } finally {
                    source.close()
                }
                charCount = whole.charCount
                // Resume position: the saved local progress, as a
                // global offset the reader takes directly.
                val resume = Books.progress(app, r)
                // Turns the saved chapter and character offset into one global offset and clamps
                // it to [0, charCount]. For example, 60000 in a 50000-character book becomes
                // 50000, and no saved progress gives 0.
                globalOffset = resume?.let { whole.globalOffset(it.chapter, it.charOffset) }
                    ?.coerceIn(0, whole.charCount) ?: 0
                // A null meta throws here and is caught like any other failure.
                info = BookInfo.load(r, meta!!, whole.charCount)
            } catch (e: Exception) {
                Diag.report("book:page", e, item.id)
                error = e.message ?: "failed to open"
            }
            // Runs after the try/catch, so the page leaves the loading state on failure as well.
            loaded = true
        }
    }

    private fun ensureLayout(rc: RC) {
        if (layoutDone) return
        pad = rc.dp(24f)
        contentW = rc.w - pad * 2
        titleSize = rc.sp(24)
        labelSize = rc.sp(16)
        valueSize = rc.sp(13)
        layoutDone = true
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Only BACK is handled, and the loop stops at the first one; taps are handled through the
        // focusables in draw.
        for (a in actions) if (a == Action.BACK) { app.goBack(); return }
    }

    private fun read(app: App) {
        // Open the reader where the global offset says you stopped.
        app.navigate(App.Nav.Reader(item, 0, globalOffset))
    }

    /**
     * Gets line ranges from RichText.layout with no styling spans, then cuts each range out of the
     * source string.
     */
    private fun wrap(rc: RC, t: String, size: Int, maxW: Float): List<String> =
        RichText.layout(rc, RichText.Parsed(t, emptyList()), size, maxW)
            .map { t.substring(it.start, it.end) }

    override fun draw(app: App, rc: RC) {
        ensureLayout(rc)
        animTime += 0.016f
        rc.bg()
        if (loaded && !focusSeeded) {
            focusSeeded = true
            app.focusManager.reset()
        }

        // Content starts at the top padding and moves up with the scroll position.
        var y = pad - app.scrollY

        // ── Back ───────────────────────────────────────────────────
        val back = "←"
        val bw = rc.measureText(back, rc.sp(20)) + rc.dp(24f)
        // The default ring is off, so the accent border below marks focus.
        val backFocused = rc.focusable("back", pad, y, bw, rc.dp(54f), ring = false) { app.goBack() }
        if (backFocused)
            rc.border(pad, y, bw, rc.dp(54f), rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        rc.text(back, pad + rc.dp(12f), y + rc.dp(36f), rc.sp(20), rc.textR, rc.textG, rc.textB)
        rc.textClipped(Lang.s("books"), pad + bw + rc.dp(16f), y + rc.dp(38f),
            rc.sp(16), contentW - bw, rc.dimR, rc.dimG, rc.dimB)
        y += rc.dp(54f) + rc.dp(12f)

        // ── The book ───────────────────────────────────────────────
        val r = ref
        // Each volatile field is read once per frame, so a check and the use after it see the same
        // value.
        val m = meta
        val inf = info
        val coverW = rc.dp(150f)
        // The cover is 1.4 times as tall as it is wide, so 150dp wide is 210dp tall.
        val coverH = coverW * 1.4f
        // Draws a plain panel when no cover image is drawn.
        if (!rc.cover("cover_${item.id}", pad, y, coverW, coverH))
            rc.solid(pad, y, coverW, coverH, rc.panelR, rc.panelG, rc.panelB)
        if (rc.eink) rc.border(pad, y, coverW, coverH, 1f, rc.textR, rc.textG, rc.textB)

        val tx = pad + coverW + rc.dp(20f)
        val tw = rc.w - pad - tx
        var ty = y
        // At most three title lines, each 28dp below the last.
        wrap(rc, item.title(), titleSize, tw).take(3).forEach { line ->
            ty += rc.dp(28f)
            rc.text(line, tx, ty, titleSize, rc.textR, rc.textG, rc.textB)
        }
        ty += rc.dp(8f)
        if (r != null && r.author.isNotEmpty()) {
            ty += rc.dp(22f)
            rc.textClipped(r.author, tx, ty, labelSize, tw, rc.textR, rc.textG, rc.textB)
        }
        if (inf != null) {
            // Publisher and date on one line, then edition and first publication.
            val published = listOf(inf.publisher, inf.date)
                .filter { it.isNotEmpty() }
                .joinToString("  ·  ")
            if (published.isNotEmpty()) {
                ty += rc.dp(20f)
                rc.textClipped(published, tx, ty, valueSize, tw, rc.dimR, rc.dimG, rc.dimB)
            }
            if (inf.edition.isNotEmpty()) {
                ty += rc.dp(20f)
                rc.textClipped("底本  ${inf.edition}", tx, ty, valueSize, tw, rc.dimR, rc.dimG, rc.dimB)
            }
            if (inf.firstPublished.isNotEmpty()) {
                ty += rc.dp(20f)
                rc.textClipped("初出  ${inf.firstPublished}", tx, ty, valueSize, tw, rc.dimR, rc.dimG, rc.dimB)
            }
        }
        if (r != null && m != null) {
            // Format, the writing direction when it is vertical, the language.
            ty += rc.dp(20f)
            val vertical = if (m.vertical) "  ·  ${"縦書き"}" else ""
            rc.textClipped("${r.format.name.lowercase()}$vertical  ·  ${m.language}",
                tx, ty, valueSize, tw, rc.dimR, rc.dimG, rc.dimB)
        }
        if (charCount > 0) {
            // Rough page estimate at 600 characters a page.
            ty += rc.dp(20f)
            // The page count is charCount / 600, at least 1. For example, 1500 characters give 2
            // pages and 300 give 1.
            val chars = String.format("約 %,d 文字  ·  約 %d ページ",
                charCount, (charCount / 600).coerceAtLeast(1))
            rc.textClipped(chars, tx, ty, valueSize, tw, rc.dimR, rc.dimG, rc.dimB)
        }
        // The file's own identifier, when it has one.
        if (inf != null && inf.identifier.isNotEmpty()) {
            ty += rc.dp(20f)
            rc.textClipped(inf.identifier, tx, ty, valueSize, tw, rc.dimR, rc.dimG, rc.dimB)
        }
        // The button sits 16dp under the last metadata line, so its position depends on which
        // lines were shown.
        val readY = ty + rc.dp(16f)

        // ── Read ───────────────────────────────────────────────────
        val readH = rc.dp(48f)
        // The Long product keeps offset × 100 from overflowing Int in very large books. For
        // example, 12345 of 50000 gives 24%.
        val pct = if (charCount > 0) (globalOffset.toLong() * 100 / charCount).toInt() else 0
        // Order of precedence: loading (download KB, or opening), then error, then continue with a
        // percentage, then read. For example, 524288 bytes shows as 512 KB.
        val readLabel = when {
            !loaded -> if (downloaded >= 0 && r != null) {
                val kb = 1024L
                "Downloading…  ${downloaded / kb} / ${r.sizeBytes / kb} KB"
            } else "Opening…"
            error != null -> "Couldn't open: $error"
            globalOffset > 0 -> "${Lang.s("continue_reading")}  ·  $pct%"
            else -> Lang.s("read")
        }
        // The width is clamped between 200dp and tw; tw wins when the column is narrower than
        // 200dp.
        val readW = (rc.measureText(readLabel, labelSize) + rc.dp(48f))
            .coerceAtLeast(rc.dp(200f)).coerceAtMost(tw)
        val readFocused = rc.focusable("read", tx, readY, readW, readH, initial = true, ring = false) {
            // Taps before loading or after an error do nothing.
            if (loaded && error == null) read(app)
        }
        // On e-ink the fill alpha is 0, so only the border is drawn.
        rc.solid(tx, readY, readW, readH, rc.accentR, rc.accentG, rc.accentB, if (rc.eink) 0f else 0.25f)
        rc.border(tx, readY, readW, readH, if (readFocused) rc.dp(3f) else rc.dp(1f), rc.accentR, rc.accentG, rc.accentB)
        rc.textClipped(readLabel, tx + rc.dp(24f), readY + rc.textMidY(0f, readH, labelSize),
            labelSize, readW - rc.dp(48f), rc.textR, rc.textG, rc.textB)
        if (!loaded) rc.spinner(tx + readW + rc.dp(32f), readY + readH / 2f, animTime)
        // Continues below whichever is taller, the cover or the info column with its button.
        y = maxOf(y + coverH, readY + readH)

        // ── The synopsis ───────────────────────────────────────────
        y += rc.dp(28f)
        if (inf != null && inf.synopsis.isNotEmpty()) {
            // Re-wrap only when the text or the width changes.
            val key = inf.synopsis.hashCode().toString() + "/" + rc.w
            if (synopsisFor != key) {
                val bodySize = rc.sp(15)
                // Wraps each paragraph separately and keeps each blank paragraph as an empty line.
                synopsisLines = inf.synopsis.split('\n')
                    .flatMap { p -> if (p.isBlank()) listOf("") else wrap(rc, p, bodySize, contentW) }
                synopsisFor = key
            }
            rc.solid(pad, y, contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.3f)
            y += rc.dp(16f)
            val bodySize = rc.sp(15)
            // Lines are spaced at 1.5 times the text height.
            val lh = rc.textHeight(bodySize) * 1.5f
            val asc = rc.textAscent(bodySize)
            for (line in synopsisLines) {
                rc.text(line, pad, y + asc, bodySize, rc.textR, rc.textG, rc.textB)
                y += lh
            }
            // Where the synopsis came from.
            val source = if (inf.synopsisSource == "Wikipedia")
                "Wikipedia  ·  ${inf.wikiTitle}" else inf.synopsisSource
            if (source.isNotEmpty()) {
                y += rc.dp(6f)
                rc.text(source, pad, y + rc.dp(14f), valueSize, rc.dimR, rc.dimG, rc.dimB)
                y += rc.dp(24f)
            }
        }

        // y has the scroll subtracted, so adding scrollY back plus bottom padding gives the full
        // unscrolled height.
        app.contentHeight = (y + app.scrollY) + pad
    }

    override fun cleanup(app: App) {
        // Clears the scroll position so the next screen starts at the top.
        app.scrollY = 0f
    }
}
