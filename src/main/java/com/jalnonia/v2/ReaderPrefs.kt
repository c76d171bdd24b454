package com.jalnonia.v2

import android.content.Context
import org.json.JSONObject

/**
 * The reader's display settings, one set per [Kind] (books and news articles keep their
 * own), persisted as JSON in the app's "player_prefs".
 */
data class ReaderPrefs(
    val fontSize: Int = 18,      // sp, 14..34
    val fontIdx: Int = 0,        // index into app.sdfFontLabels
    val margin: Int = 20,        // dp, 8..64 in steps of 4
    val lineGap: Float = 1.5f,   // × font size, 1.2..2.6
    val vertical: Boolean = false,
    val furigana: Boolean = true,
    val paginate: Boolean = true,
) {
    enum class Kind { BOOK, ARTICLE }

    companion object {
        private const val PREFS = "player_prefs"
        private fun key(kind: Kind) = "reader_prefs_" + kind.name.lowercase()

        /** The saved set for [kind], or the defaults when none was saved. */
        fun load(ctx: Context, kind: Kind): ReaderPrefs {
            val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key(kind), null)
                ?: return ReaderPrefs()
            val d = ReaderPrefs()
            return try {
                val o = JSONObject(s)
                ReaderPrefs(
                    fontSize = o.optInt("fontSize", d.fontSize),
                    fontIdx = o.optInt("fontIdx", d.fontIdx),
                    margin = o.optInt("margin", d.margin),
                    lineGap = o.optDouble("lineGap", d.lineGap.toDouble()).toFloat(),
                    vertical = o.optBoolean("vertical", d.vertical),
                    furigana = o.optBoolean("furigana", d.furigana),
                    paginate = o.optBoolean("paginate", d.paginate),
                )
            } catch (e: Exception) { d }
        }

        fun save(ctx: Context, p: ReaderPrefs, kind: Kind) {
            val o = JSONObject()
                .put("fontSize", p.fontSize).put("fontIdx", p.fontIdx).put("margin", p.margin)
                .put("lineGap", p.lineGap.toDouble()).put("vertical", p.vertical)
                .put("furigana", p.furigana).put("paginate", p.paginate)
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key(kind), o.toString()).apply()
        }
    }
}
