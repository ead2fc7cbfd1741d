/*
 * Supplies TimeSource readings from System.nanoTime, a monotonic clock.
 */
package unnamed

internal object NanoTimeSource : TimeSource() {
    override fun read(): Long = System.nanoTime()
}
