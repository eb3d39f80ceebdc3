/*
 * Pairs a group's server-side description with its locally stored flags, which are filled from a
 * database row.
 */
package yo.lib.mp.model.landscape.showcase

import entity.GroupEntity
import rs.lib.mp.json.JsonHelper
import app.util2.MiscHelper

class GroupModel {
    var groupId = 0L
    /**
     * Only read sets this, so accessing it before the first read throws.
     */
    lateinit var serverModel: ServerGroupModel
    var localModel = LocalGroupModel()

    fun read(serverModel: ServerGroupModel, entity: GroupEntity) {
        MiscHelper.flushCache()
        val json = JsonHelper.parseElement(entity.json)
        localModel = LocalGroupModel.fromJson(json)
        groupId = entity.groupId
        this.serverModel = serverModel
    }
}
