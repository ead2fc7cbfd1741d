package unnamed

/**
 * Something that can report whether it is on and be shut down.
 */
interface Scheduler {
    fun isEnabled(): Boolean
    fun shutdown()
}
