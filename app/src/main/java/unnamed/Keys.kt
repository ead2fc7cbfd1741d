package unnamed

/**
 * The intent extra keys are AppFlags.Keys.
 */
internal typealias Keys = AppFlags.Keys
