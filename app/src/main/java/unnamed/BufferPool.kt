package unnamed

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Buffers for packets between the tun device and the tunnels, reused instead of allocated for
 * every packet. A buffer is big enough for any packet the tun device hands over.
 */
object BufferPool {

    private const val BUFFER_SIZE = 16384

    private val pool = ConcurrentLinkedQueue<ByteBuffer>()

    fun acquire(): ByteBuffer = pool.poll() ?: ByteBuffer.allocate(BUFFER_SIZE)

    fun release(buffer: ByteBuffer) {
        buffer.clear()
        pool.offer(buffer)
    }

    fun clear() {
        pool.clear()
    }
}
