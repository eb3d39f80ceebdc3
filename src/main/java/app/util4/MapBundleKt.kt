/*
 * Copies a string-keyed map into a Bundle, either a new one or one passed in, supporting String,
 * Boolean, Double, Int and Parcelable values.
 */
@file:JvmName("MapBundleKt")
@file:JvmMultifileClass

package app.util4

import android.os.Bundle
import android.os.Parcelable

fun toBundle(map: Map<String, Any>): Bundle {
    return Bundle().also { bundle ->
        for (key in map.keys) {
            // Any other value type, such as a Long or Float, throws Error, and the keys put before
            // it stay in the bundle.
            when (val value = map[key]) {
                is String -> bundle.putString(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Double -> bundle.putDouble(key, value)
                is Int -> bundle.putInt(key, value)
                is Parcelable -> bundle.putParcelable(key, value)
                else -> throw Error("$value type NOT supported")
            }
        }
    }
}
fun fillBundle(map: Map<String, Any>, bundle: Bundle): Bundle {
    // Writes into the given bundle and returns that same instance; keys already present are
    // overwritten.
    return bundle.apply {
        for (key in map.keys) {
            when (val value = map[key]) {
                is String -> bundle.putString(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Double -> bundle.putDouble(key, value)
                is Int -> bundle.putInt(key, value)
                is Parcelable -> bundle.putParcelable(key, value)
                else -> throw Error("$value type NOT supported")
            }
        }
    }
}
