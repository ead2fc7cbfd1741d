/*
 * Links a child job to its parent: the handle is a node on the child's job and passes cancellation
 * both ways through ChildJobHandle.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR", "EXPOSED_SUPER_CLASS")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.ChildJob
import kotlinx.coroutines.JobNode
import kotlinx.coroutines.JobSupport

class ChildHandle(job: JobSupport, val parent: ChildJob) : JobNode<JobSupport>(job), ChildJobHandle {
    /**
     * Passes the call to the owning job and returns its Boolean unchanged.
     */
    override fun childCancelled(cause: Throwable): Boolean = job.childCancelled(cause)
    override fun notifyChildCancelled(cause: Throwable?) {
        parent.parentCancelled(job)
    }

    override fun invoke(cause: Throwable?) = notifyChildCancelled(cause)
    override fun toString(): String = "ChildHandle[$parent]"
}

/**
 * A child's handle on its parent job.
 */
interface ChildJobHandle {
    fun childCancelled(cause: Throwable): Boolean
    fun notifyChildCancelled(cause: Throwable?)
}
