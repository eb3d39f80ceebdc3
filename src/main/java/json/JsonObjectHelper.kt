/*
 * A Java-callable cast of a JSON element to an object, which throws otherwise.
 */
package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object JsonObjectHelper {
    @JvmStatic
    fun toObject(e: JsonElement): JsonObject = e.jsonObject
}
