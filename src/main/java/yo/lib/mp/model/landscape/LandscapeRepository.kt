/*
 * Loads saved landscape state from the options database into LandscapeInfoCollection and writes
 * later changes back. LoadTask runs first: it loads native landscape infos, applies every stored
 * row to a matching or new LandscapeInfo, reads the "landscape" options JSON, and on finish marks
 * the collection's init as complete. After start() subscribes to collection changes, the listener
 * picks out ids that have a modified delta. It copies those infos on the calling thread, then
 * inserts them in one transaction on a background task. WriteOptionsJsonTask stores text under the
 * same "landscape" key that readOptionsJson reads.
 */
package yo.lib.mp.model.landscape

import app.core2.CrashReporter
import app.core2.getTaskScheduler
import app.core2.nowMillis
import app.core2.writeLog
import database.LandscapeRecord
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LandscapeRepository {
    /**
     * Lateinit, so reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var loadNativeLandscapeInfos: ()->Unit

    /**
     * Lazy, so a single LoadTask is created on first access and the same one is returned after
     * that.
     */
    val loadTask by lazy { LoadTask(this) }

    /**
     * Set by readOptionsJson; it is null when there is no "landscape" row or its value does not
     * parse as a JSON object.
     */
    var optionsJson: JsonObject? = null

    /**
     * Copies one database row onto an existing info; each Long flag becomes true for any nonzero
     * value. An orientation is set only when its JSON parses, so a bad column leaves the earlier
     * orientation in place.
     */
    private fun readInfo(info: LandscapeInfo, record: LandscapeRecord) {
        info.isNew = record.newFlag != 0L
        info.isNotified = record.notifiedFlag != 0L
        info.likeStatus = LandscapeInfo.LikeStatus.fromInt(record.likeStatus.toInt())
        info.isRedownloadPending = record.redownloadPendingFlag != 0L
        info.trialDaysCounter = record.trialDaysCounter.toInt()
        info.openCounter = record.openCounter.toInt()
        info.timestamp = record.timestamp ?: 0L
        info.trialTimestamp = record.trialTimestamp
        info.isRewardedTrial = record.rewardedTrialFlag != 0L
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(record.orientation1Json)?.let { info.setOrientationInfo(1, it) }
        LandscapeInfo.OrientationInfo.fromJsonStringOrNull(record.orientation2Json)?.let { info.setOrientationInfo(2, it) }
        info.filesExpirationGmt = record.filesExpirationGmt
        info.serverInfo = ServerLandscapeInfo.fromJsonStringOrNull(record.serverInfoJson)
        (JsonHelper.parseArray(record.viewsJson))?.let {
            for (e in it) {
                var view = info.findViewById(JsonHelper.getStringOrNull(e, "id"))
                if (view == null) {
                    view = LandscapeViewInfo(info)
                    info.views.add(view)
                }
                // Each array element must be a JSON object, or the cast throws.
                view.readJson(e as JsonObject)
            }
        }
        info.customJson = JsonHelper.parseObjectOrNull(record.customJson)
    }

    /**
     * Reads inside a transaction; a missing row or null value leaves optionsJson null.
     */
    fun readOptionsJson() {
        val db = MpOptionsDatabaseAccess.db
        db.transaction {
            // empty transaction completion callbacks
            afterRollback {}
            afterCommit {}
            val row = db.jsonMapQueries.get("landscape").executeAsOneOrNull()
            optionsJson = JsonHelper.parseObjectOrNull(row?.value)
        }
    }

    /**
     * Only the database row is deleted; the in-memory collection is left unchanged.
     */
    fun removeLandscape(landscapeId: String) {
        MpOptionsDatabaseAccess.db.landscapeQueries.delete(landscapeId)
        writeLog(LOG_TAG, "removeLandscape: $landscapeId removed")
    }

    /**
     * Copies are taken before the task starts, so the background write sees a snapshot.
     * checkNotNull throws IllegalStateException for an id that is no longer in the collection.
     */
    private fun handleCollectionChange(changedIds: Set<String>) {
        writeLog(LOG_TAG, "handleLandscapeChange: count=${changedIds.size}")
        val descriptors = ArrayList<LandscapeInfo>()
        for (id in changedIds) {
            descriptors.add(checkNotNull(LandscapeInfoCollection[id]).copy())
        }

        object: CoroutineTask(getTaskScheduler()) {
            override fun doRun() {
                val queries = MpOptionsDatabaseAccess.db.landscapeQueries
                // The whole batch is inserted in one transaction.
                queries.transaction {
                    for (d in descriptors) {
                        val viewJsonList = ArrayList<JsonObject>()
                        for (p in d.views) {
                            val viewJson = LinkedHashMap<String, JsonElement>()
                            p.writeJson(viewJson)
                            viewJsonList.add(JsonObject(viewJson))
                        }
                        // Written as a pretty-printed JSON array, which readInfo parses back with
                        // JsonHelper.parseArray.
                        val viewsJson = JsonHelper.encodePretty(JsonArray(viewJsonList))
                        // Arguments are positional in the insert's column order. Booleans are
                        // stored as 1 or 0, which matches readInfo's nonzero test.
                        queries.insert(
                            d.id, if (d.isNew) 1 else 0, if (d.isNotified) 1 else 0, d.likeStatus.status.toLong(),
                            if (d.isRedownloadPending) 1 else 0,
                            d.timestamp,
                            d.getOrientationInfo(1).toJsonString(),
                            d.getOrientationInfo(2).toJsonString(),
                            d.filesExpirationGmt,
                            d.trialDaysCounter.toLong(),
                            0,
                            d.trialTimestamp,
                            d.serverInfo?.toJsonString(),
                            viewsJson,
                            JsonHelper.encodeNullable(d.customJson),
                            if (d.isRewardedTrial) 1 else 0,
                            d.openCounter.toLong()
                        )
                    }
                }
            }
        }.start()
    }

    /**
     * Nothing is written back until this subscription is made.
     */
    fun start() {
        LandscapeInfoCollection.onChange.add(onLandscapeCollectionChange)
    }

    private val onLandscapeCollectionChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // The casts expect a DeltaEvent carrying a LandscapeInfoCollectionDelta; any other
            // event throws ClassCastException.
            val map = ((e as DeltaEvent).delta as LandscapeInfoCollectionDelta).map
            val changedIds = HashSet<String>()
            for (id in map.keys) {
                val deltas = map[id]
                // An id whose delta list is null is reported and skipped; it does not count as a
                // change.
                if (deltas == null) {
                    CrashReporter.logException(IllegalStateException("deltas missing"))
                    continue
                }

                // The loop stops at the first modified delta, so each id is added once; for
                // example [unmodified, modified] adds the id a single time.
                for (i in deltas.indices) {
                    val delta = deltas[i]
                    if ((delta as LandscapeInfoDelta).isModified) {
                        changedIds.add(id)
                        break
                    }
                }
            }

            // Skips starting a write task when no entry was modified.
            if (changedIds.isEmpty()) return

            handleCollectionChange(changedIds)
        }
    }

    /**
     * With null text the transaction writes nothing, and the stored row stays as it was.
     */
    class WriteOptionsJsonTask(private val jsonText: String?): CoroutineTask(getTaskScheduler()) {

        override fun doRun() {
            val db = MpOptionsDatabaseAccess.db
            db.transaction {
                // empty transaction completion callbacks
                afterRollback {}
                afterCommit {}
                if (jsonText != null) db.jsonMapQueries.insert("landscape", jsonText)
            }
        }

    }

    class LoadTask(val repository: LandscapeRepository): CoroutineTask(getTaskScheduler()) {

        override fun doRun() {
            // Native infos are loaded before the database rows are read.
            NativeLandscapeInfos.load()

            val startTime = nowMillis()
            val queries = MpOptionsDatabaseAccess.db.landscapeQueries
            // A failed query is reported and treated as no rows, so the task still finishes
            // without throwing.
            val rows = try {
                queries.getAll().executeAsList()
            } catch (e: Exception) {
                CrashReporter.logException(e)
                listOf()
            }
            for (record in rows) {
                val id = record.id
                // Rows whose ids are not in the collection get a new LandscapeInfo, which is put
                // in before the row is applied.
                var info = LandscapeInfoCollection[id]
                if (info == null) {
                    info = LandscapeInfo(id)
                    LandscapeInfoCollection.put(info)
                }
                repository.readInfo(info, record)
            }
            repository.readOptionsJson()

            writeLog(LOG_TAG, "readFromDatabase: ${rows.size} records in ${nowMillis() - startTime} ms")
        }

        override fun doFinish(e: TaskEvent) {
            // require throws IllegalArgumentException unless the task succeeded, so initComplete
            // is reached only after a successful run.
            require(isSuccess)
            LandscapeInfoCollection.initComplete()
        }
    }

    companion object {
        private const val LOG_TAG = "LandscapeRepository"
    }
}
