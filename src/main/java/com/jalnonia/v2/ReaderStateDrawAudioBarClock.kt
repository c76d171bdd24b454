package com.jalnonia.v2

/**
 * Formats seconds as m:ss with negatives clamped to zero, e.g. 75.9 gives "1:15".
 */
internal object ReaderStateDrawAudioBarClock : (Float) -> String {
    override fun invoke(s: Float): String =
        "${s.toInt().coerceAtLeast(0).let { it / 60 }}:${s.toInt().coerceAtLeast(0).let { it % 60 }.toString().padStart(2, '0')}"
}
