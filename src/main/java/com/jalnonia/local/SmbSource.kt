package com.jalnonia.local

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.Properties

import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile
import jcifs.smb.SmbRandomAccessFile

/** Connection/access to an SMB share. */
class SmbSource(
    val host: String,
    val share: String,
    user: String? = null,
    password: String? = null,
    domain: String? = null,
) {
    internal val ctx: CIFSContext = run {
        val props = Properties().apply {
            setProperty("jcifs.smb.client.minVersion", "SMB202")
            setProperty("jcifs.smb.client.maxVersion", "SMB311")
            setProperty("jcifs.smb.client.responseTimeout", "15000")
            setProperty("jcifs.smb.client.soTimeout", "20000")
            setProperty("jcifs.resolveOrder", "DNS")
        }
        val base = BaseContext(PropertyConfiguration(props))
        if (user.isNullOrEmpty()) base.withAnonymousCredentials()
        else base.withCredentials(NtlmPasswordAuthenticator(domain ?: "", user, password ?: ""))
    }

    /** Path → SMB URL; '%' in each segment is escaped. */
    private fun url(path: String): String {
        val p = path.trim('/').split('/').filter { it.isNotEmpty() }
            .joinToString("/") { it.replace("%", "%25") }
        return "smb://$host/$share/" + if (p.isEmpty()) "" else "$p/"
    }

    /** URL for on-disk objects (the FILE itself), derived from url(). */
    private fun fileUrl(path: String): String = url(path).trimEnd('/')

    data class Entry(val name: String, val isDirectory: Boolean, val size: Long)

    fun list(path: String): List<Entry> = SmbFile(url(path), ctx).use { dir ->
        dir.listFiles().map { f ->
            Entry(
                name = f.name.trimEnd('/'),
                isDirectory = f.isDirectory,
                size = if (f.isDirectory) 0L else f.length(),
            )
        }.sortedBy { it.name.lowercase() }
    }

    fun readText(path: String): String =
        SmbFile(fileUrl(path), ctx).use { f -> f.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } }

    fun exists(path: String): Boolean =
        SmbFile(fileUrl(path), ctx).use { it.exists() }

    fun size(path: String): Long =
        SmbFile(fileUrl(path), ctx).use { it.length() }

    /** Random-access SMB handle — MediaPlayer can seek directly in it (SmbMediaDataSource). */
    fun randomAccess(path: String): jcifs.smb.SmbRandomAccessFile =
        jcifs.smb.SmbRandomAccessFile(SmbFile(fileUrl(path), ctx), "r")

    /**
     * Path → InputStream starting at the given offset.
     * Reads go through a 1 MB read-ahead buffer, so the server is asked for large chunks.
     */
    fun openAt(path: String, offset: Long): InputStream {
        val raf = jcifs.smb.SmbRandomAccessFile(SmbFile(fileUrl(path), ctx), "r")
        if (offset > 0) raf.seek(offset)
        val raw = object : InputStream() {
            override fun read(): Int = raf.read()
            override fun read(b: ByteArray, off: Int, len: Int): Int = raf.read(b, off, len)
            override fun close() { raf.close() }
        }
        return java.io.BufferedInputStream(raw, READ_AHEAD)
    }

    /** Writes a file; missing parent directories are created on the server. */
    fun writeText(path: String, text: String) {
        SmbFile(fileUrl(path), ctx).use { f ->
            f.parent?.let { SmbFile(it, ctx).use { d -> if (!d.exists()) d.mkdirs() } }
            f.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        }
    }

    /**
     * Recursively lists a subtree of the share as relative paths
     * ("folder/season 1/episode.mkv"). Junk folders are skipped, recursion depth is limited.
     */
    fun walk(root: String, maxDepth: Int = 3): List<SeriesScanner.Entry> {
        val out = ArrayList<SeriesScanner.Entry>()
        fun rec(prefix: String, depth: Int) {
            for (e in list(if (prefix.isEmpty()) root else "$root/$prefix")) {
                val rel = if (prefix.isEmpty()) e.name else "$prefix/${e.name}"
                if (e.isDirectory) {
                    if (NameParser.isJunkFolder(e.name)) continue
                    out += SeriesScanner.Entry(rel, true)
                    if (depth + 1 < maxDepth) rec(rel, depth + 1)
                } else {
                    out += SeriesScanner.Entry(rel, false)
                }
            }
        }
        rec("", 0)
        return out
    }

    fun close(): Boolean = ctx.close()

    companion object {
        /**
         * Opens [share] on [host] and lists its root once, so a refused sign-in throws
         * SmbAuthException here rather than on the first folder.
         */
        fun connect(host: String, share: String, user: String?, password: String?): SmbSource {
            val s = SmbSource(host, share, user, password)
            try { s.list("") } catch (e: Exception) { s.close(); throw e }
            return s
        }

        /** Lists the SHARES (SMB share names) on a server. */
        fun shares(host: String, user: String? = null, password: String? = null, domain: String? = null): List<String> {
            val src = SmbSource(host, share = "", user = user, password = password, domain = domain)
            try {
                SmbFile("smb://$host/", src.ctx).use { root ->
                    return root.listFiles()
                        .map { it.name.trimEnd('/') }
                        .filter { it.isNotEmpty() && !it.endsWith("$") }   // ADMIN$, C$, … hidden
                        .sorted()
                }
            } finally {
                src.close()
            }
        }

        const val READ_AHEAD = 1024 * 1024
    }
}
