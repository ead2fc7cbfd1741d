/*
 * Abstract BasePolicy that is also a (Throwable) -> Unit function, so subclasses implement both
 * invoke and handleThrowable.
 */
package unnamed

abstract class ThrowableHandler : BasePolicy(), (Throwable) -> Unit {

    abstract fun handleThrowable(throwable: Throwable)
}
