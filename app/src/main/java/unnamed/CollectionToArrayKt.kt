/*
 * Copies a Collection into an Object array even when its reported size differs from what its
 * iterator yields. Each function writes elements from the iterator, grows the array by about half
 * when more elements arrive than reported, and trims it when fewer arrive. The second function
 * fills a caller-supplied array when it is large enough, following the Collection.toArray(T[])
 * contract.
 */
@file:JvmName("CollectionToArrayKt")

package unnamed

import java.util.Arrays

/**
 * One shared zero-length array, returned by every call to the first function that finds no
 * elements.
 */
private val EMPTY = arrayOfNulls<Any>(0)

private const val MAX_ARRAY_SIZE = Int.MAX_VALUE - 2

/**
 * Example: size reports 4 but the iterator yields 6. After 4 writes index is 4, so the array grows
 * to (4*3+1)>>>1 = 6 and the result has length 6. If the iterator yields only 3, the copy is
 * trimmed to length 3.
 */
fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(size)
            var index = 0
            while (true) {
                result[index++] = iterator.next()
                if (index >= result.size) {
                    if (!iterator.hasNext()) return result

                    // The collection yielded more elements than it reported: grow by about half
                    var newSize = (index * 3 + 1).ushr(1)
                    // ushr reads the product as unsigned, so a wrapped multiplication still halves
                    // to a non-negative value. When that value is not above index, growth falls
                    // back to MAX_ARRAY_SIZE, or throws OutOfMemoryError once index has already
                    // reached that limit.
                    if (newSize <= index) {
                        if (index >= MAX_ARRAY_SIZE) {
                            throw OutOfMemoryError()
                        }
                        newSize = MAX_ARRAY_SIZE
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    // Fewer elements than reported: trim to the actual count
                    return Arrays.copyOf(result, index)
                }
            }
        }
    }
    // Reached when size is 0, or when the iterator is empty despite a non-zero size.
    return EMPTY
}

/**
 * Example: with a 5-slot array and 3 elements, slots 0 to 2 are filled, slot 3 is set to null,
 * slot 4 is left unchanged, and the same array is returned.
 */
fun toArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        if (array.isNotEmpty()) array[0] = null
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            // A fresh array takes the caller's component type through reflection, so the runtime
            // element type is preserved.
            @Suppress("UNCHECKED_CAST")
            var result: Array<Any?> =
                if (size <= array.size) array
                else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            var index = 0
            while (true) {
                result[index++] = iterator.next()
                if (index >= result.size) {
                    if (!iterator.hasNext()) return result

                    // The collection yielded more elements than it reported: grow by about half
                    var newSize = (index * 3 + 1).ushr(1)
                    if (newSize <= index) {
                        if (index >= MAX_ARRAY_SIZE) {
                            throw OutOfMemoryError()
                        }
                        newSize = MAX_ARRAY_SIZE
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    // index is below array.size here. An exactly filled caller array is returned
                    // earlier, with no null written.
                    if (result === array) {
                        // Mark the end of the elements in the caller's array
                        array[index] = null
                        return array
                    }
                    // A reflectively allocated array is trimmed to the actual count instead of
                    // being marked with null.
                    return Arrays.copyOf(result, index)
                }
            }
        }
        if (array.isNotEmpty()) array[0] = null
    }
    return array
}
