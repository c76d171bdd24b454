package com.jalnonia.v2

import kotlin.math.abs

class FocusManager {
  var focusedId: String? = null
    private set
  var lastTargetId: String? = null

  fun reset() {
    focusedId = null
    lastTargetId = null
  }

  /** Moves focus to the given id. */
  fun focusOn(id: String?) {
    focusedId = id
    lastTargetId = null
  }

  /**
   * Processes a batch of Actions against the currently-registered
   * navigable Focusables. Consumed nav / select actions are removed from
   * the pass-through result.
   *
   * Spatial navigation is a nearest-neighbor pick in the pressed direction;
   * alignment weight is large so cards with the same row/col dominate over
   * nearby-but-off-axis rivals.
   */
  fun process(actions: List<Action>, registry: FocusRegistry): List<Action> {
    val navigable = registry.navigable.filter { it.navigable }
    if (navigable.isEmpty()) return actions

    // If nothing is focused or the focused id is gone, seed focus.
    if (navigable.none { it.id == focusedId }) {
      val seed = registry.seed ?: topLeftMost(navigable)
      focusedId = seed?.id
    }

    val out = ArrayList<Action>(actions.size)
    for (action in actions) {
      val dir = action.toDir()
      when {
        action == Action.SELECT -> {
          val target = navigable.firstOrNull { it.id == focusedId }
          if (target != null) target.action()
          else out.add(action)
        }
        dir != null -> {
          val current = navigable.firstOrNull { it.id == focusedId }
          if (current == null) {
            out.add(action)
            continue
          }
          // A capturing focusable gets the direction passed through; focus does not move.
          if (current.captures(dir)) {
            out.add(action)
            continue
          }
          val next = neighbor(current, dir, navigable)
          // With no neighbor, the direction is still consumed and focus stays put.
          if (next != null) {
            focusedId = next.id
            lastTargetId = next.id
          }
        }
        else -> out.add(action)
      }
    }
    return out
  }

  private fun Action.toDir(): Dir? = when (this) {
    Action.UP    -> Dir.UP
    Action.DOWN  -> Dir.DOWN
    Action.LEFT  -> Dir.LEFT
    Action.RIGHT -> Dir.RIGHT
    else -> null
  }

  private fun topLeftMost(list: List<Focusable>): Focusable? {
    // Row outweighs column while cx stays below 1,000,000: cy 10, cx 900 gives 10,000,900, beating
    // cy 11, cx 0 at 11,000,000.
    return list.minByOrNull { it.cy * 1_000_000f + it.cx }
  }

  fun neighbor(from: Focusable, dir: Dir, all: List<Focusable>): Focusable? {
    var best: Focusable? = null
    var bestScore = Float.MAX_VALUE
    for (el in all) {
      if (el.id == from.id) continue
      val isCandidate = when (dir) {
        // Centers within 1 unit on the pressed axis are never candidates, so a card in the same
        // column is skipped by LEFT/RIGHT.
        Dir.LEFT  -> el.cx < from.cx - 1f
        Dir.RIGHT -> el.cx > from.cx + 1f
        Dir.UP    -> el.cy < from.cy - 1f
        Dir.DOWN  -> el.cy > from.cy + 1f
      }
      if (!isCandidate) continue

      val axisDist = if (dir == Dir.LEFT || dir == Dir.RIGHT) abs(el.cx - from.cx) else abs(el.cy - from.cy)
      val perp = if (dir == Dir.LEFT || dir == Dir.RIGHT) axisGap(from.y, from.h, el.y, el.h)
                 else axisGap(from.x, from.w, el.x, el.w)
      // Alignment weight: candidates that don't overlap on the perpendicular
      // axis get a large penalty, so aligned cards rank first.
      val score = axisDist + perp * 2f + (if (perp > 0f) 100_000f else 0f)
      if (score < bestScore) {
        bestScore = score
        best = el
      }
    }
    return best
  }

  /**
   * Overlapping or touching spans give 0.
   */
  private fun axisGap(a0: Float, aLen: Float, b0: Float, bLen: Float): Float = when {
    b0 > a0 + aLen -> b0 - (a0 + aLen)
    a0 > b0 + bLen -> a0 - (b0 + bLen)
    else -> 0f
  }
}
