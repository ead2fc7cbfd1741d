@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.internal.LockFreeTaskQueueCore

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * Starts with one segment of capacity 8. The queue moves to the next segment whenever the current
 * one can't serve the call.
 */
public open class LockFreeQueue<E : Any>(singleConsumer: Boolean) {
    @Volatile
    private var _cur: Any? = LockFreeTaskQueueCore<E>(LockFreeTaskQueueCore.INITIAL_CAPACITY, singleConsumer)

    public fun close() {
        while (true) { // lock-free loop on cur
            val cur = _cur as LockFreeTaskQueueCore<E> // read current cur
            if (cur.close()) return
            // move to next
            curUpdater.compareAndSet(this, cur, cur.next())
        }
    }

    /**
     * Counts only the current segment.
     */
    val size: Int get() = (_cur as LockFreeTaskQueueCore<E>).size

    public fun poll(): E? {
        while (true) { // lock-free loop on cur
            val cur = _cur as LockFreeTaskQueueCore<E>
            val result = cur.removeFirstOrNull()
            // REMOVE_FROZEN differs from null. On REMOVE_FROZEN the queue advances and retries. Any
            // other value, null included, is returned.
            if (result !== LockFreeTaskQueueCore.REMOVE_FROZEN) return result as E?
            // move to next
            curUpdater.compareAndSet(this, cur, cur.next())
        }
    }

    public fun addLast(element: E): Boolean {
        while (true) { // lock-free loop on cur
            val cur = _cur as LockFreeTaskQueueCore<E>
            // ADD_FROZEN means this segment can't take the element, so the queue advances and
            // retries.
            when (cur.addLast(element)) {
                LockFreeTaskQueueCore.ADD_SUCCESS -> return true
                LockFreeTaskQueueCore.ADD_CLOSED -> return false
                // move to next
                LockFreeTaskQueueCore.ADD_FROZEN -> curUpdater.compareAndSet(this, cur, cur.next())
            }
        }
    }

    companion object {
        val curUpdater = AtomicReferenceFieldUpdater.newUpdater(
            LockFreeQueue::class.java, Any::class.java, "_cur")
    }
}
