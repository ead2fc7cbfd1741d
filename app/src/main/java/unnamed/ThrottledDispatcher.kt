/*
 * Abstract coroutine dispatcher whose subclasses must return a ThrottledDispatcher from
 * limitedDispatcher().
 */
package unnamed

import kotlinx.coroutines.CoroutineDispatcher

abstract class ThrottledDispatcher : CoroutineDispatcher() {

    abstract fun limitedDispatcher() : ThrottledDispatcher
}
