/*
 * Maps long keys, normally built by key(), to int ranks in an open-addressed table with linear
 * probing that doubles before its load passes three quarters. keep moves a rank toward the
 * smallest value seen, set overwrites it, and get reports 0 for an absent key.
 */
package com.jalnonia.jp.builder

class RankTable(expected: Int = 65536) {
    /**
     * Picks the smallest power of two at least twice expected, and never fewer than 32 slots; the
     * default of 65536 gives 131072.
     */
    private var cap = Integer.highestOneBit(maxOf(16, expected * 2 - 1)) shl 1
    private var keys = LongArray(cap)
    private var vals = IntArray(cap)
    var size = 0
        private set

    private fun slot(k: Long): Int {
        var i = (k * -7046029254386353131L).hashCode() and (cap - 1)
        while (true) {
            val s = keys[i]
            if (s == 0L || s == k) return i
            i = (i + 1) and (cap - 1)
        }
    }

    private fun grow() {
        val ok = keys
        val ov = vals
        cap *= 2
        keys = LongArray(cap)
        vals = IntArray(cap)
        size = 0
        for (i in ok.indices) if (ok[i] != 0L) put(ok[i], ov[i])
    }

    private fun put(k: Long, v: Int) {
        if ((size + 1) * 4 > cap * 3) grow()
        val i = slot(k)
        if (keys[i] == 0L) {
            keys[i] = k; size++
        }
        vals[i] = v
    }

    /** min-keep: keeps the smaller positive value; new keys only below 1 shl 30 */
    fun keep(k: Long, v: Int) {
        if (v <= 0) return
        // Growth is done before probing, so the slot found next is still valid when it is written.
        if ((size + 1) * 4 > cap * 3) grow()
        val i = slot(k)
        if (keys[i] == 0L) {
            if (v < BITS) {
                keys[i] = k; vals[i] = v; size++
            }
        } else if (v < vals[i]) vals[i] = v
    }

    /** overwrite */
    fun set(k: Long, v: Int) = put(k, v)

    fun get(k: Long): Int {
        val i = slot(k)
        return if (keys[i] == k) vals[i] else 0 // 0 == missing
    }

    fun contains(k: Long): Boolean {
        return keys[slot(k)] == k
    }

    companion object {
        private const val BITS = 1 shl 30

        /** FNV-1a of a, then a 0xFFFF separator and b; never 0 */
        fun key(a: String, b: String? = null): Long {
            var h = -0x340d631b7bdddcdbL
            for (x in a) {
                h = h xor x.code.toLong(); h *= 1099511628211L
            }
            if (b != null) {
                // Because of the separator, key("ab", "c") and key("a", "bc") hash differently,
                // and so do key(a) and key(a, "").
                h = h xor 0xFFFF; h *= 1099511628211L
                for (x in b) {
                    h = h xor x.code.toLong(); h *= 1099511628211L
                }
            }
            // 0 is remapped to 1 because 0 marks an empty slot in the table.
            return if (h == 0L) 1L else h
        }
    }
}
