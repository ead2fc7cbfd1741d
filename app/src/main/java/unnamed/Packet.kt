/*
 * Reads an IPv4 UDP or TCP packet into fields without moving the caller's buffer, and builds
 * replies that swap its addresses and ports. Each reply, with its IP and transport checksums, is
 * written into a BufferPool buffer. The fields count only when isUDP or isTCP is set; a rejected
 * packet may keep some of them filled.
 */
package unnamed

import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * One IPv4 packet read from the tun device, with its UDP or TCP header. A packet it cannot read
 * (not IPv4, too short, another protocol) is neither UDP nor TCP. The fields are copied out, so
 * the buffer may go back to the pool once the payload has been taken.
 */
class Packet(buffer: ByteBuffer) {

    companion object {
        const val IP4_HEADER_SIZE = 20
        const val UDP_HEADER_SIZE = 8
        const val TCP_HEADER_SIZE = 20
        const val PROTOCOL_TCP = 6
        const val PROTOCOL_UDP = 17

        const val FIN = 0x01
        const val SYN = 0x02
        const val RST = 0x04
        const val PSH = 0x08
        const val ACK = 0x10

        /** Ones' complement sum of the bytes from offset, as the IP, UDP and TCP checksums use it. */
        private fun sum(bytes: ByteArray, offset: Int, length: Int, start: Long = 0): Long {
            var sum = start
            var i = offset
            // Adds big-endian 16-bit words; an odd last byte counts as a high byte padded with
            // zero. Example: bytes 01 02 03 give 0x0102 + 0x0300 = 0x0402.
            while (i < offset + length - 1) {
                sum += ((bytes[i].toInt() and 0xFF) shl 8) or (bytes[i + 1].toInt() and 0xFF)
                i += 2
            }
            if (length % 2 != 0) sum += (bytes[offset + length - 1].toInt() and 0xFF) shl 8
            return sum
        }

        private fun fold(sum: Long): Int {
            var s = sum
            // Carries above 16 bits are added back, then the sum is inverted; example: 0x1FFFE
            // folds to 0xFFFF and becomes 0.
            while (s shr 16 != 0L) s = (s and 0xFFFF) + (s shr 16)
            return s.inv().toInt() and 0xFFFF
        }
    }

    val backingBuffer: ByteBuffer = buffer

    var isUDP = false
        private set
    var isTCP = false
        private set

    var version = 0
        private set
    var protocol = 0
        private set
    var totalLength = 0
        private set
    var sourceAddress: InetAddress? = null
        private set
    var destinationAddress: InetAddress? = null
        private set
    var sourcePort = 0
        private set
    var destinationPort = 0
        private set
    var sequenceNumber = 0L
        private set
    var acknowledgementNumber = 0L
        private set
    var tcpFlags = 0
        private set
    var payload: ByteArray = ByteArray(0)
        private set

    val isSYN get() = tcpFlags and SYN != 0
    val isACK get() = tcpFlags and ACK != 0
    val isFIN get() = tcpFlags and FIN != 0
    val isRST get() = tcpFlags and RST != 0

    init {
        try {
            // Parsing reads a duplicate, which has its own position, so the caller's position
            // stays put; a cut-short packet throws an index or underflow exception, which is
            // caught below.
            parse(buffer.duplicate())
        } catch (e: RuntimeException) {
            isUDP = false
            isTCP = false
        }
    }

    private fun parse(b: ByteBuffer) {
        val start = b.position()
        // The high nibble is the version and the low nibble the header length in 32-bit words:
        // 0x45 is version 4 with a 20-byte header.
        val versionAndIhl = b.get(start).toInt() and 0xFF
        version = versionAndIhl shr 4
        val ipHeaderLength = (versionAndIhl and 0x0F) * 4
        totalLength = b.getShort(start + 2).toInt() and 0xFFFF
        // Bytes past totalLength are ignored; failing any of these checks returns with neither
        // flag set.
        if (version != 4 || ipHeaderLength < IP4_HEADER_SIZE || totalLength > b.remaining()
            || totalLength < ipHeaderLength) return
        protocol = b.get(start + 9).toInt() and 0xFF
        val address = ByteArray(4)
        b.position(start + 12); b.get(address); sourceAddress = InetAddress.getByAddress(address)
        b.get(address); destinationAddress = InetAddress.getByAddress(address)
        val t = start + ipHeaderLength
        val transportHeaderLength = when (protocol) {
            PROTOCOL_UDP -> UDP_HEADER_SIZE
            PROTOCOL_TCP -> ((b.get(t + 12).toInt() and 0xF0) shr 4) * 4
            else -> return
        }
        // Keeps the transport header inside the packet; a TCP data offset of 1 word (4 bytes)
        // fails here, while 2 to 4 words pass this check and fail the TCP check below.
        if (transportHeaderLength < UDP_HEADER_SIZE || t + transportHeaderLength > start + totalLength) return
        sourcePort = b.getShort(t).toInt() and 0xFFFF
        destinationPort = b.getShort(t + 2).toInt() and 0xFFFF
        if (protocol == PROTOCOL_TCP) {
            if (transportHeaderLength < TCP_HEADER_SIZE) return
            sequenceNumber = b.getInt(t + 4).toLong() and 0xFFFFFFFFL
            acknowledgementNumber = b.getInt(t + 8).toLong() and 0xFFFFFFFFL
            tcpFlags = b.get(t + 13).toInt() and 0xFF
        } else if ((b.getShort(t + 4).toInt() and 0xFFFF) != totalLength - ipHeaderLength) {
            return
        }
        // For that UDP packet the payload is 48 - 20 - 8 = 20 bytes.
        payload = ByteArray(start + totalLength - t - transportHeaderLength)
        b.position(t + transportHeaderLength); b.get(payload)
        // Set last, so any early return leaves the packet neither UDP nor TCP.
        isUDP = protocol == PROTOCOL_UDP
        isTCP = protocol == PROTOCOL_TCP
    }

