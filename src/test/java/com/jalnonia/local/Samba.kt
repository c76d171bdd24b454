/*
 * Runs an smbd process for one test. The constructor writes an smb.conf under a temp folder, adds
 * user nobody with smbpasswd, checks that port 445 is free, starts smbd in the foreground and
 * polls until it accepts connections. close stops smbd and the RPC helper named in its pid file,
 * then deletes the folder. Every instance must be closed so the port is free for the next one.
 * Both shares run file access as root, so files a test writes straight into media or private are
 * served as written.
 */
package com.jalnonia.local

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files

/**
 * Debian's samba (apt `samba`) run for a test on 127.0.0.1:445 only, from a temp folder: share
 * `media` open to guests, share `private` for user `nobody` with password [PASSWORD]. Port 445 is
 * kept because the app's smb:// Uris carry no port. Needs root (port 445, smbpasswd).
 */
class Samba : AutoCloseable {
    /**
     * smbd's state, logs, password database and shares all live under this folder.
     */
    val dir: File = Files.createTempDirectory("samba").toFile()
    /**
     * media and private are the share roots; tests write files into them directly.
     */
    val media = File(dir, "data/media").apply { mkdirs() }
    val private = File(dir, "data/private").apply { mkdirs() }
    private val smbd: Process

    init {
        // smb.conf points smbd's private, lock, state, cache, pid and ncalrpc directories here, so
        // they must exist before smbd starts.
        for (d in listOf("priv", "lock", "state", "cache", "pid", "ncalrpc")) File(dir, d).mkdirs()
        val conf = File(dir, "smb.conf")
        // interfaces = lo with bind interfaces only keeps smbd on loopback. map to guest = Bad
        // User lets an unknown user into the media share as a guest.
        conf.writeText("""
            [global]
              server role = standalone server
              interfaces = lo
              bind interfaces only = yes
              smb ports = 445
              disable netbios = yes
              server min protocol = SMB2_02
              map to guest = Bad User
              passdb backend = tdbsam:$dir/priv/passdb.tdb
              private dir = $dir/priv
              lock directory = $dir/lock
              state directory = $dir/state
              cache directory = $dir/cache
              pid directory = $dir/pid
              ncalrpc dir = $dir/ncalrpc
              log file = $dir/log.%m
              load printers = no
              printcap name = /dev/null
              disable spoolss = yes
            [media]
              path = $media
              guest ok = yes
              read only = no
              force user = root
            [private]
              path = $private
              valid users = nobody
              read only = no
              force user = root
        """.trimIndent())
        // -c uses this config's passdb under dir/priv, -a adds the user, and -s reads the password
        // twice from stdin, the two lines written next.
        val add = ProcessBuilder("smbpasswd", "-c", conf.path, "-a", "-s", "nobody").redirectErrorStream(true).start()
        add.outputStream.use { it.write("$PASSWORD\n$PASSWORD\n".toByteArray()) }
        // The merged output is read only on failure, to build the message.
        check(add.waitFor() == 0) { "smbpasswd: " + add.inputStream.readBytes().decodeToString() }
        // Checked before starting, so a server already on the port is not taken for this one.
        check(!listening()) { "127.0.0.1:445 is taken (a system smbd?)" }
        smbd = ProcessBuilder("smbd", "--foreground", "-s", conf.path)
            .redirectErrorStream(true).redirectOutput(File(dir, "smbd.out")).start()
        // Waits up to 15 s, polling every 100 ms, and fails early with smbd's output if the
        // process dies.
        val until = System.currentTimeMillis() + 15_000
        while (!listening()) {
            check(smbd.isAlive && System.currentTimeMillis() < until) { "smbd: " + File(dir, "smbd.out").readText() }
            Thread.sleep(100)
        }
    }

    /**
     * 200 ms connect timeout; any exception counts as not listening.
     */
    private fun listening() = try { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 445), 200) }; true } catch (_: Exception) { false }

    /** Stops smbd and the RPC helper it started for share listing (in a session of its own). */
    override fun close() {
        smbd.destroy(); smbd.waitFor()
        // The helper's pid comes from its pid file; a missing file or content that is not a number
        // skips the kill.
        File(dir, "pid/samba-dcerpcd.pid").takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull()
            ?.let { ProcessHandle.of(it).ifPresent { p -> p.destroy() } }
        // The folder is removed only after both processes are stopped.
        dir.deleteRecursively()
    }

    companion object { const val PASSWORD = "secret" }
}
