/*
 * lazy builds a Lazy in Kotlin's SYNCHRONIZED mode, so the initializer runs under a lock and one
 * thread computes the value.
 */
package unnamed

public fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)

private fun <T> SynchronizedLazyImpl(initializer: () -> T): Lazy<T> = kotlin.lazy(LazyThreadSafetyMode.SYNCHRONIZED, initializer)
