package com.jalnonia.jp.builder

internal class ByteBuf(initial: Int) {
    private var buffer = ByteArray(initial)
    var size = 0; private set

    private fun room(n: Int) {
        if (size + n <= buffer.size) return
        // Grows to double or to exactly the needed size, whichever is larger: 16 bytes with 10
        // used and 20 requested becomes 32.
        buffer = buffer.copyOf(maxOf(buffer.size * 2, size + n))
    }

    fun u8(v: Int) { room(1); buffer[size++] = v.toByte() }
    /**
     * Little-endian: low byte first, as in u32.
     */
    fun u16(v: Int) { room(2); buffer[size++] = v.toByte(); buffer[size++] = (v ushr 8).toByte() }
    fun u32(v: Int) {
        room(4)
        var s = 0; while (s <= 24) { buffer[size++] = (v ushr s).toByte(); s += 8 }
    }

    fun bytes(b: ByteArray) = bytes(b, 0, b.size)
    fun bytes(b: ByteArray, off: Int, n: Int) { room(n); System.arraycopy(b, off, buffer, size, n); size += n }
    // Drops the written bytes but keeps the underlying array for reuse.
    fun clear() { size = 0 }
    fun release() { buffer = ByteArray(0); size = 0 }

    // Writes s as UTF-8 followed by a 0 terminator.
    fun z(s: String) { bytes(s.toByteArray(Charsets.UTF_8)); u8(0) }

    // Random access to already written bytes.
    operator fun get(i: Int): Int = buffer[i].toInt() and 0xFF
    operator fun set(i: Int, v: Int) { buffer[i] = v.toByte() }

    /**
     * Returns the backing array itself; only the first size bytes are written data.
     */
    fun array(): ByteArray = buffer
}
