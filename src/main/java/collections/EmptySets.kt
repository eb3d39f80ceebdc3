package collections

/** An empty read-only set (the Kotlin library's), under the names the shader callers use. */
fun <T> emptySetOf(): Set<T> = kotlin.collections.emptySet()

fun <T> emptySet(): Set<T> = kotlin.collections.emptySet()
