/*
 * Enum of four data origins, declared as memory cache, memory, disk, then network; this order
 * fixes their ordinals.
 */
package unnamed

enum class DataSource {
    MEMORY_CACHE,

    MEMORY,

    DISK,

    NETWORK
}
