/*
 * Makes a fresh exception of the same class, with the original as its cause where a constructor
 * allows it, or returns null when no copy can be made. Copyable throwables copy themselves. For
 * other classes, the code first checks for extra instance fields and then looks for a usable
 * public constructor. The chosen factory, or a factory that returns null, is cached per class
 * behind a read-write lock, so later calls skip the reflection.
 */
package unnamed

import kotlinx.coroutines.CopyableThrowable

import java.lang.reflect.Constructor
import java.lang.reflect.Modifier
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

internal object ThrowableUtils {

    /**
     * Both return null for any input and mark a class as not copyable: the first after the field
     * check fails, the second when no constructor fits.
     */
    private object IgnoreFirstFactory : (Throwable) -> Throwable? { override fun invoke(it: Throwable): Throwable? = null }
    private object IgnoreSecondFactory : (Throwable) -> Throwable? { override fun invoke(it: Throwable): Throwable? = null }

    /**
     * If counting Throwable's own fields fails, this is -1, which no subclass count (0 or more)
     * can match, so every class that is not CopyableThrowable then gets null.
     */
    private val throwableFields = countFieldsSafe(Throwable::class.java, -1)
    
    private fun countFieldsSafe(type: Class<*>, defaultValue: Int): Int = runCatching { countInstanceFields(type) }.getOrElse { defaultValue }

    // Counts non-static fields declared by the class and all its superclasses
    private tailrec fun countInstanceFields(type: Class<*>, accumulator: Int = 0): Int {
        val fieldsCount = type.declaredFields.count { !Modifier.isStatic(it.modifiers) }
        val total = accumulator + fieldsCount
        val superClass = type.superclass ?: return total
        return countInstanceFields(superClass, total)
    }

    /**
     * Weak keys let an entry go once its exception class is otherwise unreachable.
     */
    private val constructorCache = WeakHashMap<Class<out Throwable>, (Throwable) -> Throwable?>()
    private val cacheLock = ReentrantReadWriteLock()

    @Suppress("UNCHECKED_CAST")
    fun <E : Throwable> recoverException(exception: E): E? {
        // A failing createCopy gives null instead of throwing.
        if (exception is CopyableThrowable<*>) return runCatching { exception.createCopy() as E }.getOrNull()

        val cached = cacheLock.read { constructorCache[exception::class.java] }
        if (cached !== null) return cached.invoke(exception) as E?

        // Exceptions with extra state fields cannot be copied safely through their constructors
        if (throwableFields != countFieldsSafe(exception::class.java, 0)) {
            cacheLock.write {
                constructorCache[exception::class.java] = IgnoreFirstFactory
            }
            return null
        }

        // Constructors are tried with the most parameters first: for (), (String) and (String,
        // Throwable), the two-argument one is tried first and wins.
        val createException: (Throwable) -> Throwable? = exception::class.java.constructors
            .sortedWith { first, second -> second.parameterTypes.size.compareTo(first.parameterTypes.size) }
            .find { constructor -> createExceptionFactory(constructor) !== null }
            .let { constructor ->
                if (constructor !== null) {
                    createExceptionFactory(constructor)!!
                } else {
                    IgnoreSecondFactory
                }
            }

        cacheLock.write {
            constructorCache[exception::class.java] = createException
        }
        return createException.invoke(exception) as E?
    }

    private fun createExceptionFactory(constructor: Constructor<*>): ((Throwable) -> Throwable?)? {
        val factory = when (constructor.parameterTypes.size) {
            // Each factory catches its own failures and returns null, including the case where
            // initCause throws because the new instance already has a cause.
            0 -> { cause: Throwable -> runCatching { (constructor.newInstance() as Throwable).also { it.initCause(cause) } }.getOrNull() }
            1 -> when (constructor.parameterTypes[0]) {
                Throwable::class.java -> { cause: Throwable -> runCatching { constructor.newInstance(cause) as Throwable }.getOrNull() }
                String::class.java -> { cause: Throwable -> runCatching { (constructor.newInstance(cause.message) as Throwable).also { it.initCause(cause) } }.getOrNull() }
                else -> null
            }
            2 -> if (constructor.parameterTypes[0] == String::class.java && constructor.parameterTypes[1] == Throwable::class.java) {
                { cause: Throwable -> runCatching { constructor.newInstance(cause.message, cause) as Throwable }.getOrNull() }
            } else {
                null
            }
            else -> null
        }
        return factory
    }

}
