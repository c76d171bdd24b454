package com.jalnonia

import java.util.concurrent.CountDownLatch

class LatchReleaser(private val latch: CountDownLatch) : (Boolean) -> Unit {
    /**
     * Counts the latch down whatever the result, so a waiter is always released.
     */
    override fun invoke(ok: Boolean) = latch.countDown()
}
