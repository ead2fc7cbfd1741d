package unnamed

import java.util.Arrays
import java.util.Collections

fun <T> singletonList(element: T): List<T> = Collections.singletonList(element)

// Copies unless the array already is a varargs Object[]
fun <T> Array<out T>.copyToArrayOfAny(isVarargs: Boolean): Array<out Any?> =
    if (isVarargs && this.javaClass == Array<Any?>::class.java)
        /**
         * Returns the same array, so later writes reach the caller's array.
         */
        this
    else
        Arrays.copyOf(this, this.size, Array<Any?>::class.java)
