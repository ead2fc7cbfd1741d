package unnamed

import kotlin.coroutines.AbstractCoroutineContextElement as ContextElement

import kotlin.coroutines.CoroutineContext

class ErrorHandlerElement() : ContextElement( Key) {
    /**
     * Exposed as a plain public field that starts as false.
     */
    @JvmField
    var enabled = false
    companion object Key : CoroutineContext.Key<ErrorHandlerElement>

}
