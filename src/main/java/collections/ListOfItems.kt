package collections

/**
 * A read-only list of the given items, in order.
 */
fun <T> listOfItems(vararg items: T): List<T> = items.toList()
