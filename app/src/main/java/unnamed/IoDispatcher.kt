package unnamed

internal object IoDispatcher: ThreadPoolDispatcher() {
    /**
     * Dispatcher for blocking work; its parallelism comes from a system
     * property and defaults to at least 64 or the number of processors.
     */
    val dispatcher = limitedDispatcher("kotlinx.coroutines.io.parallelism".systemProp(64.coerceAtLeast(availableProcessors)))

    /**
     * Closing always throws, so this process-wide pool cannot be shut down.
     */
    override fun close() {
        throw  UnsupportedOperationException("DefaultDispatcher cannot be closed")
    }

    override fun toString(): String = "DefaultDispatcher"
}
