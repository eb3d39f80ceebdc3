/*
 * Turns a Bundle into a map, skipping null values, and reads a string key that must exist or
 * throws.
 */
@file:JvmName("MapBundleKt")
@file:JvmMultifileClass

package app.util4

import android.os.Bundle

fun Bundle.toMap(): Map<String, Any> {
    return keySet().mapNotNull { key -> get(key)?.let { value -> key to value } }.toMap()
}
fun Bundle.getRequiredString(key: String): String {
    return checkNotNull(getString(key))
}
