/*
 * Wraps and rethrows Result failures, reaching Kotlin's internal Result.Failure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

public fun createFailure(exception: Throwable): Any =
    Result.Failure(exception)

@PublishedApi
internal fun Any?.throwOnFailure() {
    if (this is Result.Failure) throw exception
}
