/*
 * Moves the landscape showcase between memory and the options database. A read task loads the
 * stored showcase and group rows into showcaseModel, write tasks replace or add rows from it, and
 * a LoadShowcaseTask is started and tracked separately. Each running task is held in a field so
 * that a second request is ignored while one is in progress. The field is cleared before the
 * matching finish signal is dispatched. Database work runs as coroutine tasks on the task
 * scheduler, while parsed data is applied to the model on the worker thread.
 */
package yo.lib.mp.model.landscape.showcase

import app.core2.CrashReporter
import app.core2.getTaskScheduler
import app.core2.getWorkerThread
import app.core2.logException
import app.core2.logInfo
import app.core2.writeLog
import entity.GroupEntity
import entity.ShowcaseEntity
import kotlinx.serialization.SerializationException
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.time.DateTimeUtil
import app.util2.MiscHelper
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.landscape.LoadShowcaseTask

/**
 * Loads/reads showcase business entities to/from database
 */
class LandscapeShowcaseRepository {
    /**
     * Non-null from requestLoadShowcaseTask until onLoadTaskFinished runs, and isShowcaseLoading
     * reports exactly this.
     */
    private var loadShowcaseTask: LoadShowcaseTask? = null
    private var readShowcaseTask: ReadTask? = null
    @JvmField
    val onReadShowcaseFinished = EventSignal<Task2>()
    @JvmField
    val onShowcaseLoadFinished = EventSignal<Task2>()
    var showcaseModel: ShowcaseModel = ShowcaseModel()
        private set
    /**
     * Clears the field before dispatching, so a listener of onShowcaseLoadFinished sees
     * isShowcaseLoading as false and may request a new load.
     */
    private val onLoadTaskFinished = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            logInfo(LOG_TAG + "::LoadShowcaseTask: finished")
            loadShowcaseTask = null
            onShowcaseLoadFinished.dispatch(event.task)
        }
    }

    fun deleteShowcaseRecords() {
        writeLog(LOG_TAG, "deleteShowcaseRecords")
        MiscHelper.checkNotWorkerThread()
        // Running both clears in one transaction empties the showcase and group tables together.
        MpOptionsDatabaseAccess.db.transaction {
            MpOptionsDatabaseAccess.db.landscapeGroupQueries.clear()
            MpOptionsDatabaseAccess.db.landscapeShowcaseQueries.clear()
        }
    }

    val isShowcaseLoading: Boolean
        get() {
            MiscHelper.flushCache()
            return loadShowcaseTask != null
        }

    fun readShowcaseDatabase() {
        MiscHelper.flushCache()
        // A read already in progress absorbs this call, and its finish still dispatches
        // onReadShowcaseFinished once.
        if (readShowcaseTask != null) {
            writeLog(LOG_TAG, "readShowcaseDatabase: already running ...")
            return
        }
        val t = ReadTask(this)
        readShowcaseTask = t
        t.onFinishSignal.addOnceFunction {
            writeLog(LOG_TAG + "::ReadTask", "finished")
            // Cleared before dispatch so that a listener can start another read.
            readShowcaseTask = null
            onReadShowcaseFinished.dispatch(t)
        }
        t.start()
    }

    fun requestLoadShowcaseTask() {
        requestLoadShowcaseTask(false)
    }

    fun writeAsync() {
        MiscHelper.flushCache()
        // A showcase with no groups is rejected with IllegalStateException before any task starts,
        // which leaves the stored rows unchanged.
        if (showcaseModel.groups.isEmpty()) {
            val error = IllegalStateException("Showcase with NO groups is going to be saved")
            throw error
        } else if (showcaseModel.groups.isEmpty()) {
            CrashReporter.report(IllegalStateException("Showcase with NO groups is going to be saved"))
        }
        // WriteTask snapshots showcaseModel when it is constructed here, so later changes to the
        // model do not reach this write.
        WriteTask().start()
    }

    fun writeGroupAsync(group: GroupModel) {
        MiscHelper.flushCache()
        // Unlike WriteTask, this reads the group JSON and showcaseModel.id when doRun executes
        // rather than at call time, and it does not clear existing rows first.
        object : CoroutineTask(getTaskScheduler()) {
            override fun doRun() {
                writeLog(LOG_TAG, "writeGroupAsync: doRun")
                val json = JsonHelper.encodePretty(group.localModel.toJson())
                MpOptionsDatabaseAccess.db.landscapeGroupQueries.insert(
                    group.groupId,
                    showcaseModel.id,
                    "",
                    json
                )
            }
        }.start()
    }

    fun requestLoadShowcaseTask(forceVersionCheck: Boolean) {
        MiscHelper.flushCache()
        writeLog(LOG_TAG, "requestShowcaseTask(): forceVersionCheck=$forceVersionCheck")
        // A second request while loading is ignored, but a held task that is no longer running is
        // treated as a broken state and throws.
        if (loadShowcaseTask != null) {
            if (!loadShowcaseTask!!.isRunning) {
                throw IllegalStateException("RequestShowcaseTask is not running unexpectedly")
            }
            return
        }
        val t = LoadShowcaseTask(this)
        t.forceVersionCheck = forceVersionCheck
        loadShowcaseTask = t
        t.onFinishCallback = onLoadTaskFinished
        t.start()
    }

    private class ReadTask(val host: LandscapeShowcaseRepository) :
        CoroutineTask(getTaskScheduler()) {
        override fun doRun() {
            writeLog(LOG_TAG + "::ReadTask", "doRun")
            var showcaseEntity: ShowcaseEntity? = null
            var groups: List<GroupEntity>? = null
            // Only the first showcase row is used. Group rows are read only when a showcase row
            // exists, and all of them are taken regardless of their showcase id.
            MpOptionsDatabaseAccess.db.transaction {
                val showcaseList = MpOptionsDatabaseAccess.db.landscapeShowcaseQueries.getShowcase().executeAsList()
                if (showcaseList.isNotEmpty()) {
                    showcaseEntity = showcaseList[0]
                    groups = MpOptionsDatabaseAccess.db.landscapeGroupQueries.getAll().executeAsList()
                }
            }
            // Parsing into the model happens on the worker thread after the transaction ends. When
            // no showcase row was found, the posted block changes nothing and the current model is
            // kept.
            getWorkerThread().post {
                if (showcaseEntity != null) {
                    try {
                        host.showcaseModel.read(checkNotNull(showcaseEntity), checkNotNull(groups))
                    } catch (e: SerializationException) {
                        val error = e
                        CrashReporter.report(error)
                        logException(error)
                        writeLog(LOG_TAG, "doRun: resetting current model")
                        host.showcaseModel = ShowcaseModel()
                    }
                }
            }
        }
    }

    inner class WriteTask : CoroutineTask(getTaskScheduler()) {
        /**
         * Built from showcaseModel on the constructing thread, and construction throws if the
         * timestamp formats to null.
         */
        private val showcaseEntity = ShowcaseEntity(
            showcaseModel.id,
            checkNotNull(DateTimeUtil.formatDateTime(showcaseModel.timestamp)),
            showcaseModel.groupCount,
            0,
            showcaseModel.versionCheckTimestamp,
            showcaseModel.serverJsonString
        )
        private val groupEntities = ArrayList<GroupEntity>()

        /**
         * Each group's local flags are encoded to JSON once, here, so doRun only touches the
         * database.
         */
        init {
            for (group in showcaseModel.groups) {
                val json = JsonHelper.encodePretty(group.localModel.toJson())
                val groupEntity = GroupEntity(0,
                    group.groupId,
                    showcaseModel.id,
                    "",
                    json
                )
                groupEntities.add(groupEntity)
            }
        }

        override fun doRun() {
            MpOptionsDatabaseAccess.db.transaction {
                val showcaseDao = MpOptionsDatabaseAccess.db.landscapeShowcaseQueries
                val groupDao = MpOptionsDatabaseAccess.db.landscapeGroupQueries
                // Both tables are emptied and refilled inside one transaction, so the stored
                // showcase is replaced as a whole rather than merged.
                showcaseDao.clear()
                groupDao.clear()
                showcaseDao.insert(
                    showcaseEntity.id,
                    showcaseEntity.timestamp,
                    showcaseEntity.groupCount,
                    0,
                    showcaseEntity.versionCheckTimestamp,
                    showcaseEntity.serverJson
                )
                for (groupEntity in groupEntities) {
                    groupDao.insert(
                        groupEntity.groupId,
                        groupEntity.showcaseId,
                        "",
                        groupEntity.json
                    )
                }
            }
        }
    }

    companion object {
        private const val LOG_TAG = "LandscapeShowcaseRepository"
    }
}
