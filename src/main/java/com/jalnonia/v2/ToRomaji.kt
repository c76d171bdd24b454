/*
 * Wraps ReadingUtils.toRomaji as a String-to-String function value.
 */
package com.jalnonia.v2

private object ToRomaji : (String) -> String { override fun invoke(s: String): String = ReadingUtils.toRomaji(s) }
