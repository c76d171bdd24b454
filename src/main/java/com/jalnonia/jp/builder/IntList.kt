/*
 * Stores ints in a backing array that doubles whenever an append finds it full, with size marking
 * the used prefix.
 */
package com.jalnonia.jp.builder

// Growable IntArray for dense, append-only int lists.
internal class IntList(initial: Int) {
    private var values = IntArray(initial)
    var size = 0; private set
    fun add(v: Int) {
        if (size == values.size) values = values.copyOf(values.size * 2)
        values[size++] = v
    }
    operator fun get(i: Int) = values[i]
    operator fun set(i: Int, v: Int) { values[i] = v }
}
