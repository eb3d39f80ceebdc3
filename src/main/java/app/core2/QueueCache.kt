/*
 * Enforces the cap in put by evicting the oldest entries until there is room for one more.
 */
package app.core2

import app.cache.InsertionOrderedMap

/**
 * Limits the number of entries. The oldest entry is removed.
 */
class QueueCache(
    n: Int,
) : InsertionOrderedMap<Any, Any?>() {
    /**
     * Stays 1 when n is zero or negative, so each put then leaves only the new entry.
     */
    private var capacity: Int = 1

    init {
        if (n > 0) {
            setCapacity(n)
        }
    }

    private fun setCapacity(v: Int) {
        if (v < 1) {
            logError("Unexpected n value, n=${v}")
            return
        }
        capacity = v
    }

    override fun put(key: Any, x: Any?) {
        // Caps the loop at 100 evictions in case removeOldest fails to shrink size(); the put goes
        // ahead either way, even for a key already present.
        var i = 100
        while (size() >= capacity) {
            if (i-- <= 0) {
                logError("infinite loop in QueueCache")
                break
            }
            removeOldest()
        }
        super.put(key, x)
    }
}
