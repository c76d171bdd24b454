package com.jalnonia.local

import com.jalnonia.Diag
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.io.IOException

/**
 * Discovery of machines by presence : which hosts of the local /24 accept
 * a TCP connection on a port (SMB 445 by default) ? Each IP answering the
 * connect is a live machine.
 *
 * Pure JVM — uses java.net Socket + InetAddress.
 */
object PortSweep {

    /** A local IPv4 with its network mask (prefix length). */
    data class Local(val address: Inet4Address, val prefix: Int, val broadcast: InetAddress?,
                     val iface: String = "")

    /** The device's own IPv4 addresses on interfaces that are up, not
     *  loopback and not point-to-point ; loopback and link-local addresses
     *  are skipped. Physical interfaces (wlan, eth, en, wl, swlan) come first. */
    fun locals(): List<Local> {
        val ifaces = try {
            // A null enumeration counts as no interfaces.
            NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
        } catch (e: Exception) {
            // On failure the error is reported and there are no locals.
            Diag.report("sweep:ifaces", e); emptyList()
        }
        val out = mutableListOf<Local>()
        for (ni in ifaces) {
            if (!ni.isUp || ni.isLoopback || ni.isPointToPoint) continue
            for (ia in ni.interfaceAddresses) {
                val a = ia.address as? Inet4Address ?: continue
                if (a.isLoopbackAddress || a.isLinkLocalAddress) continue
                out += Local(a, ia.networkPrefixLength.toInt(), ia.broadcast, ni.name)
            }
        }
        // Physical interfaces first ; the sort is stable, so the others keep
        // their order behind them.
        val physical = Regex("^(wlan|eth|en|wl|swlan)")
        return out.sortedBy { if (physical.containsMatchIn(it.iface)) 0 else 1 }
    }

    /** The highest-priority local, or null. */
    fun local(): Local? = locals().firstOrNull()

    /** The 254 host addresses of its /24, except the device's own. */
    fun candidates(local: Inet4Address): List<InetAddress> {
        val bytes = local.address
        // The network is always the /24 of the first three bytes, whatever the prefix. Addresses
        // .0 and .255 are never produced.
        return (1..254).mapNotNull { last ->
            if (last == (bytes[3].toInt() and 0xFF)) null
            else InetAddress.getByAddress(byteArrayOf(bytes[0], bytes[1], bytes[2], last.toByte()))
        }
    }

    /**
     * Whoever among these [hosts] accepts a connection on [port] within
     * [timeoutMs] : alive machines, sorted by last address byte. [parallel]
     * threads, [timeoutMs] as connect timeout per host.
     */
    fun scan(
        hosts: List<InetAddress>,
        port: Int = 445,
        timeoutMs: Int = 400,
        parallel: Int = 64,
    ): List<InetAddress> {
        // parallel must be at least 1, or the pool constructor throws.
        val pool = Executors.newFixedThreadPool(parallel)
        // Workers append from several threads at once.
        val alive = Collections.synchronizedList(mutableListOf<InetAddress>())
        try {
            for (h in hosts) pool.execute {
                // A host counts only when the connect completes. Refusals and timeouts are
                // IOExceptions and are dropped. The socket closes right away.
                try { Socket().use { it.connect(InetSocketAddress(h, port), timeoutMs) }
                    alive += h } catch (_: IOException) {}
            }
        } finally {
            // With the defaults the wait is 400 × 4 + 5000 = 6600 ms. 254 hosts on 64 threads take
            // 4 rounds of at most 400 ms. Hosts still connecting after this budget are left out.
            pool.shutdown()
            // Budget : a few connect timeouts plus a margin.
            pool.awaitTermination(timeoutMs * 4L + 5_000, TimeUnit.MILLISECONDS)
        }
        return alive.sortedBy { it.address[3].toInt() and 0xFF }
    }
}
