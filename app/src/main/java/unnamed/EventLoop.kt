/*
 * Counts users of the loop in one Long, where unconfined uses add 1 shl 32 and ordinary uses add
 * 1, and runs queued unconfined tasks one at a time. dispatchUnconfined lazily creates the queue
 * and appends, and processUnconfinedEvent removes and runs the head. When the count falls to zero,
 * shutdown runs only if an ordinary use was ever counted.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.ASSERTIONS_ENABLED
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.DispatchedTask
import kotlinx.coroutines.internal.ArrayQueue

/**
 * 事件循环
 */
internal abstract class EventLoop() : CoroutineDispatcher() {

    /**
     * 使用计数
     */
    private var useCount = 0L
    private var shared = false
    private var unconfinedQueue: ArrayQueue<DispatchedTask<*>>? = null

    public open fun shutdown() {}

    public open val nextTime: Long
        get() {
            // 0 means a queued unconfined task can run now; Long.MAX_VALUE means nothing is
            // pending.
            return if (unconfinedQueue?.isEmpty == false) 0 else Long.MAX_VALUE
        }

    /**
     * Ordinary uses add only 1 each, so reaching 1 shl 32 in practice means at least one
     * unconfined use is held.
     */
    public fun isUnconfinedLoopActive() = useCount >= delta(true)

    public val isQueueEmpty: Boolean get() = unconfinedQueue?.isEmpty ?: true

    public fun incrementUseCount(unconfined: Boolean = false) {
        useCount += delta(unconfined)
        if (!unconfined) shared = true
    }

    public fun decrementUseCount(unconfined: Boolean) {
        useCount -= delta(unconfined)
        // Example: one unconfined and one ordinary use give (1 shl 32) + 1, and releasing both
        // returns the count to 0.
        if (useCount > 0) return
        if (ASSERTIONS_ENABLED && useCount != 0L) throw AssertionError()
        if (shared) shutdown()
    }

    // 非受限使用计入高 32 位
    public fun delta(unconfined: Boolean) = if (unconfined) (1L shl 32) else 1L

    public fun processUnconfinedEvent(): Boolean {
        val queue = unconfinedQueue ?: return false
        val task: DispatchedTask<*> = queue.removeFirstOrNull() ?: return false
        task.run()
        return true
    }

    public fun dispatchUnconfined(task: DispatchedTask<*>) {
        // Add to queue
        val queue = unconfinedQueue ?:
                    ArrayQueue<DispatchedTask<*>>().also { unconfinedQueue = it }
        queue.addLast(task)
    }

}
