package com.jalnonia.local

import java.net.Inet4Address
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The LAN of a test machine: loopback only (WORKING.md "Never on this machine's network"). */
object LoopbackLan {
    /** This device sits at 127.0.0.2/24, so the sweep runs over loopback addresses only. */
    @Implements(value = PortSweep::class, isInAndroidSdk = false)
    class Sweep {
        @Implementation
        fun locals(): List<PortSweep.Local> =
            listOf(PortSweep.Local(InetAddress.getByName("127.0.0.2") as Inet4Address, 24, null, "lo"))
    }

    /** No NetBIOS broadcast is sent; the sweep's hosts are still asked their names on loopback. */
    @Implements(value = NetBios::class, isInAndroidSdk = false)
    class NoBroadcast {
        @Implementation
        fun discover(broadcastTo: List<InetAddress>, timeoutMs: Long): List<InetAddress> = emptyList()
    }
}
