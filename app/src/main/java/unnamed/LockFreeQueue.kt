@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.internal.LockFreeTaskQueueCore as Segment

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * Starts with one segment of capacity 8. The queue moves to the next segment whenever the current
 * one can't serve the call.
 */
public open class LockFreeQueue<E : Any>(singleConsumer: Boolean) {
    @Volatile
    private var _cur: Any? = Segment<E>(8, singleConsumer)

    public fun close() {
        while (true) { // lock-free loop on cur
            val cur = _cur as Segment<E> // read current cur
            if (cur.close()) return
            // move to next
            curUpdater.compareAndSet(this, cur, cur.next())
        }
    }

    /**
     * Counts only the current segment.
     */
    val size: Int get() = (_cur as Segment<E>).size()

    public fun poll(): E? {
        while (true) { // lock-free loop on cur
            val cur = _cur as Segment<E>
            val result = cur.poll()
            // EMPTY differs from null. On EMPTY the queue advances and retries. Any other value,
            // null included, is returned.
            if (result !== Segment.EMPTY) return result as E?
            // move to next
            curUpdater.compareAndSet(this, cur, cur.next())
        }
    }

    public fun addLast(element: E): Boolean {
        while (true) { // lock-free loop on cur
            val cur = _cur as Segment<E>
            // 0 means added, and 2 means rejected. 1 means this segment can't take the element, so
            // the queue advances and retries.
            when (cur.addLast(element)) {
                0 -> return true
                2 -> return false
                // move to next
                1 -> curUpdater.compareAndSet(this, cur, cur.next())
            }
        }
    }

    companion object {
        val curUpdater = AtomicReferenceFieldUpdater.newUpdater(
            LockFreeQueue::class.java, Any::class.java, "_cur")
    }
}

private fun <E : Any> Segment<E>.poll(): Any? = removeFirstOrNull()

private fun <E : Any> Segment<E>.size(): Int = size

/** What poll gives when the segment is frozen and the queue must move on. */
private val Segment.Companion.EMPTY get() = Segment.REMOVE_FROZEN
