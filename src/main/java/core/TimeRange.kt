package core

import random.RandomSource

/**
 * A span of milliseconds from [min] to [max], for random timeouts.
 */
class TimeRange(@JvmField val min: Long, @JvmField val max: Long) {
    /**
     * A random time in the span.
     */
    fun random(): Long = min + ((max - min) * RandomSource.instance.nextDouble()).toLong()
}
