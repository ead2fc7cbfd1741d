/*
 * Exercises the VPN path without a tun device. Crafted IPv4 packets are wrapped as Packet and
 * offered to the deviceToNetwork queue a UdpTunnel or TcpTunnel reads, while the matching selector
 * loop puts replies for the device into networkToDevice. In each test the tunnel and its loop
 * share one Selector and one ReentrantLock and run on the two-thread executor. next polls
 * networkToDevice, verifies both checksums and parses the reply. The far ends are a DNS server and
 * a TCP server on loopback, and HostsUpdater's blocked list is emptied after each test.
 */
package com.veltaza.kosherapp.host

import android.net.VpnService
import org.robolectric.RuntimeEnvironment
import com.veltaza.kosherapp.TestSupport
import com.veltaza.kosherapp.data.database.KosherDatabase
import com.veltaza.kosherapp.host.source.HostService
import com.veltaza.kosherapp.host.source.LaunchVPN
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.BufferPool
import unnamed.HostsUpdater
import unnamed.IpEntity
import unnamed.Packet
import unnamed.TcpSelectorLoop
import unnamed.TcpTunnel
import unnamed.UdpSelectorLoop
import unnamed.UdpTunnel
import unnamed.VpnState
import unnamed.VpnStateManager
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.Selector
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

