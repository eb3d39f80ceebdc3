/*
 * Every function here only forwards to the JsonHelper method of the same name, with its receiver
 * (or j) as the first argument, so defaults, null input and parse failures are handled there
 * alone. Reads extend a nullable JsonElement, and writes extend MutableMap<String, JsonElement>.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

// Extension forms of the JsonHelper reads and writes, as the model classes call them.

fun JsonElement?.getBooleanOr(name: String, defVal: Boolean): Boolean = JsonHelper.getBooleanOr(this, name, defVal)

fun JsonElement?.getIntOr(name: String, defVal: Int): Int = JsonHelper.getIntOr(this, name, defVal)

fun JsonElement?.getArray(name: String): JsonArray? = JsonHelper.getArray(this, name)

/**
 * Unlike its neighbours, this is a plain top-level function, called as getStringOrNull(j, name).
 */
fun getStringOrNull(j: JsonElement?, name: String): String? = JsonHelper.getStringOrNull(j, name)

fun String?.parseElementSafe(): JsonElement? = JsonHelper.parseElementSafe(this)

fun MutableMap<String, JsonElement>.putInt(key: String, v: Int) = JsonHelper.putInt(this, key, v)

fun MutableMap<String, JsonElement>.putString(key: String, v: String?) = JsonHelper.putString(this, key, v)

fun MutableMap<String, JsonElement>.putArray(key: String, array: JsonArray?) = JsonHelper.putArray(this, key, array)

fun MutableMap<String, JsonElement>.putBooleanIfChanged(key: String, b: Boolean, defVal: Boolean) =
    JsonHelper.putBooleanIfChanged(this, key, b, defVal)

fun JsonElement?.getFloatOr(name: String, defVal: Float): Float = JsonHelper.getFloatOr(this, name, defVal)

fun MutableMap<String, JsonElement>.putBoolean(key: String, b: Boolean) = JsonHelper.putBoolean(this, key, b)

fun MutableMap<String, JsonElement>.putFloat(key: String, v: Float) = JsonHelper.putFloat(this, key, v)
