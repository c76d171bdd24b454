package com.jalnonia.v2

import com.jalnonia.Ai
import com.jalnonia.Diag
import kotlin.concurrent.thread

/**
 * Asks the model about one dictionary card and holds the answer shown
 * in the card's body. A generation counter keeps a question superseded
 * by closing the card, or by asking a different one, from ever landing.
 */
class CardAi(tag: String) {
    private val tag = tag

    /** Everything one answer was asked about. */
    data class Ask(
        val sentence: String,
        val context: String,
        val word: String?,
        val source: Ai.Source,
        val title: String,
        val synopsis: String = "",
        val names: List<String> = emptyList())

    /** 0 folded, 1 asking, 2 answered, 3 failed. */
    @Volatile var state = 0
        private set
    @Volatile var text: String? = null
        private set
    var scroll = 0
        private set
    val open: Boolean get() = text != null || state == 1

    /** Whether the server is ready to answer. */
    fun available(app: App): Boolean = Ai.serverReady(app.api)

    /** True when this card's body holds an answer. */
    val answerShown: Boolean get() = text != null && state == 2

    /** Fold and forget; the card goes back to looking as it did. */
    fun clear() {
        synchronized(this) { gen++; text = null; state = 0 }; scroll = 0; dragRest = 0f
    }

    /** What the body just drawn offers, for scrolling and dragging. */
    fun drawn(hit: DictCard.Hit) {
        cardMax = hit.bodyMaxScroll; cardLineH = hit.bodyLineH
        scroll = scroll.coerceIn(0, cardMax)
    }

    private var cardMax = 0
    private var cardLineH = 0f
    private var dragRest = 0f

    /** Scrolls the body by whole lines. */
    fun scrollBy(lines: Int) {
        scroll = (scroll + lines).coerceIn(0, cardMax)
    }

    /** A finger on the body: the letters follow it, never jumping. */
    fun dragBy(dy: Float) {
        val lh = cardLineH
        if (lh <= 0f) return
        dragRest += dy
        val lines = (dragRest / lh).toInt()
        if (lines != 0) {
            dragRest -= lines * lh
            scrollBy(lines)
        }
    }

    /** Ask once the callback yields a question, or close the card. */
    fun toggle(app: App, ask: () -> Ask?) {
        if (state == 1) return      // No overlapping questions for one answer
        if (text != null) { clear(); return }
        val a = app.api ?: return
        val what = ask() ?: return  // Nothing to ask about
        val g = ++gen
        asked = what
        state = 1; scroll = 0; reportState = 0
        kotlin.concurrent.thread(name = tag + "-ai") {
            val (answer, newState) = try {
                Ai.explain(app.context, a, what) to 2
            } catch (e: Ai.Failure) {
                e.message to 3
            } catch (e: Exception) {
                Diag.report(tag + ":ai", e)
                ("Failed: " + e.javaClass.simpleName) to 3
            }
            // Checked and written under the lock clear() takes, so a closed card stays closed.
            synchronized(this@CardAi) { if (g == gen) { text = answer; state = newState } }
        }
    }

    /**
     * Lets the reader pick a reason and files a report of the shown
     * answer in the background, at most once per answer.
     */
    fun report(app: App) {
        if (reportState == 1 || reportState == 2) return
        val answer = text ?: return
        val asked = asked ?: return
        val prompt = app.onPromptChoice ?: return
        prompt("Report this answer", Ai.REPORT_REASONS.map { it.second },
            -1) { index ->
            if (index != null) {
                reportState = 1
                thread(name = "$tag-ai-report") {
                    val filed = try {
                        Ai.report(app.context, Ai.REPORT_REASONS[index].first,
                            asked.sentence, asked.word, asked.title, answer)
                    } catch (e: Exception) {
                        Diag.report("ai:report", e)
                        false
                    }
                    reportState = if (filed) 2 else 3
                    Diag.toast(if (reportState == 2) "Report sent. Thank you."
                        else "The report could not be sent.", reportState == 2)
                }
            }
        }
    }
    /** The most recent answer's question; the report carries it. */
    private var asked: Ask? = null
    /** 0 unused, 1 filing, 2 filed, 3 failed. */
    @Volatile var reportState = 0
        private set

    @Volatile private var gen = 0

    fun body(app: App): DictCard.Body = when {
        state == 1 -> {
            val model = Ai.serverModel
            DictCard.Body(listOf("Asking " + (model ?: "the server") + "…"))
        }
        text != null ->
            DictCard.Body(text!!.split(*charArrayOf('\n')),
                scroll = scroll, error = state == 3) { dragBy(it) }
        else -> DictCard.Body()
    }
}
