package com.jalnonia.jp.builder

// Open-addressed Int->Int with linear probing over flat arrays. Keys must be != 0,
// since 0 marks an empty slot.
internal class IntIntMap(expected: Int) {
    /**
     * Rounds 2×expected down to a power of two so slot() can mask with cap-1: expected 100 gives
     * 128.
     */
    private var keys = IntArray(Integer.highestOneBit(maxOf(16, expected) * 2))
    private var vals = IntArray(keys.size)
    private var cap = keys.size

    private fun slot(k: Int): Int {
        var i = (k * -0x61c88647) ushr 1  // Fibonacci hashing; ushr keeps the index positive
        while (true) {
            i = i and (cap - 1)
            // Always ends, since the 75% load limit keeps an empty slot.
            if (keys[i] == 0 || keys[i] == k) return i
            i++
        }
    }

    fun put(k: Int, v: Int) {
        if ((size + 1) * 4 > cap * 3) {  // grow before load passes 75%
            val ok = keys
            val ov = vals
            cap *= 2
            keys = IntArray(cap)
            vals = IntArray(cap)
            size = 0
            for (i in ok.indices) if (ok[i] != 0) put(ok[i], ov[i])
        }
        val i = slot(k)
        if (keys[i] == 0) { keys[i] = k; size++ }
        vals[i] = v
    }

    fun get(k: Int): Int {
        val i = slot(k)
        // A stored -1 cannot be told apart from a missing key.
        return if (keys[i] == k) vals[i] else -1
    }

    private var size = 0
}
