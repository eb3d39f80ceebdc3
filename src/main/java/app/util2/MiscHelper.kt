package app.util2

import app.cache.InsertionOrderedMap
import app.core2.getWorkerThread
import app.core2.isAvailable
import app.core2.nowMillis
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object MiscHelper {
    @JvmStatic
    fun checkNotWorkerThread() {
        // Throws only when the worker exists and this call runs on it.
        if (isAvailable() && getWorkerThread().isCurrentThread()) {
            throw RuntimeException("Not worker thread")
        }
    }

     @JvmStatic
     fun <K, T> copyMap(params: InsertionOrderedMap<K, T>): InsertionOrderedMap<K, T> {
        val result: InsertionOrderedMap<K, T> = InsertionOrderedMap<K, T>()
        // Copies in insertion order, so the result iterates like the source.
        for (i in 0 until params.size()) {
            val key = params.keys[i]
            result.put(key, params.get(key))
        }
        return result
    }


    private var lastIdValue = 0L

    @JvmStatic
    @Synchronized
    fun randomId(): String {
        // Hex of the current millisecond, bumped past the previous id so calls in the same millisecond differ.
        lastIdValue = maxOf(nowMillis(), lastIdValue + 1)
        return lastIdValue.toString(16)
    }

    // get distance in m between two lat/lon points.
    @JvmStatic
    fun haversineDistance(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
        val dLon = AngleUtils.toRadians(lon2 - lon1)
        val dLat = AngleUtils.toRadians(lat2 - lat1)
        // Cosines are taken of latitudes.
        val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(AngleUtils.toRadians(lat1)) * cos(AngleUtils.toRadians(lat2)) *
            sin(dLon / 2.0) * sin(dLon / 2.0)
        val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
        // 6371 km mean Earth radius; result converted to metres below.
        val d = 6371.0 * c
        return d * 1000.0 // returns distance in m.
    }

    @JvmStatic
    fun flushCache() {
        getWorkerThread().flush()
    }
}
