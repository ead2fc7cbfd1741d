/*
 * Runs on its own thread over the selector that TcpTunnel registers channels on; each key carries
 * its TcpFlow. A connectable key finishes the connect and switches to reading. A readable key
 * relays up to MAX_SEGMENT bytes as one PSH-ACK. An I/O error on one flow cancels only that key,
 * and an error from the selector or its closing ends the loop.
 */
package unnamed

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ClosedSelectorException
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock

/**
 * Finishes TcpTunnel's connects (answering the device's SYN with SYN-ACK, or RST when the
 * destination refuses) and relays what the network sends back to the device; the end of the
 * network's stream is passed on as FIN.
 */
class TcpSelectorLoop(
    networkToDeviceQueue: ConcurrentLinkedQueue<ByteBuffer>?,
    selector: Selector?,
    selectorLock: ReentrantLock?
) : Runnable {

    companion object {
        private val TAG = TcpSelectorLoop::class.java.simpleName
        private const val MAX_SEGMENT = 1400
    }

    /**
     * The constructor takes nullable arguments, but a null here fails with NullPointerException
     * when the object is built.
     */
    private val outputQueue = networkToDeviceQueue!!
    private val selector = selector!!
    private val selectorLock = selectorLock!!

    override fun run() {
        AppLog.i(TAG, "Started")
        // One buffer is reused for every read, so each relayed payload is at most 1400 bytes.
        val received = ByteBuffer.allocate(MAX_SEGMENT)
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
                    // Removing the key from the selected set keeps it from being handled twice
                    // after the next select.
                    keys.remove()
                    if (!key.isValid) continue
                    val flow = key.attachment() as TcpFlow
                    try {
                        if (key.isConnectable) connect(key, flow) else if (key.isReadable) read(key, flow, received)
                    } catch (e: IOException) {
                        AppLog.w(TAG, "Dropped " + e.message)
                        key.cancel()
                        // Synchronized on the flow because TcpTunnel's thread reads finSent and
                        // replies on the same flow. The RST goes out only if no FIN was sent
                        // already.
                        synchronized(flow) {
                            if (!flow.finSent) flow.reply(outputQueue, Packet.RST or Packet.ACK)
                            flow.finSent = true
                        }
                        flow.close()
                    }
                }
            }
        } catch (e: IOException) {
            AppLog.w(TAG, "Stopped " + e.message)
        } catch (e: ClosedSelectorException) {
            AppLog.i(TAG, "Stopping")
        }
    }

    private fun connect(key: SelectionKey, flow: TcpFlow) {
        // false means the connect is still pending: the key stays on OP_CONNECT and the device
        // gets no SYN-ACK yet.
        if (flow.channel.finishConnect()) {
            key.interestOps(SelectionKey.OP_READ)
            flow.reply(outputQueue, Packet.SYN or Packet.ACK)
        }
    }

    private fun read(key: SelectionKey, flow: TcpFlow, received: ByteBuffer) {
        received.clear()
        val count = flow.channel.read(received)
        synchronized(flow) {
            // A negative count is the end of the network's stream. The FIN goes out once, and
            // finSent tells TcpTunnel it has gone.
            if (count < 0) {
                key.cancel()
                if (!flow.finSent) flow.reply(outputQueue, Packet.FIN or Packet.ACK)
                flow.finSent = true
            } else if (count > 0) {
                // For example, 5 bytes read become a 5-byte PSH-ACK payload, and reply advances
                // the flow's sequence by 5.
                val data = ByteArray(count)
                received.flip()
                received.get(data)
                flow.reply(outputQueue, Packet.PSH or Packet.ACK, data)
            }
        }
    }
}
