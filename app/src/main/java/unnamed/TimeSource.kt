package unnamed

/**
 * A clock read as a Long; NanoTimeSource reads System.nanoTime.
 */
abstract class TimeSource {
    abstract fun read(): Long
}
