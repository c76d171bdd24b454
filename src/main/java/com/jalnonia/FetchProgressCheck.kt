/*
 * Progress callback for a pack fetch: returns false once the pack is cancelled, which stops it.
 */
package com.jalnonia

class FetchProgressCheck(private val pack: DictPacks.Pack) : (Long) -> Boolean {
    override fun invoke(received: Long): Boolean =
        if (DictPacks.cancelled.contains(pack.id)) false
        else {
            // Skipped when the size is unknown or zero; for example, 512 of 2048 bytes gives 25.
            if (pack.bytes > 0) DictPacks.setState(pack.id, DictPacks.State.Downloading((received * 100 / pack.bytes).toInt()))
            true
        }
}
