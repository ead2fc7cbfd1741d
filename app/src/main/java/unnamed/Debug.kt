@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.ASSERTIONS_ENABLED
import kotlinx.coroutines.COROUTINE_ID
import kotlinx.coroutines.DEBUG

/**
 * The debug switches of kotlinx.coroutines, under the names the copied internals use.
 */
internal object Debug {
    val isEnabled get() = DEBUG
    val assertionsEnabled get() = ASSERTIONS_ENABLED
    val idCounter get() = COROUTINE_ID
}
