package com.jalnonia.v2

/**
 * Card flag button: reports the shown AI answer, otherwise the dictionary card itself.
 */
internal class ReaderStateFlagAction(private val answerShown: Boolean, private val state: ReaderState, private val app: App) : () -> Unit {
    override fun invoke() {
        if (answerShown) state.ai.report(app)
        else state.flagCurrent()
    }
}
