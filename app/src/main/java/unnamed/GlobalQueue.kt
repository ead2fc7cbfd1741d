package unnamed

/**
 * A LockFreeQueue of Task built with false; it adds no members of its own.
 */
class GlobalQueue : LockFreeQueue<Task>(false)

/**
 * What a GlobalQueue queues.
 */
interface Task
