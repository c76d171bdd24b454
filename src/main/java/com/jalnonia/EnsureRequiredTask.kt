/*
 * Loads the manifest if it is empty, then starts the dictionary install unless it is already
 * installed or running.
 */
package com.jalnonia

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object EnsureRequiredTask : () -> Unit {
    override fun invoke() {
        try {
            if (DictPacks.manifest.isEmpty()) {
                val latch = CountDownLatch(1)
                DictPacks.refreshManifest(LatchReleaser(latch))
                // Waits at most 60 seconds; after a timeout it carries on with whatever manifest
                // exists.
                latch.await(60, TimeUnit.SECONDS)
            }
            if (!DictInstall.installed() && !DictInstall.isRunning) {
                Diag.crumb("packs", "building the dictionaries on the device")
                DictInstall.start()
            }
        } finally {
            // Runs even when a step throws, so the ensuring flag is always cleared.
            DictPacks.ensuring.set(false)
        }
    }
}