/**
 * The tun device is Android's, so the packets it would hand over are crafted here and put into the
 * queues HostService gives its loops; the far ends are servers on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class HostServiceTest {

    /**
     * The address written as the source of every crafted packet; replies must come back to it.
     */
    private val device = InetAddress.getByName("10.1.2.3")
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * Shared by a test's loop and next(). Buffers arrive positioned as after writing, and next
     * flips them before reading.
     */
    private val networkToDevice = ConcurrentLinkedQueue<ByteBuffer>()
    /**
     * Two threads, because each network test submits one loop and one tunnel.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Selectors and sockets a test opens, closed in tearDown with errors ignored.
     */
    private val closeables = ArrayList<AutoCloseable>()

    /** Stands in for HostService's protect(), which needs the real network stack. */
    private val vpnService = object : VpnService() {
        // Both overloads return true without touching the socket, so the tunnels' sockets connect
        // to loopback as they are.
        override fun protect(socket: DatagramSocket) = true
        override fun protect(socket: Socket) = true
    }

    @After
    fun tearDown() {
        // Interrupts the loop threads, then closes sockets and selectors, then empties
        // HostsUpdater so one test's blocked names do not carry into the next.
        executor.shutdownNow()
        closeables.forEach { runCatching { it.close() } }
        HostsUpdater.update(emptyList())
    }

    @Test
    fun launchVpnStartsHostServiceWhichLoadsTheStoredList() {
        val context = RuntimeEnvironment.getApplication()
        // The insert runs on a worker thread, and get() waits until it has finished, before
        // LaunchVPN opens.
        Executors.newSingleThreadExecutor().submit { KosherDatabase.requireIpListDao(context)!!.insert(IpEntity("ads.example.net")) }.get()
        val launch = Robolectric.buildActivity(LaunchVPN::class.java).setup().get()
        // The system's permission dialog, granted
        val request = shadowOf(launch).nextStartedActivityForResult
        shadowOf(launch).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
        assertTrue(launch.isFinishing)
        // Consumes started services until HostService's intent; first throws if there is none.
        val started = generateSequence { shadowOf(context).nextStartedService }
            .first { it.component?.className == HostService::class.java.name }
        assertEquals(HostService.actionConnect, started.action)

        // Creates the service and delivers the connect intent; the stored list then reaches
        // HostsUpdater, which the wait checks.
        Robolectric.buildService(HostService::class.java, started).create().startCommand(0, 1)
        TestSupport.waitFor { HostsUpdater.isBlocked("ads.example.net") }
        // The tun device itself is Android's (VpnService.Builder cannot run here), so the
        // loops are driven through their queues in the tests below.
        assertEquals(VpnState.CONNECTING, VpnStateManager.getState())
    }

    @Test
    fun dnsQueriesGoThroughTheUdpTunnelAndBlockedEntriesGetNoRealAnswer() {
        // One blocked name and one blocked address. The name can be caught from the query, but the
        // address only from the server's A record.
        HostsUpdater.update(listOf(IpEntity("ads.example.net"), IpEntity("10.66.0.1")))
        val server = dnsServer(mapOf("good.example.com" to "127.0.0.9", "cdn.example.com" to "10.66.0.1"))
        val deviceToNetwork = ConcurrentLinkedQueue<Packet>()
        val selector = Selector.open().also { closeables.add(it) }
        val lock = ReentrantLock()
        executor.submit(UdpSelectorLoop(networkToDevice, selector, lock))
        executor.submit(UdpTunnel(deviceToNetwork, networkToDevice, selector, lock, vpnService))

        // Source port 40000 + id ties each reply to its query. The reply must come from the
        // server's address and port, go to the device's, and carry the query id in its first two
        // bytes.
        fun ask(name: String, id: Int): ByteArray {
            deviceToNetwork.offer(Packet(udp(40000 + id, server.second, dnsQuery(id, name))))
            val reply = next()
            assertTrue(reply.toString(), reply.isUDP)
            assertEquals(loopback, reply.sourceAddress); assertEquals(server.second, reply.sourcePort)
            assertEquals(device, reply.destinationAddress); assertEquals(40000 + id, reply.destinationPort)
            assertEquals(id, short(reply.payload, 0))
            return reply.payload
        }

        val good = ask("good.example.com", 1)
        // Flags 0x8180 mean a response with recursion desired and available and rcode 0; the word
        // at offset 6 is the answer count, 1.
        assertEquals(0x8180, short(good, 2)); assertEquals(1, short(good, 6))
        // The reply's last four bytes are the A record's address.
        assertArrayEquals(byteArrayOf(127, 0, 0, 9), good.copyOfRange(good.size - 4, good.size))

        val blockedName = ask("ads.example.net", 2)
        // The low four bits of the flags word are the rcode; 3 is NXDOMAIN, and the answer count
        // is 0.
        assertEquals(3, short(blockedName, 2) and 0x0F); assertEquals(0, short(blockedName, 6))
        val blockedAddress = ask("cdn.example.com", 3)
        assertEquals(3, short(blockedAddress, 2) and 0x0F); assertEquals(0, short(blockedAddress, 6))
        // The blocked name never left the tunnel; the blocked address came from the server
        assertEquals(listOf("good.example.com", "cdn.example.com"), server.first)
    }

    @Test
    fun tcpIsRelayedToALoopbackServerAndBack() {
        // Port 0 picks a free port; the server is bound to loopback with a backlog of 1.
        val server = ServerSocket(0, 1, loopback).also { closeables.add(it) }
        // Reads one line, writes it back upper-cased, then closes the socket, which ends the
        // stream with a FIN.
        Thread {
            server.accept().use { socket ->
                val line = socket.getInputStream().bufferedReader().readLine()
                socket.getOutputStream().write((line.uppercase() + "\n").toByteArray())
            }
        }.start()
        val deviceToNetwork = ConcurrentLinkedQueue<Packet>()
        val selector = Selector.open().also { closeables.add(it) }
        val lock = ReentrantLock()
        executor.submit(TcpSelectorLoop(networkToDevice, selector, lock))
        executor.submit(TcpTunnel(deviceToNetwork, networkToDevice, selector, lock, vpnService))

        // The device's SYN carries sequence 1000; tcp() always uses client port 41000.
        deviceToNetwork.offer(Packet(tcp(server.localPort, Packet.SYN, 1000, 0)))
        val synAck = next()
        // The SYN-ACK acknowledges 1001, one past the SYN. The tunnel's own first data byte is one
        // past its initial sequence.
        assertEquals(Packet.SYN or Packet.ACK, synAck.tcpFlags); assertEquals(1001L, synAck.acknowledgementNumber)
        val serverSeq = synAck.sequenceNumber + 1
        deviceToNetwork.offer(Packet(tcp(server.localPort, Packet.ACK, 1001, serverSeq)))
        // hello\n is six bytes starting at 1001, so the tunnel's acknowledgement becomes 1007.
        deviceToNetwork.offer(Packet(tcp(server.localPort, Packet.PSH or Packet.ACK, 1001, serverSeq, "hello\n".toByteArray())))

        val received = ByteArrayOutputStream()
        var expectedSeq = serverSeq
        // Reads until FIN. Pure ACKs with no payload and no FIN must acknowledge 1007 and are
        // skipped. Each data segment must start where the last one ended, and any RST fails the
        // test.
        while (true) {
            val segment = next()
            assertTrue(segment.toString(), segment.isTCP && segment.tcpFlags and Packet.RST == 0)
            if (segment.payload.isEmpty() && !segment.isFIN) { assertEquals(1007L, segment.acknowledgementNumber); continue }
            assertEquals(expectedSeq, segment.sequenceNumber)
            received.write(segment.payload)
            expectedSeq += segment.payload.size
            if (segment.isFIN) break
        }
        assertEquals("HELLO\n", received.toString())
        // A FIN takes one sequence number, so the device acknowledges the tunnel's FIN at
        // expectedSeq + 1 and sends its own FIN at 1007. The last segment must be a bare ACK of
        // 1008.
        deviceToNetwork.offer(Packet(tcp(server.localPort, Packet.FIN or Packet.ACK, 1007, expectedSeq + 1)))
        val last = next()
        assertEquals(Packet.ACK, last.tcpFlags); assertEquals(1008L, last.acknowledgementNumber)
    }

    @Test
    fun packetReadsUdpAndTcpAndDropsWhatItCannotRead() {
        val udp = Packet(udp(5353, 53, byteArrayOf(1, 2, 3)))
        assertTrue(udp.isUDP); assertFalse(udp.isTCP)
        assertEquals(device, udp.sourceAddress); assertEquals(loopback, udp.destinationAddress)
        assertEquals(5353, udp.sourcePort); assertEquals(53, udp.destinationPort)
        assertArrayEquals(byteArrayOf(1, 2, 3), udp.payload)

        // 0xFFFFFFF0 is above Int.MAX_VALUE: it is written as a negative int and must read back as
        // the unsigned long.
        val tcp = Packet(tcp(80, Packet.PSH or Packet.ACK, 0xFFFFFFF0L, 7, "GET".toByteArray()))
        assertTrue(tcp.isTCP); assertFalse(tcp.isUDP)
        assertEquals(0xFFFFFFF0L, tcp.sequenceNumber); assertEquals(7L, tcp.acknowledgementNumber)
        assertTrue(tcp.isACK); assertFalse(tcp.isSYN)
        assertEquals("GET", String(tcp.payload))

        // The bad inputs: the UDP packet cut two bytes short, protocol byte 9 set to 1 (ICMP), a
        // version nibble of 6, and a lone byte. None may parse as UDP or TCP.
        val whole = udp(5353, 53, byteArrayOf(1, 2, 3))
        val truncated = ByteBuffer.wrap(whole.array().copyOf(whole.limit() - 2))
        val icmp = udp(5353, 53, ByteArray(0)).also { it.put(9, 1) }
        val ipv6 = udp(5353, 53, ByteArray(0)).also { it.put(0, 0x60) }
        for (bad in listOf(truncated, icmp, ipv6, ByteBuffer.wrap(byteArrayOf(0x45)))) {
            val packet = Packet(bad)
            assertFalse(packet.toString(), packet.isUDP || packet.isTCP)
        }
    }

    /** The next packet the loops queue for the device, read as the tun writer would (flipped). */
    private fun next(): Packet {
        // Polls every 10 ms for up to 5 s of real time.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            val buffer = networkToDevice.poll()
            if (buffer == null) { Thread.sleep(10); continue }
            // Sets the limit at the written end and the position at 0.
            buffer.flip()
            // Copies through a duplicate, so Packet(buffer) below still starts at position 0.
            val bytes = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
            // The ones'-complement sum of a correct header, checksum included, folds to 0xFFFF;
            // the 20 bytes assume a header with no options.
            assertEquals("IP checksum", 0xFFFF, sum(bytes, 0, 20, 0))
            // Pseudo-header: the source and destination addresses (8 bytes from offset 12), the
            // protocol byte, and the transport length, which is the total size minus 20.
            val pseudo = sum(bytes, 12, 8, 0) + bytes[9] + bytes.size - 20
            assertEquals("transport checksum", 0xFFFF, sum(bytes, 20, bytes.size - 20, pseudo.toLong()))
            return Packet(buffer)
        }
        throw AssertionError("no packet for the device ")
    }

    /**
     * Adds big-endian 16-bit words onto start, padding an odd last byte with zero. It then folds
     * the carries back in until the sum fits in 16 bits, so 0x1FFFE becomes 0xFFFF.
     */
    private fun sum(bytes: ByteArray, offset: Int, length: Int, start: Long): Int {
        var s = start
        for (i in offset until offset + length step 2) {
            s += ((bytes[i].toInt() and 0xFF) shl 8) or (if (i + 1 < offset + length) bytes[i + 1].toInt() and 0xFF else 0)
        }
        while (s shr 16 != 0L) s = (s and 0xFFFF) + (s shr 16)
        return s.toInt()
    }

    /**
     * Reads an unsigned big-endian 16-bit value at offset at.
     */
    private fun short(bytes: ByteArray, at: Int) = ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)

    /** An IPv4 packet from the device to loopback, in a pooled buffer as the tun reader hands it over; checksums are left zero, as nothing checks them inbound. */
    private fun ip4(protocol: Int, transport: ByteArray): ByteBuffer {
        val buffer = BufferPool.acquire()
        // 0x45 is version 4 with a five-word header. Then come the total length, zeroed
        // identification and flags, TTL 64, the protocol, and a zero checksum.
        buffer.put(0x45).put(0).putShort((20 + transport.size).toShort()).putInt(0).put(64).put(protocol.toByte()).putShort(0)
        buffer.put(device.address).put(loopback.address).put(transport)
        buffer.flip()
        return buffer
    }

    private fun udp(sourcePort: Int, destinationPort: Int, payload: ByteArray): ByteBuffer =
        ip4(17, ByteBuffer.allocate(8 + payload.size).putShort(sourcePort.toShort()).putShort(destinationPort.toShort())
            .putShort((8 + payload.size).toShort()).putShort(0).put(payload).array())

    /**
     * Data offset 0x50 means five words, a 20-byte header with no options. The window is 0xFFFF,
     * checksum and urgent pointer are zero, and seq and ack keep only their low 32 bits.
     */
    private fun tcp(destinationPort: Int, flags: Int, seq: Long, ack: Long, payload: ByteArray = ByteArray(0)): ByteBuffer =
        ip4(6, ByteBuffer.allocate(20 + payload.size).putShort(41000.toShort()).putShort(destinationPort.toShort())
            .putInt(seq.toInt()).putInt(ack.toInt()).put(0x50).put(flags.toByte()).putShort(0xFFFF.toShort())
            .putInt(0).put(payload).array())

    private fun dnsQuery(id: Int, name: String): ByteArray {
        val out = ByteArrayOutputStream()
        // Header: the id, flags 0x0100 (recursion desired), one question, and no other records.
        out.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        // Each label is written as its length byte then its bytes; the zero that follows ends the
        // name, and 0,1,0,1 ask for type A in class IN.
        name.split('.').forEach { out.write(it.length); out.write(it.toByteArray()) }
        out.write(byteArrayOf(0, 0, 1, 0, 1))
        return out.toByteArray()
    }

    /** A DNS server on loopback answering each name with its A record; returns the names asked and its port. */
    private fun dnsServer(records: Map<String, String>): Pair<MutableList<String>, Int> {
        // Serves until tearDown closes its socket; receive then throws and the thread returns.
        val socket = DatagramSocket(0, loopback).also { closeables.add(it) }
        val asked = Collections.synchronizedList(ArrayList<String>())
        Thread {
            val buffer = ByteArray(512)
            while (!socket.isClosed) {
                val request = DatagramPacket(buffer, buffer.size)
                runCatching { socket.receive(request) }.onFailure { return@Thread }
                val query = buffer.copyOf(request.length)
                val labels = ArrayList<String>()
                var at = 12
                // Reads length-prefixed labels from offset 12 until the zero byte, leaving at on
                // that byte.
                while (query[at].toInt() != 0) { labels.add(String(query, at + 1, query[at].toInt())); at += 1 + query[at] }
                val name = labels.joinToString(".")
                asked.add(name)
                val answer = ByteArrayOutputStream()
                // Copies header and question: at + 5 covers the zero byte plus the four type and
                // class bytes.
                answer.write(query, 0, at + 5)
                // One answer: name pointer 0xC00C to offset 12, type A, class IN, TTL 60, and a
                // 4-byte address.
                answer.write(byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4))
                // getValue throws for a name not in records, and the uncaught exception ends the
                // server thread.
                answer.write(InetAddress.getByName(records.getValue(name)).address)
                val reply = answer.toByteArray()
                // Sets flags 0x8180 and an answer count of 1; the count's high byte is already
                // zero from the query.
                reply[2] = 0x81.toByte(); reply[3] = 0x80.toByte(); reply[7] = 1
                socket.send(DatagramPacket(reply, reply.size, request.socketAddress))
            }
        }.start()
        return Pair(asked, socket.localPort)
    }
}
