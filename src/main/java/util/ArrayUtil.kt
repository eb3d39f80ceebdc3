/*
 * Tells whether any element of the array equals the value; null elements are allowed.
 */
package util

object ArrayUtil {
    @JvmStatic
    fun <T> contains(array: Array<T>, value: T): Boolean = array.contains(value)
}
