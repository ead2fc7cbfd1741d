package unnamed

import java.net.InetAddress
import java.util.Locale

/**
 * The blocked entries (host names and addresses) taken from the stored IP list, and the DNS checks
 * against them: a query for a blocked name, or an answer that points at a blocked name or address,
 * gets no real answer but a "no such name" reply.
 */
object HostsUpdater {

    private const val TYPE_A = 1
    private const val TYPE_CNAME = 5
    private const val TYPE_AAAA = 28
    private const val DNS_HEADER_SIZE = 12

    @Volatile
    private var blocked: Set<String> = emptySet()

    fun update(ips: List<IpEntry>) {
        blocked = ips.map { normalize(it.ip) }.filter { it.isNotEmpty() }.toSet()
    }

    fun isBlocked(entry: String): Boolean = normalize(entry) in blocked

    private fun normalize(entry: String) = entry.trim().trimEnd('.').lowercase(Locale.ROOT)

    /**
     * True when a DNS message names a blocked host in its questions, or answers with a blocked
     * name or address. A message it cannot read is not blocked.
     */
    fun isBlocked(dns: ByteArray): Boolean {
        if (blocked.isEmpty()) return false
        try {
            val questions = readShort(dns, 4)
            val answers = readShort(dns, 6)
            var at = DNS_HEADER_SIZE
            repeat(questions) {
                val (name, end) = readName(dns, at)
                if (isBlocked(name)) return true
                at = end + 4
            }
            repeat(answers) {
                val (name, end) = readName(dns, at)
                if (isBlocked(name)) return true
                val type = readShort(dns, end)
                val length = readShort(dns, end + 8)
                val data = end + 10
                if (data + length > dns.size) return false
                val target = when (type) {
                    TYPE_A, TYPE_AAAA -> InetAddress.getByAddress(dns.copyOfRange(data, data + length)).hostAddress
                    TYPE_CNAME -> readName(dns, data).first
                    else -> null
                }
                if (target != null && isBlocked(target)) return true
                at = data + length
            }
        } catch (e: Exception) {
            return false
        }
        return false
    }

    /** The reply to a DNS query that gets no real answer: its questions, no records, NXDOMAIN. */
    fun refusal(dns: ByteArray): ByteArray {
        var end = DNS_HEADER_SIZE
        try {
            repeat(readShort(dns, 4)) { end = readName(dns, end).second + 4 }
        } catch (e: Exception) {
            end = DNS_HEADER_SIZE
        }
        val reply = dns.copyOf(minOf(end, dns.size).coerceAtLeast(DNS_HEADER_SIZE))
        // Response bit, the query's opcode and recursion-desired bit, recursion available, NXDOMAIN
        reply[2] = (0x80 or (reply[2].toInt() and 0x79)).toByte()
        reply[3] = 0x83.toByte()
        if (end == DNS_HEADER_SIZE) { reply[4] = 0; reply[5] = 0 }
        for (i in 6 until DNS_HEADER_SIZE) reply[i] = 0
        return reply
    }

    private fun readShort(bytes: ByteArray, at: Int): Int =
        ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)

    /** A name at offset, following compression pointers; returns the name and the offset after it. */
    private fun readName(bytes: ByteArray, offset: Int): Pair<String, Int> {
        val labels = ArrayList<String>()
        var at = offset
        var end = -1
        var jumps = 0
        while (true) {
            val length = bytes[at].toInt() and 0xFF
            if (length == 0) { at++; break }
            if (length and 0xC0 == 0xC0) {
                if (end < 0) end = at + 2
                if (++jumps > 16) throw IllegalArgumentException("name loop")
                at = ((length and 0x3F) shl 8) or (bytes[at + 1].toInt() and 0xFF)
                continue
            }
            if (at + 1 + length > bytes.size) throw IllegalArgumentException("short name")
            labels.add(String(bytes, at + 1, length, Charsets.US_ASCII))
            at += 1 + length
        }
        return Pair(labels.joinToString("."), if (end < 0) at else end)
    }
}
