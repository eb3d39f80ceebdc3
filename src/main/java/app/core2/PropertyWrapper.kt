package app.core2

/**
 * Read and write access to one property of another object, for animations that drive it.
 */
abstract class PropertyWrapper<T> {
    abstract fun get(): T

    abstract fun set(value: T)

    var value: T
        get() = get()
        set(value) = set(value)
}
