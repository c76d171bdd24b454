/*
 * Renders one byte as two lowercase hex digits; for example, -1 gives ff.
 */
package com.jalnonia

object ByteHex : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
