package app.util

/**
 * Lazy values computed once, on the first getValue, guarded as the thread safety mode says.
 */
object LazyJvm {
    @JvmStatic
    fun <T> lazyWithMode(mode: ThreadSafetyMode, initializer: () -> T): Lazy<T> {
        val value = kotlin.lazy(LazyThreadSafetyMode.valueOf(mode.name), initializer)
        return Lazy { value.value }
    }

    @JvmStatic
    fun <T> lazyDefault(initializer: () -> T): Lazy<T> = lazyWithMode(ThreadSafetyMode.SYNCHRONIZED, initializer)
}
