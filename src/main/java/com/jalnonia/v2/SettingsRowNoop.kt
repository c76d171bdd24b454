/*
 * A no-argument action that does nothing when invoked.
 */
package com.jalnonia.v2

private object SettingsRowNoop : () -> Unit { override fun invoke() {} }
