/*
 * Parses a server showcase answer, turning each entry of the groups array into a ServerGroupModel
 * alongside the version timestamp and the total group count.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

/**
 * Answer from server about all groups and landscapes in one showcase
 */
class ServerShowcaseModel {
    /**
     * Only fromJson or a caller's assignment sets this, and groupMap throws before that happens.
     */
    lateinit var groups: List<ServerGroupModel>
    var totalGroupCount = 0
    var versionTimestamp: String? = null

    /**
     * Builds a fresh map keyed by group id. On duplicate ids the later group wins, so groups
     * lacking an id, which all get -1, collapse into one entry.
     */
    fun groupMap(): Map<Long, ServerGroupModel> {
        val map = HashMap<Long, ServerGroupModel>()
        for (groupModel in groups) {
            map[groupModel.id] = groupModel
        }
        return map
    }

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseModel {
            val versionTimestamp = JsonHelper.getStringOrNull(json, "versionTimestamp")
            val totalGroupCount = JsonHelper.getIntOr(json, "totalGroupCount", 0)
            val groups = ArrayList<ServerGroupModel>()
            val groupsJson = JsonHelper.getArray(json, "groups")
            groupsJson?.let {
                for (groupJson in it) {
                    val group = ServerGroupModel.fromJson(groupJson)
                    groups.add(group)
                }
            }
            return ServerShowcaseModel().also {
                it.versionTimestamp = versionTimestamp
                it.totalGroupCount = totalGroupCount
                it.groups = groups
            }
        }
    }
}
