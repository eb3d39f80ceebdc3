/*
 * Parses one group entry of a server showcase answer into an id, a premium flag, a name and its
 * landscape models.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class ServerGroupModel {
    var id = 0L
    var isPremium = false
    @JvmField
    var name = ""
    @JvmField
    var landscapes = emptyList<ShowcaseLandscapeModel>()

    companion object {
        fun fromJson(json: JsonElement): ServerGroupModel {
            // A missing id becomes -1, unlike the field default of 0. For example, {"name":"A"}
            // gives id -1, isPremium false and no landscapes.
            val id = JsonHelper.getLongOr(json, "id", -1)
            val isPremium = JsonHelper.getBooleanOr(json, "isPremium", false)
            val name = JsonHelper.getStringOr(json, "name", "") ?: ""
            val landscapesJson = JsonHelper.getArray(json, "landscapes")
            val landscapes = landscapesJson?.map { ShowcaseLandscapeModel.fromJson(it) } ?: ArrayList()
            return ServerGroupModel().also {
                it.id = id
                it.isPremium = isPremium
                it.name = name
                it.landscapes = landscapes
            }
        }
    }
}
