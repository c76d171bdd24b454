/*
 * A single shared direction predicate that claims the horizontal directions and leaves vertical
 * ones unclaimed.
 */
package com.jalnonia.v2

internal object LandscapeSeekCaptures : (Dir) -> Boolean {
  /**
   * Same predicate as IsLeftOrRight: true only for LEFT and RIGHT.
   */
  override fun invoke(d: Dir): Boolean = d == Dir.LEFT || d == Dir.RIGHT
}
