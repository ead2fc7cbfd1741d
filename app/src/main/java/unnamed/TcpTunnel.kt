package unnamed

import android.net.VpnService
import com.veltaza.kosherapp.host.source.HostService
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock

/**
 * One relayed TCP connection: the device's side is spoken here with sequence numbers of our own,
 * the network's side is a SocketChannel to the destination.
 */
class TcpFlow(val key: String, val channel: SocketChannel, val template: Packet, var sequence: Long, var acknowledgement: Long) {

    /** True once our FIN to the device has been sent. */
    var finSent = false

    /** Replies to the device go through here, so the numbers stay in step across both threads. */
    @Synchronized
    fun reply(queue: ConcurrentLinkedQueue<ByteBuffer>, flags: Int, payload: ByteArray = ByteArray(0)) {
        queue.offer(template.buildTcpReply(flags, sequence, acknowledgement, payload))
        sequence = (sequence + payload.size + (if (flags and (Packet.SYN or Packet.FIN) != 0) 1 else 0)) and 0xFFFFFFFFL
    }

    fun close() {
        HostService.closeAll(channel)
    }
}

/**
 * A small TCP relay: a SYN from the device opens a SocketChannel to its destination and is answered
 * with SYN-ACK once connected; data goes to the channel and is acknowledged; FIN or RST closes.
 * TcpSelectorLoop finishes the connects and brings the network's data back.
 */
class TcpTunnel(
    private val inputQueue: ConcurrentLinkedQueue<Packet>,
    private val outputQueue: ConcurrentLinkedQueue<ByteBuffer>,
    private val selector: Selector,
    private val selectorLock: ReentrantLock,
    private val vpnService: VpnService
) : Runnable {

    companion object {
        private val TAG = TcpTunnel::class.java.simpleName
    }

    private val flows = ConcurrentHashMap<String, TcpFlow>()
    private val random = Random()

    override fun run() {
        AppLog.i(TAG, "Started")
        try {
            while (!Thread.interrupted()) {
                val packet = inputQueue.poll()
                if (packet == null) {
                    Thread.sleep(10)
                    continue
                }
                BufferPool.release(packet.backingBuffer)
                try {
                    handle(packet)
                } catch (e: IOException) {
                    AppLog.w(TAG, "Dropped " + e.message)
                    flows.remove(packet.flowKey)?.close()
                    reset(packet)
                }
            }
        } catch (e: InterruptedException) {
            AppLog.i(TAG, "Stopping")
        } finally {
            flows.values.forEach { it.close() }
            flows.clear()
        }
    }

    private fun handle(packet: Packet) {
        var flow = flows[packet.flowKey]
        if (flow != null && !flow.channel.isOpen && (packet.isSYN || !flow.finSent)) {
            flows.remove(packet.flowKey)
            flow = null
        }
        if (packet.isRST) {
            flows.remove(packet.flowKey)?.close()
            return
        }
        if (flow == null) {
            if (packet.isSYN && !packet.isACK) open(packet) else reset(packet)
            return
        }
        if (packet.isSYN) return // a repeated SYN; the SYN-ACK follows the connect
        synchronized(flow) {
            val expected = packet.sequenceNumber == flow.acknowledgement
            if (expected && packet.payload.isNotEmpty()) {
                val data = ByteBuffer.wrap(packet.payload)
                while (data.hasRemaining()) flow.channel.write(data)
                flow.acknowledgement = (flow.acknowledgement + packet.payload.size) and 0xFFFFFFFFL
            }
            if (expected && packet.isFIN) {
                flow.acknowledgement = (flow.acknowledgement + 1) and 0xFFFFFFFFL
                if (flow.finSent) {
                    flow.reply(outputQueue, Packet.ACK)
                    flows.remove(packet.flowKey)
                } else {
                    flow.reply(outputQueue, Packet.FIN or Packet.ACK)
                    flow.finSent = true
                }
                flow.close()
            } else if (packet.payload.isNotEmpty() || !expected) {
                flow.reply(outputQueue, Packet.ACK)
            } else if (flow.finSent && !flow.channel.isOpen) {
                // The device acknowledged our FIN after sending its own: the connection is over
                flows.remove(packet.flowKey)
            }
        }
    }

    private fun open(packet: Packet) {
        val channel = SocketChannel.open()
        vpnService.protect(channel.socket())
        channel.configureBlocking(false)
        val flow = TcpFlow(packet.flowKey, channel, packet, random.nextInt().toLong() and 0xFFFFFFFFL,
            (packet.sequenceNumber + 1) and 0xFFFFFFFFL)
        flows[packet.flowKey] = flow
        val connected = channel.connect(InetSocketAddress(packet.destinationAddress, packet.destinationPort))
        if (connected) flow.reply(outputQueue, Packet.SYN or Packet.ACK)
        selectorLock.lock()
        try {
            selector.wakeup()
            channel.register(selector, if (connected) SelectionKey.OP_READ else SelectionKey.OP_CONNECT, flow)
        } finally {
            selectorLock.unlock()
        }
    }

    /** RST for a segment of no known connection. */
    private fun reset(packet: Packet) {
        val length = packet.payload.size + (if (packet.isSYN || packet.isFIN) 1 else 0)
        outputQueue.offer(packet.buildTcpReply(Packet.RST or Packet.ACK, packet.acknowledgementNumber,
            (packet.sequenceNumber + length) and 0xFFFFFFFFL))
    }
}
