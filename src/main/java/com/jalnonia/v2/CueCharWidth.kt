package com.jalnonia.v2

/** Width of one character: its measured text width plus the per-char
 * delta spacing scaled by density. */
internal class CueCharWidth(
  private val rc: RC,
  private val fontSize: Int,
  private val state: PlayerState,
) : (Char) -> Float {
  /**
   * Delta spacing is scaled by density and added to every character.
   */
  override fun invoke(ch: Char): Float =
    rc.measureText(ch.toString(), fontSize) + state.deltaSpacing * rc.density
}
