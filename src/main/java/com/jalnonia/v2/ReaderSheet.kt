/*
 * Draws a reader settings panel in immediate mode on the RC surface and registers its tap handlers
 * in the same pass. The panel is anchored near the right edge, just below the given top. Two local
 * helpers, a stepped slider and a row of selectable chips, each draw one row at the shared cursor
 * cy and then advance it by rowH, so rows appear in call order. The sheet keeps no state: each
 * control passes onApply a copy of the incoming ReaderPrefs with one field changed, and the new
 * value shows only when the caller draws again.
 */
package com.jalnonia.v2

import kotlin.math.min
import kotlin.math.roundToInt

object ReaderSheet {

    fun draw(rc: RC, prefs: ReaderPrefs, top: Float, fonts: List<String>,
             onApply: (ReaderPrefs) -> Unit, onClose: () -> Unit) {
        val eink = rc.eink
        val labelSp = rc.sp(15)
        val metaSp  = rc.sp(14)   // 値・チップ文字
        val mh      = rc.textHeight(metaSp)
        val metaAsc = rc.textAscent(metaSp)
        val sw  = rc.w.toFloat(); val sh = rc.h.toFloat()
        val pad = rc.dp(16f)
        // Width is capped at 440dp and shrinks on narrow screens to leave pad of room, and px
        // right-aligns the panel 8dp from the edge. For example, a 360dp-wide screen gives pw =
        // 344dp at px = 8dp.
        val pw  = min(sw - pad, rc.dp(440f))
        val px  = sw - rc.dp(8f) - pw
        val rowH = rc.dp(58f)
        val py  = top + rc.dp(4f)

        // タップ外 → 閉じる
        rc.tappable(0f, 0f, sw, sh, Layer.CHROME) { onClose() }

        run {
            // パネル背景
            val steps = 7 // フォントサイズ, フォント, 余白, 行間, 方向, ふりがな, 表示
            // The empty handler covers the panel's own rectangle and is registered after the
            // screen-wide close handler, so taps on blank space inside the panel land on a no-op
            // target.
            rc.tappable(px, py, pw, pad * 2 + steps * rowH, Layer.CHROME) {}
            
            rc.solid(px, py, pw, pad * 2 + steps * rowH, 
                rc.panelR, rc.panelG, rc.panelB, if (eink) 1f else 0.97f)
            rc.border(px, py, pw, pad * 2 + steps * rowH, 1f, rc.textR, rc.textG, rc.textB,
                if (eink) 1f else 0.2f)
        }

        // cy is shared with both helpers, which read it for their row and advance it.
        var cy = py + pad
        val bs  = rc.dp(40f)

        // スライダー共通ルーチン
        fun slider(label: String, value: String, steps: Int, cur: Int, onStep: (Int) -> Unit) {
            // ラベル
            rc.text(label, px + pad, cy + rc.dp(16f), labelSp, rc.textR, rc.textG, rc.textB)
            // 値（右寄せ）
            val vw = rc.measureText(value, metaSp)
            rc.text(value, px + pw - pad - vw, cy + rc.dp(16f), metaSp, rc.dimR, rc.dimG, rc.dimB)
            val rowY = cy + rc.dp(24f)

            // - ボタン
            val minX = px + pad
            if (eink) {
                rc.solid(minX, rowY, bs, rc.dp(28f), rc.panelR, rc.panelG, rc.panelB)
                rc.border(minX, rowY, bs, rc.dp(28f), 1f, rc.textR, rc.textG, rc.textB)
            } else rc.solid(minX, rowY, bs, rc.dp(28f), rc.textR, rc.textG, rc.textB, 0.1f)
            rc.text("-", minX + (bs - rc.measureText("-", labelSp))/2f,
                rowY + rc.dp(20f), labelSp, rc.textR, rc.textG, rc.textB)
            // The hit box is 40dp tall and starts 6dp above the 28dp button, and the step is only
            // taken while it stays within 0..steps-1.
            rc.tappable(minX, rowY - rc.dp(6f), bs, rc.dp(40f), Layer.CHROME) { if (cur > 0) onStep(cur - 1) }

            // + ボタン
            val plusX = px + pw - pad - bs
            if (eink) {
                rc.solid(plusX, rowY, bs, rc.dp(28f), rc.panelR, rc.panelG, rc.panelB)
                rc.border(plusX, rowY, bs, rc.dp(28f), 1f, rc.textR, rc.textG, rc.textB)
            } else rc.solid(plusX, rowY, bs, rc.dp(28f), rc.textR, rc.textG, rc.textB, 0.1f)
            rc.text("+", plusX + (bs - rc.measureText("+", labelSp))/2f,
                rowY + rc.dp(20f), labelSp, rc.textR, rc.textG, rc.textB)
            rc.tappable(plusX, rowY - rc.dp(6f), bs, rc.dp(40f), Layer.CHROME) { if (cur < steps - 1) onStep(cur + 1) }

            // トラック
            val track0 = minX + bs + rc.dp(12f)
            val track1 = plusX - rc.dp(12f)
            val track  = track1 - track0
            // The track is split into steps equal cells, with the knob at the centre of cell cur.
            // For example, 21 steps over a 210px track gives 10px cells, and cur 4 puts the knob
            // at track0 + 45.
            val stepW  = track / steps
            // ノブの中心位置
            val knobX  = track0 + cur * stepW + stepW / 2f
            
            // スライダーバー
            rc.solid(track0, rowY + rc.dp(12f), track, rc.dp(4f), rc.dimR, rc.dimG, rc.dimB, 0.5f)
            // The accent fill runs from the track start to the knob centre.
            rc.solid(track0, rowY + rc.dp(12f), knobX - track0, rc.dp(4f), rc.accentR, rc.accentG, rc.accentB)
            
            // ノブ
            rc.solid(knobX - rc.dp(8f), rowY + rc.dp(6f), rc.dp(16f), rc.dp(16f), 
                if (eink) rc.textR else rc.accentR, if (eink) rc.textG else rc.accentG, if (eink) rc.textB else rc.accentB)
                
            // トラックのタップ判定
            for (i in 0 until steps) {
                // Each cell jumps straight to its own index instead of stepping by one.
                rc.tappable(track0 + i * stepW, rowY - rc.dp(6f), stepW, rc.dp(40f), Layer.CHROME) { onStep(i) }
            }
            cy += rowH
        }

        // 選択チップの描画
        fun chips(label: String, opts: List<String>, cur: Int, onPick: (Int) -> Unit) {
            rc.text(label, px + pad, cy + rc.dp(16f), labelSp, rc.textR, rc.textG, rc.textB)
            // Chips run left to right on one line with no wrapping. Each is as wide as its text
            // plus 10dp on each side, with an 8dp gap between chips.
            var cx = px + pad; val by = cy + rc.dp(24f); val bh = rc.dp(30f)
            for ((i, o) in opts.withIndex()) {
                val w  = rc.measureText(o, metaSp) + rc.dp(20f)
                val on = (i == cur)
                
                // チップ背景
                if (eink) {
                    // On e-ink the selected chip is inverted, with a text-colour fill and a
                    // panel-colour label. Elsewhere it is tinted with the accent colour at 0.35
                    // alpha.
                    rc.solid(cx, by, w, bh, if (on) rc.textR else rc.panelR, 
                                            if (on) rc.textG else rc.panelG, 
                                            if (on) rc.textB else rc.panelB)
                    rc.border(cx, by, w, bh, 1f, rc.textR, rc.textG, rc.textB)
                } else {
                    if (on) rc.solid(cx, by, w, bh, rc.accentR, rc.accentG, rc.accentB, 0.35f)
                    else rc.solid(cx, by, w, bh, rc.textR, rc.textG, rc.textB, 0.1f)
                }
                
                // 文字色
                val (tr, tg, tb) = if (on && eink) Triple(rc.panelR, rc.panelG, rc.panelB) 
                                   else Triple(rc.textR, rc.textG, rc.textB)
                
                // This centres the text box in the chip, then adds the ascent to get the baseline.
                rc.text(o, cx + rc.dp(10f), by + (bh - mh) / 2f + metaAsc, metaSp, 
                    if (on) tr else rc.dimR, if (on) tg else rc.dimG, if (on) tb else rc.dimB)
                    
                rc.tappable(cx, by - rc.dp(4f), w, bh + rc.dp(8f), Layer.CHROME) { onPick(i) }
                cx += w + rc.dp(8f)
            }
            cy += rowH
        }

        // Font sizes 14..34 sp map to index fontSize - 14 over 21 steps, so 18 sp sits at step 4.
        slider("文字サイズ", "${prefs.fontSize} sp", 21, prefs.fontSize - 14) { onApply(prefs.copy(fontSize = it + 14)) }
        chips("フォント", fonts, prefs.fontIdx) { onApply(prefs.copy(fontIdx = it)) }
        // Margin moves in 4dp steps from 8dp to 64dp, so 20dp gives step (20 - 8) / 4 = 3. Integer
        // division floors any margin that is off this grid.
        slider("余白", "${prefs.margin} dp", 15, (prefs.margin - 8) / 4) { onApply(prefs.copy(margin = it * 4 + 8)) }
        
        // 行間のスライダー (1.2 ～ 2.6 の 15 段階)
        val lgLabel = String.format("%.1f", prefs.lineGap)
        // Rounding instead of truncating keeps float error from losing a step: with floats, (1.5 -
        // 1.2) / 0.1 can come out just under 3.
        val lgStep = (((prefs.lineGap - 1.2f) / 0.1f).roundToInt())
        slider("行間", lgLabel, 15, lgStep) { onApply(prefs.copy(lineGap = 1.2f + it * 0.1f)) }
        
        // Chip index 0 or 1 maps to false or true here, and the furigana and paginate rows work
        // the same way.
        chips("文字方向", listOf("横書き", "縦書き"), if (prefs.vertical) 1 else 0) {
            onApply(prefs.copy(vertical = it == 1))
        }
        chips("ふりがな", listOf("なし", "あり"), if (prefs.furigana) 1 else 0) {
            onApply(prefs.copy(furigana = it == 1))
        }
        
        // 表示モード（スクロール / ページ送り）
        chips("表示", listOf("スクロール", "ページ"), if (prefs.paginate) 1 else 0) {
            onApply(prefs.copy(paginate = it == 1))
        }
    }
}
