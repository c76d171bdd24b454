package com.jalnonia.v2

import com.jalnonia.GlyphAtlas

/** Width of one character from the SDF atlas advance (0 when the glyph is
 * missing), scaled, plus the fixed spacing. */
internal class SdfCueDLines(
  private val sdfAtlas: GlyphAtlas,
  private val scale: Float,
  private val sp: Float,
) : (Char) -> Float {
  override fun invoke(ch: Char): Float {
    // Glyphs are indexed by char code; a missing glyph still adds spacing.
    val g = sdfAtlas.glyphs[ch.code]
    return (g?.advance ?: 0f) * scale + sp
  }
}
