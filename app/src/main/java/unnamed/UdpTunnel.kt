package unnamed

import android.net.VpnService
import com.veltaza.kosherapp.host.source.HostService
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock

/**
 * Sends each UDP packet from the device to its destination through a DatagramChannel, one per
 * flow, registered on the selector that UdpSelectorLoop reads the answers from. A DNS query for a
 * blocked entry goes nowhere: its refusal is written straight back to the device.
 */
class UdpTunnel(
    private val inputQueue: ConcurrentLinkedQueue<Packet>,
    private val outputQueue: ConcurrentLinkedQueue<ByteBuffer>,
    private val selector: Selector,
    private val selectorLock: ReentrantLock,
    private val vpnService: VpnService
) : Runnable {

    companion object {
        private val TAG = UdpTunnel::class.java.simpleName
        private const val MAX_CHANNELS = 50
    }

    /** The open channels by flow; the oldest is closed once there are too many. */
    private val channels = object : LinkedHashMap<String, DatagramChannel>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DatagramChannel>): Boolean {
            if (size <= MAX_CHANNELS) return false
            HostService.closeAll(eldest.value)
            return true
        }
    }

    override fun run() {
        AppLog.i(TAG, "Started")
        try {
            while (!Thread.interrupted()) {
                val packet = inputQueue.poll()
                if (packet == null) {
                    Thread.sleep(10)
                    continue
                }
                val payload = packet.payload
                BufferPool.release(packet.backingBuffer)
                if (HostsUpdater.isBlocked(payload)) {
                    outputQueue.offer(packet.buildUdpReply(HostsUpdater.refusal(payload)))
                    continue
                }
                try {
                    channelFor(packet).write(ByteBuffer.wrap(payload))
                } catch (e: IOException) {
                    AppLog.w(TAG, "Dropped " + e.message)
                    HostService.closeAll(channels.remove(packet.flowKey))
                }
            }
        } catch (e: InterruptedException) {
            AppLog.i(TAG, "Stopping")
        } finally {
            HostService.closeAll(*channels.values.toTypedArray())
            channels.clear()
        }
    }

    private fun channelFor(packet: Packet): DatagramChannel {
        val open = channels[packet.flowKey]
        if (open != null && open.isOpen) return open
        val channel = DatagramChannel.open()
        vpnService.protect(channel.socket())
        channel.connect(InetSocketAddress(packet.destinationAddress, packet.destinationPort))
        channel.configureBlocking(false)
        // The selector loop waits on this lock after each select, so the key is in place first
        selectorLock.lock()
        try {
            selector.wakeup()
            channel.register(selector, SelectionKey.OP_READ, packet)
        } finally {
            selectorLock.unlock()
        }
        channels[packet.flowKey] = channel
        return channel
    }
}
