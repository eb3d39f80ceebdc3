/*
 * Static helpers, callable from Java, that cast kotlinx JSON elements to objects or primitives, or
 * wrap a string as a primitive.
 */
package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Casts and builders for JSON elements.
 */
object JsonCasts {
    /**
     * Throws when the element is not an object.
     */
    @JvmStatic
    fun toJsonObject(e: JsonElement): JsonObject = e.jsonObject

    /** Null when the element is not an object. */
    @JvmStatic
    fun asJsonObject(e: JsonElement): JsonObject? = e as? JsonObject

    /**
     * Throws when the element is not a primitive.
     */
    @JvmStatic
    fun toJsonPrimitive(e: JsonElement): JsonPrimitive = e.jsonPrimitive

    /**
     * Same as toJsonPrimitive.
     */
    @JvmStatic
    fun toPrimitive(e: JsonElement): JsonPrimitive = e.jsonPrimitive

    /**
     * A null string gives the JSON null literal.
     */
    @JvmStatic
    fun createPrimitive(value: String?): JsonPrimitive = JsonPrimitive(value)
}
