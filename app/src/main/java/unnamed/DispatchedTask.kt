/*
 * Runs a suspended continuation on a scheduler thread. run takes the stored result from the
 * subclass, installs the continuation's thread context, and resumes the continuation with a value,
 * its exception or the job's cancellation exception, then restores the context. Anything thrown
 * during that, or by the task context's afterTask, goes to handleFatalException, which wraps it
 * and hands it to the context's exception handler. Subclasses supply delegate and takeResult and
 * may override cancelResult and unboxResult.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR", "EXPOSED_SUPER_CLASS")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutinesInternalError
import kotlinx.coroutines.DispatchedContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.isCancellableMode
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.SchedulerTask

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * resumeMode decides whether run checks the context's Job for cancellation before resuming.
 */
abstract class DispatchedTask<T>(@JvmField public var resumeMode: Int) : SchedulerTask() {
    abstract val delegate: Continuation<T>

    /**
     * Called once per run, before the thread context is changed; exceptionOf and unboxResult read
     * the state it returns.
     */
    abstract fun takeResult(): Any?


    open fun cancelResult(state: Any?, cause: Throwable) {}

    /**
     * Only a CompletedExceptionally state counts as failure; any other state, including null, is
     * treated as a success value.
     */
    fun exceptionOf(state: Any?): Throwable? = (state as? CompletedExceptionally)?.cause

    open fun <T> unboxResult(state: Any?): T = state as T

    public final override fun run() {
        val taskContext = this.taskContext
        var fatalException: Throwable? = null
        try {
            // If delegate is not a DispatchedContinuation, the cast throws; the outer catch takes
            // that and reports it as fatal.
            val delegate = delegate as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val context = continuation.context
            val state = takeResult()
            // oldValue must reach restoreThreadContext in the finally, so the worker thread's
            // context is reset even if resuming throws.
            val oldValue = updateThreadContext(context, delegate.countOrElement)
            try {
                val cause = exceptionOf(state)
                // In a non-cancellable mode job stays null, so a cancelled job never overrides the
                // stored result.
                val job = if (resumeMode.isCancellableMode) context[Job] else null
                // An exception the continuation was resumed with takes precedence over cancellation.
                if (cause == null && job != null && !job.isActive) {
                    val cancellationException = job.getCancellationException()
                    // Lets the subclass dispose of the state it would otherwise have delivered.
                    cancelResult(state, cancellationException)
                    continuation.resumeWithException(
                        if (RECOVER_STACK_TRACES && continuation is CoroutineStackFrame)
                            recoverFromStackFrame(cancellationException, continuation)
                        else cancellationException
                    )
                } else {
                    if (cause != null) continuation.resumeWithException(cause) else continuation.resume(unboxResult(state))
                }
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            // Kept rather than rethrown, so afterTask below still runs and the error goes through
            // the coroutine exception handler.
            fatalException = e
        } finally {
            // runCatching keeps a failure in afterTask from replacing fatalException; both go to
            // handleFatalException.
            val result = runCatching { taskContext.afterTask() }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }

    /**
     * Reports an exception thrown while running the task or while finishing the task context
     * to the exception handler of the delegate's context.
     */
    fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception == null && finallyException == null) return
        if (exception != null && finallyException != null) {
            exception.addSuppressed(finallyException)
        }
        // Example: if run threw A and afterTask threw B, A carries B as suppressed and A is the
        // cause; if only afterTask threw, B alone is the cause.
        val cause = exception ?: finallyException!!
        val reason = CoroutinesInternalError("Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
            cause)
        handleCoroutineException(this.delegate.context, reason)
    }
}

/**
 * A copy of the exception that wraps it as its cause, made by ThrowableUtils, or the exception
 * itself when no copy can be made.
 */
private fun <E : Throwable> recoverFromStackFrame(exception: E, continuation: CoroutineStackFrame): E =
    ThrowableUtils.recoverException(exception) ?: exception
