package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonHelper

/**
 * What the landscape server tells about a landscape: whether it is premium and how many likes it
 * has.
 */
class ServerLandscapeInfo {
    var isPremium = false
    var likesCount = 0L

    fun toJsonString(): String {
        return JsonHelper.encodeJson(
            JsonObject(mapOf("isPremium" to JsonPrimitive(isPremium), "likesCount" to JsonPrimitive(likesCount)))
        )
    }

    override fun toString(): String = toJsonString()

    companion object {
        /**
         * Reads the server's landscape_info reply; missing fields keep their defaults.
         */
        fun fromServerJson(json: JsonElement): ServerLandscapeInfo {
            val info = ServerLandscapeInfo()
            info.isPremium = JsonHelper.getBooleanOr(json, "isPremium", false)
            info.likesCount = JsonHelper.getLongOr(json, "likesCount", 0L)
            return info
        }

        /**
         * Null for null, empty or unparsable text.
         */
        fun fromJsonStringOrNull(s: String?): ServerLandscapeInfo? {
            val json = JsonHelper.parseObjectSafe(s) ?: return null
            return fromServerJson(json)
        }
    }
}
