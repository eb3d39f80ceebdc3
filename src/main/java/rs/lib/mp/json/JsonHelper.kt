/*
 * Gives Java and Kotlin callers static helpers for building, reading, printing and parsing
 * kotlinx.serialization JSON trees. Writers work on a plain MutableMap<String, JsonElement> that
 * becomes an object once wrapped in JsonObject; toMutableMap and addChildObject build or nest such
 * maps. Several writers remove the key for null, NaN or default input, and the matching readers
 * fall back to NaN or a caller default when the key is absent, so a missing key round-trips to the
 * same value. Readers take a nullable root and go through the extension accessors jsonObject,
 * jsonArray and jsonPrimitive, which throw when an element has a different JSON type.
 */
package rs.lib.mp.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object JsonHelper {

    // ======================================================================
    // Write / mutate JSON objects
    // ======================================================================

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, v: Int) {
        map[key] = JsonPrimitive(v)
    }

    @JvmStatic
    fun putIntIfChanged(map: MutableMap<String, JsonElement>, key: String, v: Int, defVal: Int) {
        // Like putBooleanIfChanged, writing the default removes any existing value from the map
        // rather than leaving it.
        if (v == defVal) map.remove(key) else map[key] = JsonPrimitive(v)
    }

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, v: Long) {
        map[key] = JsonPrimitive(v)
    }

    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, v: String?) {
        if (v == null) {
            map.remove(key)
        } else {
            map[key] = JsonPrimitive(v)
        }
    }

    @JvmStatic
    fun putArray(map: MutableMap<String, JsonElement>, key: String, array: JsonArray?) {
        if (array != null) {
            map[key] = array
        } else {
            map.remove(key)
        }
    }

    @JvmStatic
    fun putBooleanIfChanged(map: MutableMap<String, JsonElement>, key: String, b: Boolean, defVal: Boolean) {
        if (b == defVal) map.remove(key) else map[key] = JsonPrimitive(b)
    }

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, b: Boolean) {
        map[key] = JsonPrimitive(b)
    }

    @JvmStatic
    fun putDouble(map: MutableMap<String, JsonElement>, key: String, d: Double) {
        if (d.isNaN()) {
            map.remove(key)
        } else {
            // The double is stored as its Kotlin text inside a string primitive, for example 1.5
            // becomes the quoted "1.5"; getDouble still reads it, because doubleOrNull parses the
            // primitive's content whether or not it was quoted.
            map[key] = JsonPrimitive(d.toString())
        }
    }

    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, d: Float) {
        if (d.isNaN()) {
            map.remove(key)
        } else {
            map[key] = JsonPrimitive(d.toString())
        }
    }

    // ======================================================================
    // Serialize to string
    // ======================================================================

    @JvmStatic
    fun encodePretty(element: JsonElement?): String {
        // A null element prints as the four-character literal null instead of failing.
        return if (element == null) {
            "null"
        } else {
            Json {
                prettyPrint = true
                isLenient = true
            }.encodeToString(JsonElement.serializer(), element)
        }
    }

    @JvmStatic
    fun encodeJson(e: JsonElement): String {
        // The element must be a JSON object: e.jsonObject throws for arrays and primitives, so
        // only objects can be passed here.
        return Json {
            encodeDefaults = true
        }.encodeToString(JsonElement.serializer(), e.jsonObject)
    }

    @JvmStatic
    fun encodeNullable(element: JsonElement?): String? {
        return if (element == null) null else encodeJson(element)
    }

    // ======================================================================
    // Read from JSON objects
    // ======================================================================

    @JvmStatic
    fun getArray(j: JsonElement?, name: String): JsonArray? {
        return j?.jsonObject?.get(name)?.jsonArray
    }

    @JvmStatic
    fun getStringOrNull(j: JsonElement?, name: String): String? {
        return j?.jsonObject?.get(name)?.jsonPrimitive?.contentOrNull
    }

    @JvmStatic
    fun getStringOr(j: JsonElement?, name: String, default: String): String {
        // A JSON null root returns the default here; without this check it would reach
        // .jsonObject, which throws because JsonNull is a primitive and not an object.
        if (j is JsonNull) return default
        return j?.jsonObject?.get(name)?.jsonPrimitive?.contentOrNull ?: default
    }

    @JvmStatic
    fun getDouble(j: JsonElement?, name: String): Double {
        // Missing key, null root, JSON null value or non-numeric content all give NaN, the same
        // value putDouble treats as "remove the key".
        return j?.jsonObject?.get(name)?.jsonPrimitive?.doubleOrNull ?: Double.NaN
    }

    @JvmStatic
    fun getFloat(j: JsonElement?, name: String): Float {
        return j?.jsonObject?.get(name)?.jsonPrimitive?.floatOrNull ?: Float.NaN
    }

    @JvmStatic
    fun getFloatOr(j: JsonElement?, name: String, defVal: Float): Float {
        return j?.jsonObject?.get(name)?.jsonPrimitive?.floatOrNull ?: defVal
    }

    @JvmStatic
    fun getIntOr(j: JsonElement?, name: String, defVal: Int): Int {
        if (j is JsonNull) return defVal
        // A value that is not a whole number that fits in an Int, such as 1.5 or "abc", gives null
        // from intOrNull and so returns defVal.
        return j?.jsonObject?.get(name)?.jsonPrimitive?.intOrNull ?: defVal
    }

    @JvmStatic
    fun getLongOr(j: JsonElement?, name: String, defVal: Long): Long {
        if (j is JsonNull) return defVal
        return j?.jsonObject?.get(name)?.jsonPrimitive?.longOrNull ?: defVal
    }

    @JvmStatic
    fun getBooleanOr(j: JsonElement?, name: String, defVal: Boolean): Boolean {
        if (j is JsonNull) return defVal
        return j?.jsonObject?.get(name)?.jsonPrimitive?.booleanOrNull ?: defVal
    }

    @JvmStatic
    fun hasKey(j: JsonElement?, name: String): Boolean {
        // Only a missing key gives false; a key whose value is JSON null still counts as present,
        // because JsonNull is a non-null element.
        return if (j == null || j is JsonNull) false else j.jsonObject[name] != null
    }

    // ======================================================================
    // Navigate JSON
    // ======================================================================

    @JvmStatic
    fun getObject(j: JsonElement?, path: String): JsonObject? {
        return getByPath(j, path)?.jsonObject
    }

    /**
     * Paths split at the first slash and recurse on the rest: for "a/b/c", the object under "a" is
     * read, then "b/c" is resolved inside it. Whenever the path contains a slash, the last segment
     * is read through getObject and must therefore be an object, while a path with no slash
     * returns the raw element. A missing step yields null, because null propagates through
     * getObject.
     */
    fun getByPath(j: JsonElement?, path: String): JsonElement? {
        val token = '/'
        val i = path.indexOf(token)
        return if (i != -1) {
            val s1 = path.substring(0, i)
            val s2 = path.substring(i + 1)
            val r = getObject(j, s1)
            getObject(r, s2)
        } else {
            j?.jsonObject?.get(path)
        }
    }

    // ======================================================================
    // Mutable map helpers
    // ======================================================================

    fun toMutableMap(j: JsonObject?): MutableMap<String, JsonElement> {
        val r = mutableMapOf<String, JsonElement>()
        // A null source gives an empty map, so callers can always add keys to the result.
        if (j == null) return r
        for (k in j.entries) {
            r[k.key] = k.value
        }
        return r
    }

    /**
     * Wraps a fresh map in JsonObject, stores it under name, replacing any earlier entry, and
     * returns that same map instance r that was passed to the JsonObject constructor.
     */
    fun addChildObject(parentMap: MutableMap<String, JsonElement>, name: String): MutableMap<String, JsonElement> {
        val r = mutableMapOf<String, JsonElement>()
        putObject(parentMap, name, JsonObject(r))
        return r
    }

    @JvmStatic
    fun putObject(map: MutableMap<String, JsonElement>, key: String, v: JsonObject?) {
        if (v != null) {
            map[key] = v
        } else {
            map.remove(key)
        }
    }

    // ======================================================================
    // Parse JSON from string
    // ======================================================================

    @JvmStatic
    fun parseElement(text: String): JsonElement {
        // Lenient, since the built-in landscape manifests leave their keys unquoted;
        // coerceInputValues affects only decoding into classes.
        return Json { coerceInputValues = true; isLenient = true }.parseToJsonElement(text)
    }

    @JvmStatic
    fun parseArray(s: String?): JsonArray? {
        // Only parse failures become null; well-formed text that is not an array still reaches
        // .jsonArray, which throws.
        return parseElementSafe(s)?.jsonArray
    }

    @JvmStatic
    fun parseObject(text: String): JsonObject {
        return parseElement(text).jsonObject
    }

    @JvmStatic
    fun parseObjectOrNull(s: String?): JsonObject? {
        // Null input gives null, but malformed text throws, unlike parseObjectSafe.
        return if (s == null) null else parseObject(s)
    }

    @JvmStatic
    fun parseObjectSafe(s: String?): JsonObject? {
        return parseElementSafe(s)?.jsonObject
    }

    @JvmStatic
    fun parseElementSafe(s: String?): JsonElement? {
        // Null input is passed through as null without parsing.
        if (s == null) return null
        return try {
            parseElement(s)
        } catch (_: SerializationException) {
            null
        } catch (_: IllegalStateException) {
            null
        }
    }

    /**
     * Null and {} give false; a root that is not an object throws at .jsonObject.
     */
    fun isNotEmptyObject(j: JsonElement?): Boolean {
        if (j == null) return false

        return !j.jsonObject.isEmpty()
    }
}
