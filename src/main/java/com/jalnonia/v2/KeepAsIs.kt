/*
 * An identity String-to-String function that returns exactly what it receives.
 */
package com.jalnonia.v2

private object KeepAsIs : (String) -> String { override fun invoke(s: String): String = s }
