/*
 * Copies a collection's elements into an array of Any? while allowing the collection's size to
 * change during iteration. The array is sized from size, grown by about half when more elements
 * arrive, and trimmed or null-terminated when fewer arrive.
 */
package support

/**
 * A shared zero-length array returned for every empty collection, so that case allocates nothing.
 */
private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

fun <T> Collection<T>.toArray(): Array<out Any?> {
    val size = this.size
    if (size == 0) return EMPTY_ARRAY
    val it = this.iterator()
    // size can be nonzero while the iterator is already empty if the collection changed between
    // the two calls.
    if (!it.hasNext()) return EMPTY_ARRAY
    var i = 0
    var result = arrayOfNulls<Any?>(size)
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // grow by half, capped just below Int.MAX_VALUE
            val newSize = (3 * i + 1).ushr(1)
            // ushr reads 3*i+1 as unsigned, so i = 1,000,000,000 gives 3,000,000,001 and then
            // 1,500,000,000 even though the Int multiply overflowed. Only past 2^32 does newSize
            // drop to i or below, and then the size is capped at Int.MAX_VALUE - 2, or
            // OutOfMemoryError is thrown if i has already reached that cap.
            val grown = when {
                newSize > i -> newSize
                i < Int.MAX_VALUE - 2 -> Int.MAX_VALUE - 2
                else -> throw OutOfMemoryError()
            }
            result = result.copyOf(grown)
        } else if (!it.hasNext()) {
            // If fewer elements arrived than size promised, the result is trimmed to the i
            // elements written.
            return result.copyOf(i)
        }
    }
}

/**
 * Fills the caller's array when it is big enough and otherwise allocates one of the same runtime
 * component type. When the caller's array is longer than the element count, a null marks the slot
 * after the last element.
 */
fun <T> Collection<T>.toArray(array: Array<Any?>): Array<Any?> {
    val size = this.size
    if (size == 0) {
        // For an empty collection, index 0 is set to null when the array has room.
        if (array.size > 0) array[0] = null
        return array
    }
    val it = this.iterator()
    if (!it.hasNext()) {
        if (array.size > 0) array[0] = null
        return array
    }
    var i = 0
    var result = when {
        size <= array.size -> array
        else -> java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // grow by half, capped just below Int.MAX_VALUE
            val newSize = (3 * i + 1).ushr(1)
            val grown = when {
                newSize > i -> newSize
                i < Int.MAX_VALUE - 2 -> Int.MAX_VALUE - 2
                else -> throw OutOfMemoryError()
            }
            result = result.copyOf(grown)
        } else if (!it.hasNext()) {
            // The caller's array keeps its length and gets a null after the last element; an array
            // allocated here is instead trimmed to i.
            return if (result === array) {
                array[i] = null
                array
            } else {
                result.copyOf(i)
            }
        }
    }
}
