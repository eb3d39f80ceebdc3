/*
 * A static cast of a JSON element to an object, which throws for other kinds.
 */
package jsonutils

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object JsonElements {
    @JvmStatic
    fun toJsonObject(e: JsonElement): JsonObject = e.jsonObject
}