    /** The answer to this UDP packet: addresses and ports swapped, carrying payload. */
    fun buildUdpReply(payload: ByteArray): ByteBuffer =
        buildReply(PROTOCOL_UDP, UDP_HEADER_SIZE, payload) { bytes, t ->
            putShort(bytes, t + 4, UDP_HEADER_SIZE + payload.size)
        }

    /** A TCP segment back to the device on this packet's connection. */
    fun buildTcpReply(flags: Int, sequence: Long, acknowledgement: Long, payload: ByteArray = ByteArray(0)): ByteBuffer =
        buildReply(PROTOCOL_TCP, TCP_HEADER_SIZE, payload) { bytes, t ->
            putInt(bytes, t + 4, sequence)
            putInt(bytes, t + 8, acknowledgement)
            // Data offset of 5 words (0x50), with no options.
            bytes[t + 12] = ((TCP_HEADER_SIZE / 4) shl 4).toByte()
            bytes[t + 13] = flags.toByte()
            putShort(bytes, t + 14, 0xFFFF)
        }

    /**
     * The reply is left in write mode (position at its end) in a pooled buffer, as the tun writer
     * flips what it takes from networkToDeviceQueue.
     */
    private fun buildReply(protocol: Int, headerSize: Int, payload: ByteArray, transport: (ByteArray, Int) -> Unit): ByteBuffer {
        val length = IP4_HEADER_SIZE + headerSize + payload.size
        val bytes = ByteArray(length)
        bytes[0] = 0x45
        putShort(bytes, 2, length)
        bytes[6] = 0x40 // don't fragment
        bytes[8] = 64
        bytes[9] = protocol.toByte()
        // Destination and source swap so the reply goes back to the sender; both must have been
        // parsed, or these lines throw.
        System.arraycopy(destinationAddress!!.address, 0, bytes, 12, 4)
        System.arraycopy(sourceAddress!!.address, 0, bytes, 16, 4)
        // Summed while the checksum field at bytes 10 and 11 is still zero.
        putShort(bytes, 10, fold(sum(bytes, 0, IP4_HEADER_SIZE)))
        val t = IP4_HEADER_SIZE
        putShort(bytes, t, destinationPort)
        putShort(bytes, t + 2, sourcePort)
        transport(bytes, t)
        System.arraycopy(payload, 0, bytes, t + headerSize, payload.size)
        // Pseudo header: both addresses, the protocol and the transport length
        val pseudo = sum(bytes, 12, 8) + protocol + (length - t)
        // The pseudo-header sum seeds the transport sum; for a 40-byte UDP reply it adds 17 and a
        // length of 20.
        var checksum = fold(sum(bytes, t, length - t, pseudo))
        // A zero UDP checksum means none was sent, so a computed zero goes out as 0xFFFF.
        if (protocol == PROTOCOL_UDP && checksum == 0) checksum = 0xFFFF
        putShort(bytes, t + if (protocol == PROTOCOL_UDP) 6 else 16, checksum)
        // put overflows if the pooled buffer is shorter than the reply.
        val buffer = BufferPool.acquire()
        buffer.put(bytes)
        return buffer
    }

    private fun putShort(bytes: ByteArray, at: Int, value: Int) {
        bytes[at] = (value shr 8).toByte()
        bytes[at + 1] = value.toByte()
    }

    /**
     * Writes the low 32 bits of value big-endian, as two 16-bit halves.
     */
    private fun putInt(bytes: ByteArray, at: Int, value: Long) {
        putShort(bytes, at, (value shr 16).toInt() and 0xFFFF)
        putShort(bytes, at + 2, value.toInt() and 0xFFFF)
    }

    override fun toString(): String {
        val kind = if (isUDP) "UDP" else if (isTCP) "TCP" else "unknown"
        return "Packet{$kind, version=$version, protocol=$protocol, totalLength=$totalLength, " +
            "source=${sourceAddress?.hostAddress}:$sourcePort, destination=${destinationAddress?.hostAddress}:$destinationPort" +
            (if (isTCP) ", seq=$sequenceNumber, ack=$acknowledgementNumber, flags=$tcpFlags" else "") +
            ", payload=${payload.size}}"
    }

    /** The key of this packet's flow: destination and both ports. */
    val flowKey: String get() = "${destinationAddress?.hostAddress}:$destinationPort:$sourcePort"
}
