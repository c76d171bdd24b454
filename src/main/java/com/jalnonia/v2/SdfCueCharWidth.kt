package com.jalnonia.v2

import com.jalnonia.GlyphAtlas

/** Width of one character from the SDF atlas advance (0 when the glyph is
 * missing), scaled, plus the fixed spacing. */
internal class SdfCueCharWidth(
  private val sdfAtlas: GlyphAtlas,
  private val scale: Float,
  private val spacing: Float,
) : (Char) -> Float {
  private var high: Char? = null

  override fun invoke(ch: Char): Float {
    // Glyphs are indexed by code point: a surrogate pair's first half takes no width, its second
    // half the pair's. A missing glyph still adds spacing.
    if (ch.isHighSurrogate()) { high = ch; return 0f }
    val cp = high?.takeIf { ch.isLowSurrogate() }?.let { Character.toCodePoint(it, ch) } ?: ch.code
    high = null
    val g = sdfAtlas.glyphs[cp]
    return (g?.advance ?: 0f) * scale + spacing
  }
}
