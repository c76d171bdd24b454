package com.jalnonia

class WorkerTask(private val body: () -> Unit, private val name: String) : () -> Unit {
    /**
     * Reports any Exception under packs:name instead of letting it escape.
     */
    override fun invoke() = try { body() } catch (e: Exception) { Diag.report("packs:$name", e) }
}
