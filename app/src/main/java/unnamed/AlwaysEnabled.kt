/*
 * Scheduler that reports itself enabled at all times and whose shutdown does nothing.
 */
package unnamed

internal object AlwaysEnabled: Scheduler {
    private val ENABLED = true

    override fun isEnabled(): Boolean {
        return ENABLED
    }

    override fun shutdown() {}
}
