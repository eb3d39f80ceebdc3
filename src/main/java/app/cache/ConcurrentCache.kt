/*
 * Wraps a ConcurrentHashMap as a thread-safe cache. keys() returns the map's live key view, and
 * null keys or values are rejected by the map.
 */
package app.cache

import java.util.concurrent.ConcurrentHashMap

class ConcurrentCache<K : Any, V> {
    private val map = ConcurrentHashMap<K, V>()

    fun clear() {
        map.clear()
    }

    fun get(key: K): V? {
        return map[key]
    }

    fun keys(): Set<K> {
        return map.keys
    }

    fun remove(key: K) {
        map.remove(key)
    }

    fun put(key: K, o: V) {
        map.put(key, o)
    }

    val size: Int
        get() = map.size
}
