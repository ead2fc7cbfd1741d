/*
 * Gives each thread its own java.util.Random, made on that thread's first read and never shared.
 */
package unnamed

import java.util.Random

class ThreadLocalRandomProvider : PlatformRandom() {
    val randomStorage: ThreadLocal<Random> = RandomThreadLocal()

    override val random: Random
        get() = randomStorage.get()

    class RandomThreadLocal : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }
}
