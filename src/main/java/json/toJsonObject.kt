package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The element as a JSON object; throws when it is not one.
 */
fun JsonElement.toJsonObject(): JsonObject = jsonObject

@JvmName("toJsonObjectOf")
fun toJsonObject(e: JsonElement): JsonObject = e.jsonObject
