/*
 * Returns true only for Dir.LEFT or Dir.RIGHT, false otherwise.
 */
package com.jalnonia.v2

private object IsLeftOrRight : (Dir) -> Boolean { override fun invoke(d: Dir): Boolean = d == Dir.LEFT || d == Dir.RIGHT }
