/*
 * Keeps the local state of the landscape showcase: the server JSON and its parsed model, groups
 * that pair each server group with a local model, and a map from landscape short id to landscape.
 * read rebuilds this state from stored entities. updateWithServerJson merges a fresh server
 * response into it. Both end by rebuilding the id map. During an update, landscapes added to
 * groups that already existed are marked new on the worker thread.
 */
package yo.lib.mp.model.landscape.showcase

import app.core2.Config
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.nowMillis
import app.core2.writeLog
import entity.GroupEntity
import entity.ShowcaseEntity
import rs.lib.mp.json.JsonHelper
import app.time.DateTimeUtil
import app.util2.MiscHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

class ShowcaseModel {
    var id: Long = 0
    var timestamp: Long = 0
    var versionCheckTimestamp: Long = 0
    var groupCount: Long = 0
    var groups: MutableList<GroupModel> = ArrayList()
    lateinit var serverJsonString: String
    lateinit var serverModel: ServerShowcaseModel
    /**
     * Rebuilt from groups only by updateLandscapeMap; until that runs it still reflects the
     * previous group set, which collectNewLandscapeIds relies on.
     */
    private val shortIdToLandscapeModel: MutableMap<Int, ShowcaseLandscapeModel> = HashMap()

    val isLoaded: Boolean
        get() {
            MiscHelper.flushCache()
            // True once read or updateWithServerJson has assigned serverModel; read leaves it
            // unassigned when the entity has no server JSON.
            return this::serverModel.isInitialized
        }

    val isVersionCheckTimedOut: Boolean
        get() {
            MiscHelper.flushCache()
            // The timeout is one hour (3,600,000 ms) when logging is enabled and 24 hours
            // (86,400,000 ms) otherwise.
            val timeoutMs = if (Config.logEnabled == true) 60 * 60 * 1000 else 24 * 60 * 60 * 1000
            return nowMillis() - this.versionCheckTimestamp > timeoutMs
        }

    fun read(entity: ShowcaseEntity, groupEntities: List<GroupEntity>) {
        MiscHelper.flushCache()
        id = entity.id
        timestamp = DateTimeUtil.parseDateLocal(entity.timestamp)
        groupCount = entity.groupCount
        versionCheckTimestamp = entity.versionCheckTimestamp
        // Without stored server JSON only the scalar fields are read, and groups and the id map
        // are left as they were.
        val text = entity.serverJson ?: return
        serverJsonString = text
        val json = try {
            JsonHelper.parseElement(serverJsonString)
        } catch (e: Exception) {
            // Attaches the raw text to crash reports before rethrowing, so a parse failure can be
            // inspected.
            CrashReporter.setString("text", serverJsonString)
            throw e
        }
        serverModel = ServerShowcaseModel.fromJson(json)
        groups = ArrayList()
        for (groupEntity in groupEntities) {
            val group = GroupModel()
            // Stored groups with no matching server group are dropped.
            val serverGroup = serverModel.groupMap()[groupEntity.groupId] ?: continue
            group.read(serverGroup, groupEntity)
            groups.add(group)
        }
        updateLandscapeMap()
    }

    fun updateWithServerJson(serverJsonString: String, serverModel: ServerShowcaseModel) {
        MiscHelper.flushCache()
        this.serverJsonString = serverJsonString
        this.serverModel = serverModel
        this.timestamp = DateTimeUtil.parseDateLocal(serverModel.versionTimestamp)
        this.groupCount = serverModel.totalGroupCount.toLong()
        val nowMs = nowMillis()
        val newLandscapeShortIds = ArrayList<Int>()
        val previousGroups = groups
        groups = ArrayList()
        for (serverGroup in serverModel.groups) {
            val group = GroupModel()
            group.groupId = serverGroup.id
            group.serverModel = serverGroup
            // Matching by groupId carries the local model over from the previous group list.
            val existing = previousGroups.find { group.groupId == it.groupId }
            if (existing != null) {
                group.localModel = existing.localModel
                // The id map still holds the previous groups at this point, so only landscapes
                // newly added to an existing group are collected, and landscapes of brand-new
                // groups are not.
                val newIds = collectNewLandscapeIds(serverGroup)
                newLandscapeShortIds.addAll(newIds)
            } else {
                // On the first fill there are no previous groups, so nothing is flagged. After
                // that, a group that was absent before is marked new and unnotified with the
                // current time.
                if (previousGroups.isNotEmpty()) {
                    group.localModel.timestamp = nowMs
                    group.localModel.isNew = true
                    group.localModel.isNotified = false
                }
            }
            this.groups.add(group)
        }
        updateLandscapeMap()
        writeLog("ShowcaseModel", "updateWithServerJson: groups=${groups.size}")
        if (newLandscapeShortIds.isNotEmpty()) {
            // Marking runs later on the worker thread, after this method has returned.
            getWorkerThread().post {
                writeLog("ShowcaseModel", "updateWithServerJson: new landscapes ${newLandscapeShortIds.size}")
                this.markNewLandscapes(newLandscapeShortIds)
            }
        }
    }

    /**
     * Ids of the group's landscapes that are not in the landscape map yet.
     */
    private fun collectNewLandscapeIds(group: ServerGroupModel): List<Int> {
        val list = ArrayList<Int>()
        val landscapes = group.landscapes
        for (landscapeModel in landscapes) {
            val id = landscapeModel.id
            if (this.shortIdToLandscapeModel.get(id) == null) {
                list.add(id)
            }
        }
        return list
    }

    /**
     * Resolves each short id to its landscape URL and creates and registers a LandscapeInfo when
     * none exists. It then flags the info new and unnotified, using one timestamp for the whole
     * batch.
     */
    private fun markNewLandscapes(idList: List<Int>) {
        val nowMs = nowMillis()
        for (id in idList) {
            val url = LandscapeServer.resolveFenneRenUrl(id.toString())
            var info = LandscapeInfoCollection.get(url)
            if (info == null) {
                info = LandscapeInfo(url)
                LandscapeInfoCollection.put(info)
            }
            info.isNew = true
            info.isNotified = false
            info.timestamp = nowMs
        }
    }

    private fun updateLandscapeMap() {
        this.shortIdToLandscapeModel.clear()
        for (group in groups) {
            // If a landscape id appears in several groups, the entry from the later group wins.
            for (landscapeModel in group.serverModel.landscapes) {
                this.shortIdToLandscapeModel.put(landscapeModel.id, landscapeModel)
            }
        }
    }
}
