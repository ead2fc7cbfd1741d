package unnamed

/**
 * The coroutine dispatcher the copied coroutine internals extend.
 */
typealias Dispatcher = kotlinx.coroutines.CoroutineDispatcher
