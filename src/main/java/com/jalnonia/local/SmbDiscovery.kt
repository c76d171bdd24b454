package com.jalnonia.local

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import com.jalnonia.Diag
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

// Finds SMB servers on the LAN several complementary ways, merged into one list:
//   • mDNS / Bonjour (_smb._tcp).
//   • NetBIOS broadcast discovery.
//   • A port sweep of each local network (PortSweep), naming hosts via
//     NetBIOS or reverse DNS.
// Best-effort by nature: every source can miss (multicast off, no LAN).
class SmbDiscovery(
    private val context: Context,
    private val onUpdate: () -> Unit,
) {
    data class Server(val address: String, val name: String?, val via: String) {
        val display: String get() = name ?: address
    }

    @Volatile var servers: List<Server> = emptyList()
        private set
    @Volatile var running: Boolean = false
        private set

    private val byAddress = LinkedHashMap<String, Server>()
    private val stopped = AtomicBoolean(false)
    private var nsd: NsdManager? = null
    private var nsdListener: NsdManager.DiscoveryListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    fun start() {
        // Cleared so the same instance can be started again after stop().
        stopped.set(false)
        running = true
        startMdns()
        thread(name = "smb-discover") {
            try {
                // At most four local networks are probed, which caps the sweep work.
                val locals = PortSweep.locals().take(4)
                if (locals.isEmpty()) Diag.crumb("sources", "discovery: no LAN address")
                // Global broadcast first (always valid, catches flat nets),
                // then each interface's directed broadcast.
                val broadcasts = (listOf(InetAddress.getByName("255.255.255.255")) +
                        locals.mapNotNull { it.broadcast }).distinct()
                for (host in NetBios.discover(broadcasts, 1500L)) {
                    // The stop flag is checked between hosts, so stop() takes effect after the
                    // current probe finishes, not mid-call.
                    if (stopped.get()) break
                    add(host.hostAddress, NetBios.machineName(host), "netbios")
                }
                for (local in locals) {
                    if (stopped.get()) break
                    for (ip in PortSweep.scan(PortSweep.candidates(local.address))) {
                        if (stopped.get()) break
                        // NetBIOS name first; fall back to a PTR lookup for
                        // hosts that don't answer NetBIOS.
                        val name = NetBios.machineName(ip) ?: reverseDns(ip)
                        add(ip.hostAddress, name, "sweep")
                    }
                }
            } catch (e: Exception) {
                Diag.report("sources:discover", e)
            } finally {
                // Runs even when discovery throws, so listeners always see the sweep end.
                running = false
                onUpdate()
            }
        }
    }

    fun stop() {
        stopped.set(true)
        // Cleared right away; the worker thread may still be finishing its current probe.
        running = false
        stopMdns()
    }

    fun add(address: String, name: String?, via: String) {
        synchronized(byAddress) {
            val old = byAddress[address]
            // A new name wins only if non-null, and via keeps whichever source found the host
            // first.
            val merged = Server(address, name ?: old?.name, old?.via ?: via)
            // An unchanged entry returns early, so repeated sightings of the same host don't
            // trigger onUpdate.
            if (old == merged) return
            byAddress[address] = merged
            // Named servers sort before unnamed ones (false orders before true), then by display
            // text ignoring case.
            servers = byAddress.values.sortedWith(
                compareBy<Server>({ it.name == null }, { it.display.lowercase() })
            )
        }
        // Called outside the lock so a listener that reads servers cannot block other add calls.
        onUpdate()
    }

    // Best-effort PTR name for a host that didn't answer NetBIOS. On a LAN with
    // no reverse DNS this just returns the IP, which canonicalHostName reflects
    // — treat that as "no name".
    private fun reverseDns(h: InetAddress): String? {
        val canon = h.canonicalHostName
        if (canon == h.hostAddress) return null
        // Only the first DNS label is kept: "nas.local" becomes "nas". Empty labels and labels
        // starting with "_" count as no name.
        return canon.substringBefore('.').takeIf { it.isNotEmpty() && !it.startsWith("_") }
    }

    private fun startMdns() {
        // Without NSD, mDNS is skipped entirely and no multicast lock is taken.
        val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        nsd = manager
        // Multicast is filtered on some devices without this; best effort.
        try {
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            multicastLock = wifi?.createMulticastLock("oros-smb-discovery")?.apply {
                // Not reference-counted, so the single release in stopMdns frees it however often
                // it was acquired.
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            Diag.report("sources:multicast", e)
        }
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Diag.crumb("sources", "mdns start failed $errorCode")
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceLost(service: NsdServiceInfo) {}
            override fun onServiceFound(service: NsdServiceInfo) {
                // Finds that arrive after stop() are not resolved.
                if (stopped.get()) return
                manager.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        Diag.crumb("sources", "mdns resolve failed ${serviceInfo.serviceName} $errorCode")
                    }
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        val host = serviceInfo.host
                        // IPv4 only: a resolved name with only v6 addresses
                        // is skipped.
                        if (host is Inet4Address) {
                            host.hostAddress?.let { add(it, serviceInfo.serviceName, "mdns") }
                        }
                    }
                })
            }
        }
        nsdListener = listener
        try {
            manager.discoverServices("_smb._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            // Device-dependent: treat as absent and lean on the sweep.
            Diag.report("sources:mdns", e)
        }
    }

    private fun stopMdns() {
        val listener = nsdListener ?: return
        // Cleared before stopping, so a second stop() returns early instead of stopping the
        // listener twice.
        nsdListener = null
        try {
            nsd?.stopServiceDiscovery(listener)
        } catch (e: Exception) {
            Diag.report("sources:mdns-stop", e)
        }
        try {
            multicastLock?.release()
        } catch (e: Exception) {
            Diag.report("sources:multicast-release", e)
        }
        multicastLock = null
    }
}
