package unnamed

/**
 * Every lazy value created here uses the synchronized implementation.
 */
public fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)
