package unnamed

abstract class Policy2 {
    abstract fun g(): Boolean
}

/**
 * The base of ThrowableHandler.
 */
abstract class BasePolicy
