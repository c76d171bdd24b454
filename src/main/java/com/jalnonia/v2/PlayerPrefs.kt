/*
 * Holds the subtitle font, subtitle size and card-clip padding, persisted as four ints in a
 * private SharedPreferences file; load falls back to the constructor defaults for each missing
 * key, and save writes all four at once through apply.
 */
package com.jalnonia.v2

import android.content.Context
import com.jalnonia.GlyphAtlas

/**
 * The player's subtitle and card-clip settings, kept in the app's "player_prefs".
 */
data class PlayerPrefs(
    val fontIdx: Int = 0,         // index into FONTS (the SDF font the subtitles are drawn in)
    val subFontSize: Int = 24,    // sp, one of SIZES
    val cardLeadMs: Int = 200,    // card audio starts this long before the first cue
    val cardTailMs: Int = 400,    // and ends this long after the last one
) {
    fun save(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("sub_font", fontIdx).putInt("sub_font_size", subFontSize)
            .putInt("card_lead_ms", cardLeadMs).putInt("card_tail_ms", cardTailMs).apply()
    }

    companion object {
        private const val PREFS = "player_prefs"
        /** Labels of the subtitle fonts, in the order of the app's SDF font atlases. */
        val FONTS = GlyphAtlas.FONT_LABELS
        val SIZES = listOf(16, 18, 20, 22, 24, 28, 32, 36, 42)

        /**
         * Fallbacks come from a default-constructed instance, so they always match the
         * constructor; stored values are returned as they are.
         */
        fun load(ctx: Context): PlayerPrefs {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val d = PlayerPrefs()
            return PlayerPrefs(
                fontIdx = p.getInt("sub_font", d.fontIdx),
                subFontSize = p.getInt("sub_font_size", d.subFontSize),
                cardLeadMs = p.getInt("card_lead_ms", d.cardLeadMs),
                cardTailMs = p.getInt("card_tail_ms", d.cardTailMs),
            )
        }
    }
}
