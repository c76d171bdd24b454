/*
 * Moves one scroll position under exponential friction. snapTo sets the position and stops motion,
 * fling only sets a velocity, and each update adds velocity·dt, clamps the result and decays the
 * velocity.
 */
package com.jalnonia

import kotlin.math.abs
import kotlin.math.exp

/**
 * One scroll axis with momentum: [offset] stays within 0..[max]; [snapTo] moves at once (drag
 * following, keep-in-view), [fling] starts a glide that [update] slows down each step.
 * The gesture callbacks call snapTo/fling while the frame loop calls update, hence @Volatile.
 */
class ScrollPhysics {
    @Volatile var offset = 0f
    @Volatile var max = 0f
    @Volatile private var velocity = 0f

    fun snapTo(x: Float) {
        velocity = 0f
        // A negative max is raised to 0 first, because coerceIn throws on an empty range.
        offset = x.coerceIn(0f, max.coerceAtLeast(0f))
    }

    /** [v] in px/s along the offset. */
    fun fling(v: Float) { velocity = v }

    fun update(dt: Float) {
        val v = velocity
        if (v == 0f) {
            offset = offset.coerceIn(0f, max.coerceAtLeast(0f))
            return
        }
        // Example: v = 1000 and dt = 0.016 move the offset 16 px, and slowed ≈ 1000·e^(−0.048) ≈
        // 953.
        val next = offset + v * dt
        val hi = max.coerceAtLeast(0f)
        offset = next.coerceIn(0f, hi)
        // Friction halves the speed about every 0.23 s; an edge or a crawl ends the glide.
        val slowed = v * exp(-FRICTION * dt)
        velocity = if (next <= 0f || next >= hi || abs(slowed) < MIN_SPEED) 0f else slowed
    }

    private companion object {
        const val FRICTION = 3f
        const val MIN_SPEED = 20f
    }
}
