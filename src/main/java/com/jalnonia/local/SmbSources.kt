/*
 * Keeps one SmbSource per host and share in a map guarded by its own lock, creating it on the
 * first register and reusing it after. closeAll closes and forgets every entry, and uri builds smb
 * URIs for paths inside a share.
 */
package com.jalnonia.local

import android.net.Uri
import com.jalnonia.Diag

object SmbSources {

    private val open = HashMap<String, SmbSource>()

    fun register(host: String, share: String, user: String?, password: String?): SmbSource =
        synchronized(open) {
            val key = "$host/$share"
            // A repeat register for the same host and share returns the existing source, and the
            // user and password passed that time are ignored.
            open[key] ?: SmbSource(host, share, user, password).also { open[key] = it }
        }

    fun get(host: String, share: String): SmbSource? = synchronized(open) { open["$host/$share"] }

    fun closeAll() {
        synchronized(open) {
            open.values.forEach {
                try {
                    it.close()
                } catch (e: Exception) {
                    // A failing close is reported and the loop goes on, so every other source
                    // still gets closed before the map is cleared.
                    Diag.report("smb:closeAll", e)
                }
            }
            open.clear()
        }
    }

    // share-relative since the authority already carries the host
    fun uri(host: String, share: String, path: String): Uri =
        Uri.Builder().scheme("smb").authority(host).appendPath(share)
            .also { b -> path.split('/').filter { it.isNotEmpty() }.forEach { b.appendPath(it) } }
            .build()
}
