/*
 * Stores an RsError as "id" and "message" JSON entries and reads them back; parseError expects the
 * id that writeError wrote.
 */
package app.core2

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonHelper

object RsErrorJson {
    /**
     * Writes RsError into map.
     */
    fun writeError(error: RsError, map: MutableMap<String, JsonElement>) {
        JsonHelper.putString(map, "id", error.id)
        JsonHelper.putString(map, "message", error.errorMessage)
    }

    /**
     * Parses RsError saved by writeError.
     */
    fun parseError(json: JsonObject?): RsError {
        // If no id string comes back, the cast to String throws.
        val id: String = JsonHelper.getStringOrNull(json, "id") as String
        // The message may be absent and then stays null.
        val errorMessage: String? = JsonHelper.getStringOrNull(json, "message")
        return RsError(id, errorMessage)
    }
}
