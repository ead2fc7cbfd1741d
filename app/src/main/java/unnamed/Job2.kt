/*
 * Declares a job-like coroutine context element, found through its companion Key, that can attach
 * child jobs, register completion handlers returning a Disposable, be cancelled with an optional
 * cause, be started, and report whether it is active.
 */
@file:Suppress("DEPRECATION_ERROR")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.ChildJob

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlinx.coroutines.CoroutineExceptionHandler

interface Job2 : Element {
    companion object Key : CoroutineContext.Key<Job2> {
        init {
            CoroutineExceptionHandler.Key

        }
    }

    fun attachChild(child: ChildJob): ChildHandle
    fun invokeOnCompletion(handler: (Throwable?) -> Unit): Disposable


    fun invokeOnCompletion(
            onCancelling: Boolean = false,
            invokeImmediately: Boolean = true,
            handler: (Throwable?) -> Unit
    ): Disposable


    fun cancelWith(
            cause: CancellationException? = null
    )

    /**
     * Passes no cause, so every cancelWith implementation must accept null.
     */
    fun cancel() {
        cancelWith(null)
    }

    val isActive: Boolean

    fun getCancellationException(): CancellationException


    fun start(): Boolean
}
