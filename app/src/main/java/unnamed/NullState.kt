/*
 * A ResumeHandle whose state is always NONE (0) and whose clear does nothing.
 */
package unnamed

internal object NullState : ResumeHandle {
    const val NONE = 0
    override val state: Int
        get() = NONE

    override fun clear() {
    }
}
