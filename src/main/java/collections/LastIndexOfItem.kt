package collections

/** Index of the last element equal to item, -1 when there is none. */
fun <T> List<T>.lastIndexOfItem(item: T): Int = lastIndexOf(item)

@JvmName("lastIndexOfItemIn")
fun <T> lastIndexOfItem(list: List<T>, item: T): Int = list.lastIndexOf(item)
