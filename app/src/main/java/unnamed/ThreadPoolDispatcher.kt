package unnamed

import java.util.concurrent.RejectedExecutionException

class ThreadPoolDispatcher internal constructor(
        private val corePoolSize: Int,
        private val maxPoolSize: Int,
        private val idleWorkerKeepAliveNs: Long,
        private val schedulerName: String
) : ExecutorDispatcher() {
    /**
     * The keep-alive always comes from DispatcherDefaults; the pool sizes and name are optional.
     */
    internal constructor(
            corePoolSize: Int = DispatcherDefaults.CORE_POOL_SIZE,
            maxPoolSize: Int = DispatcherDefaults.MAX_POOL_SIZE,
            schedulerName: String = "DefaultDispatcher"
    ) : this(corePoolSize, maxPoolSize, DispatcherDefaults.IDLE_WORKER_KEEP_ALIVE_NS, schedulerName)

    /**
     * Built once at construction from the constructor parameters.
     */
    private var scheduler = createScheduler()

    private fun createScheduler() =
            CoroutineScheduler(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName)

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        try {
            scheduler.dispatch(block)
        } catch (e: RejectedExecutionException) {
            // The scheduler refused the task -> hand it to the default executor
            DefaultExecutor.dispatch(context, block)
        }
    }

    fun limitedDispatcher(parallelism: Int): Dispatcher {
        // Zero or negative parallelism throws IllegalArgumentException.
        require(parallelism > 0) { "Expected positive parallelism level, but have $parallelism" }
        return LimitedDispatcher(this, parallelism, 1)
    }

    internal fun dispatchOn(block: Runnable, task: Task2, fair: Boolean) {
        try {
            scheduler.dispatch(block, task, fair)
        } catch (e: RejectedExecutionException) {
            // On rejection, the same scheduler still wraps the task, and the default executor runs
            // it.
            DefaultExecutor.dispatchTask(scheduler.createTask(block, task))
        }
    }
}
