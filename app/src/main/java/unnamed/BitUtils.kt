package unnamed

object BitUtils {

    // Returns the upper [distance] bits of [n]; 0 when [distance] is 0
    @JvmStatic
    fun shiftRightClamped(n: Int, distance: Int): Int {
        // The JVM masks shift counts to 5 bits, so distance 0 would return n. The sign mask zeroes
        // that case. With n=0x12345678 and distance 8, the result is 0x12.
        return n.ushr(32 - distance) and (-distance).shr(31)
    }
}
