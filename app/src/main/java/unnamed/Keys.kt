package unnamed

/**
 * The intent extra keys are AppFlags.Keys.
 */
internal typealias Keys = AppFlags.Keys

internal val AppFlags.Keys.extras get() = AppFlags.Keys
