/*
 * Flattens a cue's text onto one line: newlines become spaces, ends trimmed.
 */
package com.jalnonia.v2

import com.jalnonia.SrtParser

internal object AroundCueText : (SrtParser.Cue) -> CharSequence {
  override fun invoke(c: SrtParser.Cue): CharSequence = c.text.replace('\n', ' ').trim()
}
