package animation

/**
 * Named property of objects of type T, read and written through get and set.
 */
abstract class PropertyAccessor<T, V>(val name: String?) {
    abstract fun get(ob: T): V

    abstract fun set(ob: T, value: V)
}
