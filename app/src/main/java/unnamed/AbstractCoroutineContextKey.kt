package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key

/**
 * Allows you to safely cast a [CoroutineContext.Element] implementing [B],
 * the base interface of the element, to [E], an element specific interface.
 */
abstract class AbstractCoroutineContextKey<B : Element, E : B>(
        baseKey: Key<B>,
        private val safeCast: (Element) -> E
) : Key<E> {

    // A key built on another AbstractCoroutineContextKey shares that one's base key.
    val baseKey: Key<*> = if (baseKey is AbstractCoroutineContextKey<*, *>) baseKey.baseKey else baseKey

    fun cast(element: Element): E? = safeCast(element)

    /**
     * True for this key itself or for the base key, which always points to the root of a chain of
     * keys.
     */
    fun isKey(key: Key<*>): Boolean = key === this || baseKey === key


}
