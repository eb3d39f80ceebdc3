/*
 * Safe casts of a JSON element that give null instead of throwing when the kind differs.
 */
package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject

fun JsonElement.jsonPrimitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive
