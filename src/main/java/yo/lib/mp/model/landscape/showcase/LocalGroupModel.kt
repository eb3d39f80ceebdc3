/*
 * Holds per-group local flags and converts them to and from a JSON object stored in a group row.
 */
package yo.lib.mp.model.landscape.showcase

import json.JsonValues
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

/**
 * Used to store local data like group "isNew" flag.
 */
class LocalGroupModel {
    @JvmField
    var isNew: Boolean = false
    var timestamp: Long = 0L

    // Notification was shown for a group
    @JvmField
    var isNotified: Boolean = true

    fun toJson(): JsonElement {
        return JsonObject(
            mapOf(
                "isNew" to JsonValues.ofBoolean(isNew),
                "isNotified" to JsonValues.ofBoolean(isNotified),
                "timestamp" to JsonValues.ofLong(timestamp)
            )
        )
    }

    companion object {
        fun fromJson(json: JsonElement): LocalGroupModel {
            val isNew = JsonHelper.getBooleanOr(json, "isNew", false)
            // Missing keys fall back to the same values as the field defaults. For example, an
            // empty object {} yields isNew false, isNotified true and timestamp 0, the same as a
            // fresh instance.
            val isNotified = JsonHelper.getBooleanOr(json, "isNotified", true)
            val timestamp = JsonHelper.getLongOr(json, "timestamp", 0L)
            return LocalGroupModel().also {
                it.isNew = isNew
                it.isNotified = isNotified
                it.timestamp = timestamp
            }
        }
    }
}
