/*
 * Holds one touch event's action code and screen coordinates.
 */
package com.jalnonia.v2

data class Touch(val action: Int, val x: Float, val y: Float)
