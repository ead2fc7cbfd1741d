@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.ContinuationInterceptor.Key
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CommonPool
import kotlinx.coroutines.CoroutineId
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.Default as DefaultDispatcher
import kotlinx.coroutines.internal.systemProp as getSystemProperty
import kotlinx.coroutines.scheduling.DefaultScheduler

/**
 * 协程上下文相关
 */

internal val useCoroutinesScheduler =
    when (val s = getSystemProperty("kotlinx.coroutines.scheduler")) {
        // Unset, empty or "on" enables it; any value other than "off" throws during
        // initialization.
        null, "", "on" -> true
        "off" -> false
        else -> error("System property 'kotlinx.coroutines.scheduler' has unrecognized value '$s'")
    }

internal fun defaultScheduler(): Dispatcher = if (useCoroutinesScheduler) DispatcherHub.instance else DispatchersCore.dispatcher

public fun CoroutineScope.newCoroutineContext(context: CoroutineContext): CoroutineContext {
    val combined = coroutineContext + context
    val debug = if (Debug.isEnabled) combined + CoroutineId(Debug.idCounter.incrementAndGet()) else combined
    // DefaultDispatcher is appended only when the combined context has no Key element.
    return if (combined !== DefaultDispatcher && combined[Key] == null)
        debug + DefaultDispatcher else debug
}

internal fun CoroutineContext.coroutineName(): String? {
    if (!Debug.isEnabled) return null
    val coroutineId = this[CoroutineId] ?: return null
    val coroutineName = this[CoroutineName]?.name ?: "coroutine"
    // Unnamed coroutines give e.g. "coroutine#7".
    return "$coroutineName#${coroutineId.id}"
}

/**
 * The coroutine scheduler that serves as the default dispatcher when it is on.
 */
internal object DispatcherHub {
    val instance: Dispatcher get() = DefaultScheduler
}

/**
 * The shared pool that serves as the default dispatcher when the scheduler is off.
 */
internal object DispatchersCore {
    val dispatcher: Dispatcher get() = CommonPool
}
