package collections

/**
 * List helpers for Java callers.
 */
object ListUtils {
    @JvmStatic
    fun <T> mutableListOfItems(items: Array<T>): MutableList<T> = items.toMutableList()
}
