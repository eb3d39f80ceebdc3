package app.util

/**
 * Two values; weighted pickers read first as the weight and second as the item.
 */
open class Tuple<out A, out B>(@JvmField val first: A, @JvmField val second: B) {
    override fun toString(): String = "($first, $second)"
}
