/*
 * Maps long keys to int values in one open-addressed table with linear probing, doubling both
 * arrays whenever an insert would push the load above three quarters, and get returns -1 for an
 * absent key.
 */
package com.jalnonia.jp.builder

class LongIntMap(expected: Int) {
    private var cap = Integer.highestOneBit(maxOf(16, expected) * 2)
    private var keys = LongArray(cap)
    private var vals = IntArray(cap)
    private var size = 0

    // open addressing with linear probing; 0 marks an empty slot
    private fun slot(k: Long): Int {
        var i = (k * -7046029254386353131L).hashCode() and (cap - 1)
        while (true) {
            val s = keys[i]
            if (s == 0L || s == k) return i
            i = (i + 1) and (cap - 1)
        }
    }

    fun put(k: Long, v: Int) {
        // This is checked before every put, even for a key already present; with cap 16 the
        // thirteenth insert doubles the table to 32 and reinserts every live slot.
        if ((size + 1) * 4 > cap * 3) {
            val ok = keys
            val ov = vals
            cap *= 2
            keys = LongArray(cap)
            vals = IntArray(cap)
            size = 0
            for (i in ok.indices) if (ok[i] != 0L) put(ok[i], ov[i])
        }
        val i = slot(k)
        if (keys[i] == 0L) {
            keys[i] = k
            size++
        }
        vals[i] = v
    }

    fun get(k: Long): Int {
        val i = slot(k)
        return if (keys[i] == k) vals[i] else -1
    }
}
