/*
 * Wraps a given CoroutineContext as a CoroutineScope, returning it unchanged and naming it in
 * toString.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

import kotlin.coroutines.CoroutineContext

public class ContextScope(context: CoroutineContext) : CoroutineScope {
    override val coroutineContext: CoroutineContext = context
    override fun toString(): String = "CoroutineScope(coroutineContext=$coroutineContext)"
}
