/*
 * Wraps ReadingUtils.hira2kata as a String-to-String function value.
 */
package com.jalnonia.v2

private object HiraToKata : (String) -> String { override fun invoke(s: String): String = ReadingUtils.hira2kata(s) }
