/*
 * Loads a landscape by id in two chained subtasks. doInit adds a task that syncs a fresh
 * LandscapeInfo to the main info. When that task succeeds, a callback picks a factory from the
 * context's registry, builds and initializes the landscape, and adds the landscape's own load
 * task. reportLoadTime turns true only after initialize has run, so doFinish logs the load time,
 * and disposes on cancellation, only for a landscape that got that far.
 */
package yo.lib.mp.gl.landscape.core

import app.core2.logError
import app.core2.logInfo
import app.core2.nowMillis
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import landscape.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(context: LandscapeContext, landscapeId: String) : LandscapeTask(context, landscapeId) {
    private lateinit var glInfo: LandscapeInfo
    private var reportLoadTime = false

    init {
        name = "LandscapeClassLoadTask, landscapeId=${landscapeId}"
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (reportLoadTime) {
            // Elapsed time is shown in seconds, for example a start 2500 ms ago prints 2.5 sec.
            logInfo(
                "\"" + checkNotNull(landscape.info).manifest.name + "\" landscape load time: " + (nowMillis() - startMs) / 1000f + " sec"
            )
        }
        // A cancelled task disposes the landscape it has already initialized
        if (isCancelled && reportLoadTime) {
            landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()

        glInfo = LandscapeInfo(landscapeId)
        val landscapeInfoSyncTask = glInfo.syncToMainInfo()
        landscapeInfoSyncTask.onFinishCallback = LandscapeLoadCallback(landscapeInfoSyncTask, this)
        add(landscapeInfoSyncTask, false)
    }

    private class LandscapeLoadCallback(private val task: Task2, private val owner: LandscapeClassLoadTask) : Task2.Callback {
        override fun onFinish(event: TaskEvent) {
            // A failed or cancelled sync creates no landscape and adds no further task.
            if (!task.isSuccess) return
            val classFactory = owner.context.getLandscapeRegistry().getFactories()[owner.landscapeId]
            // An unknown id falls back to the registry's village factory. checkNotNull throws if
            // that factory is also absent or if a factory returns null.
            val landscape = if (classFactory == null) {
                logError("landscape not found, id=" + owner.landscapeId)
                val defaultLandscapeClass =
                    checkNotNull(owner.context.getLandscapeRegistry().getFactories()["com.yowindow.village"])
                checkNotNull(defaultLandscapeClass())
            } else {
                checkNotNull(classFactory())
            }
            owner.landscape = landscape
            // Stops before initialize if the landscape or the stage is already disposed, which
            // leaves reportLoadTime false.
            if (owner.landscape.isDisposed) return
            if (owner.context.getStage().isDisposed) return
            owner.landscape.initialize(owner.context, owner.glInfo)
            owner.reportLoadTime = true
            val loadTask = owner.landscape.createLoadTask()
            // The landscape's load task is added to this task the same way the sync task was added
            // in doInit.
            owner.add(loadTask, false)
        }
    }

}
