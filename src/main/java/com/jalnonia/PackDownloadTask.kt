package com.jalnonia

/**
 * Wraps a single pack download so it can run as a task.
 */
class PackDownloadTask(private val pack: DictPacks.Pack) : () -> Unit {
    override fun invoke() {
        DictPacks.downloadBlocking(pack)
    }
}
