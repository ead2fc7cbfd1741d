/*
 * Builds the coroutine context for new coroutines. A system property chooses the default
 * dispatcher. newCoroutineContext merges a scope's context with an extra one, tags it with an id
 * in debug mode and adds Dispatchers.Default when no interceptor is present. coroutineName reads
 * that id back.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.ContinuationInterceptor.Key
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.COROUTINE_ID
import kotlinx.coroutines.CommonPool
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineId
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DEBUG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.internal.systemProp
import kotlinx.coroutines.scheduling.DefaultScheduler

/**
 * 协程上下文相关
 */

internal val useCoroutinesScheduler =
    when (val s = systemProp("kotlinx.coroutines.scheduler")) {
        // Unset, empty or "on" enables it; any value other than "off" throws during
        // initialization.
        null, "", "on" -> true
        "off" -> false
        else -> error("System property 'kotlinx.coroutines.scheduler' has unrecognized value '$s'")
    }

/**
 * Returns DefaultScheduler unless the property is "off", in which case it returns CommonPool.
 */
internal fun defaultScheduler(): CoroutineDispatcher = if (useCoroutinesScheduler) DefaultScheduler else CommonPool

public fun CoroutineScope.newCoroutineContext(context: CoroutineContext): CoroutineContext {
    val combined = coroutineContext + context
    // Each debug-mode call takes the next value of the shared COROUTINE_ID counter, so ids rise by
    // one per new context.
    val debug = if (DEBUG) combined + CoroutineId(COROUTINE_ID.incrementAndGet()) else combined
    // Dispatchers.Default is appended only when the combined context has no Key element.
    return if (combined !== Dispatchers.Default && combined[Key] == null)
        debug + Dispatchers.Default else debug
}

internal fun CoroutineContext.coroutineName(): String? {
    // Names exist only in debug mode, and a context without a CoroutineId also yields null.
    if (!DEBUG) return null
    val coroutineId = this[CoroutineId] ?: return null
    val coroutineName = this[CoroutineName]?.name ?: "coroutine"
    // Unnamed coroutines give e.g. "coroutine#7".
    return "$coroutineName#${coroutineId.id}"
}
