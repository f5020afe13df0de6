/*
 * Checks Collection.toArray: without an argument it copies into a new array, and with one it fills
 * the given array when it fits.
 */
package support

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionToArrayTest {
    @Test
    fun toNewArray() {
        assertArrayEquals(arrayOf<Any?>(1, 2, 3), listOf(1, 2, 3).toArray())
        assertEquals(0, emptyList<Int>().toArray().size)
    }

    @Test
    fun intoGivenArray() {
        val larger = arrayOf<Any?>("x", "x", "x", "x")
        assertSame(larger, listOf("a", "b").toArray(larger))
        // The slot after the last element becomes null, and later slots keep their values.
        assertArrayEquals(arrayOf<Any?>("a", "b", null, "x"), larger)

        @Suppress("UNCHECKED_CAST")
        val smaller = arrayOfNulls<String>(1) as Array<Any?>
        val result = listOf("a", "b").toArray(smaller)
        // Too small an array is not filled, and a new one of its component type is made.
        assertEquals(String::class.java, result.javaClass.componentType)
        assertArrayEquals(arrayOf<Any?>("a", "b"), result)
    }
}
