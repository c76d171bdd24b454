/*
 * Wraps ReadingUtils.kata2hira as a String-to-String function value.
 */
package com.jalnonia.v2

private object KataToHira : (String) -> String { override fun invoke(s: String): String = ReadingUtils.kata2hira(s) }
