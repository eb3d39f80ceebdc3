/*
 * Turns the versionTimestamp key of a JSON element into a model and leaves it null when the key is
 * absent.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

/**
 * Answer from server about showcase group version only
 */
class ServerShowcaseVersionModel {
    var versionTimestamp: String? = null

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseVersionModel {
            val versionTimestamp = JsonHelper.getStringOrNull(json, "versionTimestamp")
            return ServerShowcaseVersionModel().also {
                it.versionTimestamp = versionTimestamp
            }
        }
    }
}
