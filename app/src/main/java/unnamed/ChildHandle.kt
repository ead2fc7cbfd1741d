package unnamed

class ChildHandle(job: JobSupport, val parent: ChildJob) : JobNode<JobSupport>(job), ChildJobHandle {
    override fun childCancelled(cause: Throwable): Boolean = job.childCancelled(cause)
    /**
     * The cause is ignored; the parent is told which job was cancelled.
     */
    override fun notifyChildCancelled(cause: Throwable?) {
        parent.parentCancelled(job)
    }

    /**
     * When run as a completion handler, it notifies the parent the same way.
     */
    override fun invoke(cause: Throwable?) = notifyChildCancelled(cause)
    override fun toString(): String = "ChildHandle[$parent]"
}
