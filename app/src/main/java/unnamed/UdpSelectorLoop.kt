/*
 * Runs on its own thread over the selector that UdpTunnel registers its DatagramChannels on. Each
 * key's attachment is the device's packet that opened the channel, used to address the reply. A
 * read error closes only that channel, and an error from the selector or its closing ends the
 * loop.
 */
package unnamed

import com.veltaza.kosherapp.host.source.HostService
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock

/**
 * Reads the answers on UdpTunnel's channels and queues each, wrapped in an IP/UDP packet back to
 * the device, on networkToDeviceQueue. An answer that points at a blocked entry is replaced by a
 * refusal.
 */
class UdpSelectorLoop(
    networkToDeviceQueue: ConcurrentLinkedQueue<ByteBuffer>?,
    selector: Selector?,
    selectorLock: ReentrantLock?
) : Runnable {

    companion object {
        private val TAG = UdpSelectorLoop::class.java.simpleName
        /**
         * The read size is 16384 minus the IP and UDP header sizes, so a reply with both headers
         * fits in 16384 bytes.
         */
        private const val MAX_PAYLOAD = 16384 - Packet.IP4_HEADER_SIZE - Packet.UDP_HEADER_SIZE
    }

    private val outputQueue = networkToDeviceQueue!!
    private val selector = selector!!
    private val selectorLock = selectorLock!!

    override fun run() {
        AppLog.i(TAG, "Started")
        val received = ByteBuffer.allocate(MAX_PAYLOAD)
        try {
            while (!Thread.interrupted()) {
                val ready = selector.select()
                // Let a tunnel that woke the selector finish registering its channel
                selectorLock.lock()
                selectorLock.unlock()
                if (ready == 0) continue
                val keys = selector.selectedKeys().iterator()
                while (keys.hasNext() && !Thread.interrupted()) {
                    val key = keys.next()
                    keys.remove()
                    // Only readable, valid keys are handled; the rest are dropped from the
                    // selected set.
                    if (!key.isValid || !key.isReadable) continue
                    val channel = key.channel() as DatagramChannel
                    val packet = key.attachment() as Packet
                    received.clear()
                    try {
                        // A read of zero or fewer bytes queues nothing.
                        if (channel.read(received) <= 0) continue
                    } catch (e: IOException) {
                        AppLog.w(TAG, "Dropped " + e.message)
                        key.cancel()
                        HostService.closeAll(channel)
                        continue
                    }
                    // position() after the read is the byte count, so answer is exactly the
                    // datagram's length.
                    var answer = ByteArray(received.position())
                    received.flip()
                    received.get(answer)
                    // The answer is checked as well as the query, and a blocked one reaches the
                    // device only as its refusal.
                    if (HostsUpdater.isBlocked(answer)) answer = HostsUpdater.refusal(answer)
                    outputQueue.offer(packet.buildUdpReply(answer))
                }
            }
        } catch (e: IOException) {
            AppLog.w(TAG, "Stopped " + e.message)
        } catch (e: java.nio.channels.ClosedSelectorException) {
            AppLog.i(TAG, "Stopping")
        }
    }
}
