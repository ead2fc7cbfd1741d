/*
 * Context element with a mutable enabled flag, false by default, keyed by its companion Key.
 */
package unnamed

import kotlin.coroutines.AbstractCoroutineContextElement

import kotlin.coroutines.CoroutineContext

class ErrorHandlerElement() : AbstractCoroutineContextElement( Key) {
    @JvmField
    var enabled = false
    companion object Key : CoroutineContext.Key<ErrorHandlerElement>

}
