package com.jalnonia.v2

import android.content.Context
import android.content.SharedPreferences

/**
 * Home-list scroll position, persisted in the player prefs so the library
 * comes back where it was left.
 */
data class HomeScroll(val y: Float, val rows: Map<String, Float>) {

    companion object {
        private const val KEY_Y = "home_scroll_y"
        private const val KEY_ROWS = "home_scroll_rows"

        // Generous ceiling: a corrupted prefs value must never become a
        // scroll offset orders of magnitude beyond the real content.
        private const val MAX_SANE = 200_000f

        val EMPTY = HomeScroll(0f, emptyMap())

        private fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

        fun load(ctx: Context): HomeScroll {
            val p = prefs(ctx)
            val y = p.getFloat(KEY_Y, 0f).let {
                if (!(it in 0f..MAX_SANE)) 0f else it  // NaN fails every comparison
            }

            // "id0:123\nid1:45" – the id ends at the last ':'. Rows are split on newlines, since
            // source ids hold '|' (e.g. "src-device|builtin").
            val rows = HashMap<String, Float>()
            for (part in (p.getString(KEY_ROWS, "") ?: "").split('\n')) {
                if (part.isEmpty()) continue
                // The last ':' is used so ids may themselves contain ':'. sep <= 0 skips parts
                // with no ':' or an empty id.
                val sep = part.lastIndexOf(':')
                if (sep <= 0) continue
                val v = part.substring(sep + 1).toFloatOrNull() ?: continue
                // NaN also fails the range check and the row is skipped. A repeated id keeps its
                // last value.
                if (v !in 0f..MAX_SANE) continue
                rows[part.substring(0, sep)] = v
            }
            return HomeScroll(y, rows)
        }

        // Rows at (near) zero offset are dropped so the preference stays small.
        fun save(ctx: Context, s: HomeScroll) {
            val rowsEnc = s.rows.entries
                .filter { it.value > 0.5f && it.value.isFinite() }
                .joinToString("\n") { "${it.key}:${it.value.toInt()}" }
            // y is stored as given; load resets any out-of-range value to 0.
            prefs(ctx).edit().putFloat(KEY_Y, s.y).putString(KEY_ROWS, rowsEnc).apply()
        }
    }
}
