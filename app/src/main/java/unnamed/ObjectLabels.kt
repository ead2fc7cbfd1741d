/*
 * Builds debug labels for objects from toString, class name and identity hash; the suppressions
 * let it use the coroutine library's internal DispatchedContinuation type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.DispatchedContinuation

import kotlin.coroutines.Continuation

object ObjectLabels {

    fun describe(actualWaiter: Continuation<*>): String {

        // Dispatched continuations describe themselves, so no hash is appended.
        return if (actualWaiter is DispatchedContinuation<*>) {
            actualWaiter.toString()
        } else {
            try {
                actualWaiter.toString() + "@" + identityHash(actualWaiter)
            } catch (th: Throwable) {
                actualWaiter.javaClass.name + "@" + identityHash(actualWaiter)
            }

        }
    }

    /**
     * Hexadecimal form of the identity hash code of [instance].
     */
    fun identityHash(instance: Any?): String {
        val hashCode = System.identityHashCode(instance)
        return Integer.toHexString(hashCode)
    }

    fun simpleName(instance: Any): String {
        return instance.javaClass.simpleName
    }
}
