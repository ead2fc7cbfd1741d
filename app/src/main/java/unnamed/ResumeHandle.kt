package unnamed

/**
 * A numeric state that can be cleared; NullState always reports NONE.
 */
interface ResumeHandle {
    val state: Int
    fun clear()
}
