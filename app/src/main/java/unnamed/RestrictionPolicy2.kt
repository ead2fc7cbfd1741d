package unnamed

/**
 * A LockFreeQueue of PolicyTarget built with false; it adds no members of its own.
 */
class RestrictionPolicy2 : LockFreeQueue<PolicyTarget>(false)
