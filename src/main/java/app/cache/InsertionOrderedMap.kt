package app.cache

/**
 * Map whose keys keep the order in which they were first put; putting an existing key replaces
 * its value in place.
 */
open class InsertionOrderedMap<K, V> {
    private val map = HashMap<K, V>()
    private val order = ArrayList<K>()

    val keys: List<K>
        get() = order

    fun size(): Int = order.size

    @Suppress("UNCHECKED_CAST")
    operator fun get(key: K): V = map[key] as V

    open fun put(key: K, x: V) {
        if (!map.containsKey(key)) order.add(key)
        map[key] = x
    }

    fun removeOldest() {
        if (order.isEmpty()) return
        map.remove(order.removeAt(0))
    }
}
