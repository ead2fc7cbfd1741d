package unnamed

abstract class ThrottledDispatcher : Dispatcher() {

    /**
     * Returns another ThrottledDispatcher; subclasses decide which limit it applies.
     */
    abstract fun limitedDispatcher() : ThrottledDispatcher
}
