package com.jalnonia.local

import com.jalnonia.Diag
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * NetBIOS Name Service (UDP 137) : which machines are on the LAN, and
 * what are their computer names.
 *
 * Pure JVM (java.net). Names use the RFC 1002 first-level encoding ;
 * responses are read with the node-status layout.
 */
object NetBios {

    const val PORT = 137
    const val TYPE_NB = 0x20
    const val TYPE_NBSTAT = 0x21

    /** One NetBIOS (name, suffix) : the suffix spells the node's role
     *  (00 workstation, 20 file server). */
    data class NbName(val name: String, val suffix: Int, val group: Boolean)

    /** Encode a first-level query name (RFC 1002 §4) : 16 bytes become
     *  32 half-byte characters, after a length byte and before a 0x00
     *  terminator : 34 bytes. */
    internal fun encodeName(name: String, suffix: Int): ByteArray {
        val raw = ByteArray(16)
        /**
         * The wildcard keeps bytes 1 to 15 at zero and ignores the suffix argument, so byte 15
         * stays 0.
         */
        if (name == "*") raw[0] = '*'.code.toByte() // wildcard : rest stays 0
        else {
            val up = name.uppercase()
            val padded = up.take(15)
            // Names are uppercased and cut to 15 characters, then padded with spaces : "pc"
            // becomes "PC" plus 13 spaces.
            for (i in 0 until 15) raw[i] = (if (i < padded.length) padded[i] else ' ').code.toByte()
            raw[15] = suffix.toByte()
        }
        val out = ByteArray(34)
        out[0] = 32 // label length = 0x20
        for (i in 0 until 16) {
            val b = raw[i].toInt() and 0xFF
            // Each nibble is added to 'A' : '*' (0x2A) becomes "CK", and a zero byte becomes "AA".
            out[1 + i * 2] = ('A'.code + (b ushr 4)).toByte()
            out[2 + i * 2] = ('A'.code + (b and 0x0F)).toByte()
        }
        out[33] = 0
        return out
    }

    /** A name query packet of the given [type] (flags : broadcast when asked). */
    internal fun queryPacket(txId: Int, name: String, type: Int, broadcast: Boolean): ByteArray {
        val enc = encodeName(name, 0x00)
        // 12 header bytes, 34 name bytes and 4 bytes of type and class : 50 bytes.
        val p = ByteArray(12 + enc.size + 4)
        p[0] = (txId shr 8).toByte(); p[1] = txId.toByte()
        // 0x0100 is RD and 0x0010 is B. A directed query sends all flags clear.
        val flags = if (broadcast) 0x0110 else 0x0000 // RD (+B)
        p[2] = (flags shr 8).toByte(); p[3] = flags.toByte()
        p[5] = 1 // QDCOUNT
        System.arraycopy(enc, 0, p, 12, enc.size)
        p[p.size - 4] = (type shr 8).toByte()
        // Class 1 (IN).
        p[p.size - 3] = type.toByte(); p[p.size - 2] = 0; p[p.size - 1] = 1
        return p
    }

