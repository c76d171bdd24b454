/*
 * Fits the place parameter of DictCard.draw: the height passes through unchanged and only the top
 * moves. A tall popup pins to the 8dp margin even if it then covers the subtitles, e.g. subTop
 * 300, height 400, 16px gives top 16.
 */
package com.jalnonia.v2

/** Maps a popup height to (top, height): the popup sits above the
 * subtitle top with an 8dp gap, but no closer than 8dp to the top edge. */
internal class CardAboveSubsPlacement(
  private val subTop: Float,
  private val rc: RC,
) : (Float) -> Pair<Float, Float> {
  override fun invoke(want: Float): Pair<Float, Float> {
    // Example: subTop 500, height 200, 8dp = 16px gives top 284.
    val top = (subTop - want - rc.dp(8f)).coerceAtLeast(rc.dp(8f))
    return top to want
  }
}
