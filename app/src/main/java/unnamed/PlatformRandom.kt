package unnamed

/**
 * Supplies the java.util.Random that random numbers are drawn from.
 */
abstract class PlatformRandom {
    abstract val random: java.util.Random
}