    /** Parse a node-status response into the names it advertises ; empty
     *  when the packet isn't one. */
    internal fun parseNodeStatus(pkt: ByteArray, len: Int = pkt.size): List<NbName> {
        if (len < 12) return emptyList()
        val flags = ((pkt[2].toInt() and 0xFF) shl 8) or (pkt[3].toInt() and 0xFF)
        if (flags and 0x8000 == 0) return emptyList() // not a response
        val ancount = ((pkt[6].toInt() and 0xFF) shl 8) or (pkt[7].toInt() and 0xFF)
        if (ancount < 1) return emptyList()
        var p = 12
        // Skip the answer NAME : compressed pointer (2) or inline labels.
        p = if (pkt[p].toInt() and 0xC0 == 0xC0) p + 2 else p + 1 + 32 + 1
        // Type, class, TTL and rdlength must all fit before they are read.
        if (p + 10 > len) return emptyList()
        val type = ((pkt[p].toInt() and 0xFF) shl 8) or (pkt[p + 1].toInt() and 0xFF)
        val rdlength = ((pkt[p + 8].toInt() and 0xFF) shl 8) or (pkt[p + 9].toInt() and 0xFF)
        p += 10 // type(2) class(2) ttl(4) rdlength(2)
        if (type != TYPE_NBSTAT || rdlength < 1 || p + rdlength > len) return emptyList()
        val count = pkt[p].toInt() and 0xFF
        p += 1
        val out = ArrayList<NbName>(count)
        repeat(count) {
            // A short packet keeps the names already read.
            if (p + 18 > len) return out // 15 name + suffix(1) + flags(2)
            // ISO-8859-1 maps each byte to one char, so the offsets stay exact.
            val nm = String(pkt, p, 15, Charsets.ISO_8859_1).trimEnd(' ', '\u0000')
            val sfx = pkt[p + 15].toInt() and 0xFF
            // The group bit is the top bit of the name flags.
            val gr = (((pkt[p + 16].toInt() and 0xFF) shl 8) or (pkt[p + 17].toInt() and 0xFF)) and 0x8000 != 0
            out.add(NbName(nm, sfx, gr))
            p += 18
        }
        return out
    }

    /** The computer name : the unique <00> workstation name, else <20>. */
    internal fun machineName(names: List<NbName>): String? {
        // Group names such as the workgroup also carry <00>, so only unique names count.
        names.firstOrNull { !it.group && it.suffix == 0x00 }?.let { return it.name }
        return names.firstOrNull { !it.group && it.suffix == 0x20 }?.name
    }

    /**
     * Who's alive : broadcast a «*» name query to each [broadcastTo]
     * address and collect responders for [timeoutMs]. One socket,
     * several responses. Returns the distinct responder addresses.
     */
    fun discover(broadcastTo: List<InetAddress>, timeoutMs: Long = 1500): List<InetAddress> {
        val alive = LinkedHashSet<InetAddress>()
        DatagramSocket().use { sock ->
            sock.broadcast = true
            // A short receive timeout lets the loop check the deadline every 200 ms, so the wait
            // may overrun timeoutMs by up to that much.
            sock.soTimeout = 200
            val q = queryPacket(0x5A5A, "*", TYPE_NB, broadcast = true)
            for (b in broadcastTo) {
                // A failed send to one address is reported, and the other addresses are still
                // tried.
                try { sock.send(DatagramPacket(q, q.size, b, PORT)) } catch (e: Exception) {
                    Diag.report("netbios:send", e, b.hostAddress)
                }
            }
            val buf = ByteArray(1024)
            val until = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < until) {
                val pkt = DatagramPacket(buf, buf.size)
                try { sock.receive(pkt) } catch (_: SocketTimeoutException) { continue }
                // Any NetBIOS response counts : alive-ness needs no parse.
                if (pkt.length >= 12 && ((buf[2].toInt() and 0x80) != 0)) alive.add(pkt.address)
            }
        }
        return alive.toList()
    }

    /** The computer name of one host (its node status), or null. */
    fun machineName(host: InetAddress, timeoutMs: Int = 700): String? =
        DatagramSocket().use { sock ->
            sock.soTimeout = timeoutMs
            val q = queryPacket(0x3C3C, "*", TYPE_NBSTAT, broadcast = false)
            // Send errors are not caught. Only a receive timeout gives null.
            sock.send(DatagramPacket(q, q.size, host, PORT))
            val buf = ByteArray(1024)
            val pkt = DatagramPacket(buf, buf.size)
            // Only the first datagram is read. A reply that does not parse yields null.
            try { sock.receive(pkt); machineName(parseNodeStatus(buf, pkt.length)) }
            catch (_: SocketTimeoutException) { null }
        }
}
