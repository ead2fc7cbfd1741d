package unnamed

/**
 * A LockFreeQueue of PolicyTarget built with false; it adds no members of its own.
 */
class RestrictionPolicy2 : LockFreeQueue<PolicyTarget>(false)

/**
 * What a RestrictionPolicy2 queues.
 */
interface PolicyTarget
