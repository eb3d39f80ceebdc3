/*
 * Downloads a sprite tree archive and loads it into the renderer, as one task that can be retried.
 * The outer task runs a LoadTask on the worker thread; that task may first wait for a cached task
 * from TaskQueue, then runs a ZipLoadTask, and on its success finds the unpacked .bin file and
 * runs a SpriteTreeDiskLoadTask on the renderer's thread. The result ends up in spriteTree when
 * LoadTask finishes. When crash reporting is on, a shared map keyed by zipUrl records running
 * instances so that two parallel loads of the same archive are reported.
 */
package rs.lib.mp.pixi

import app.core2.Config
import app.core2.CrashReporter
import app.core2.formatThrowableWithCauses
import app.core2.logInfo
import i18n.Strings
import app.core2.workerThread
import rs.lib.mp.RsError
import rs.lib.mp.event.EventSignal
import rs.lib.mp.file.FileLocation
import rs.lib.mp.file.StorageLocations
import rs.lib.mp.file.TaskQueue
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.Task.OnFinishCallback
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskFactory
import rs.lib.mp.task.ThreadedTask

class SpriteTreeDownloadTask(
    renderer: MpPixiRenderer,
    val fileName: String,
    private val version: Int,
    dirUrl: String,
    dirPath: String
) : TextureLoader(renderer) {
    /**
     * Computed once, on first use, so later changes to progress don't alter it; e.g. fileName "a",
     * version 3, dirUrl "u" gives "u/a_3.zip", or "u/a_3.zip?5" if progress is 5 at that moment.
     */
    private val zipUrl by lazy {
        "${this.fileName}_${this.version}.zip".let { result ->
            "$dirUrl/$result".let {
                if (this.progress != 0) {
                    "$it?${this.progress}"
                } else {
                    it
                }
            }
        }
    }
    /**
     * Holds a stack trace of where this task was created or initialised; doInit replaces it, and
     * only crash reports read it.
     */
    private var creationStack: RuntimeException? = null
    private var stageName: String? = null
    @JvmField
    val changed = EventSignal<Any>()
    /**
     * Passed unchanged to each SpriteTreeDiskLoadTask this task creates.
     */
    var state: Int = 2
    var progress = 0
    /**
     * Primary unpack directory, under the cache dir at dirPath; extraLoadDir is the same dirPath
     * under the extra cache dir, when that one exists.
     */
    private val dir: FileLocation
    private var extraLoadDir: FileLocation? = null
    private var mainThreadTask: ThreadedTask? = null

    init {
        // Construction must happen on the renderer's thread; the check throws
        // otherwise.
        renderer.threadController.assertThreadChanged()
        val storageLocations = StorageLocations.instance
        dir = FileLocation(storageLocations.cacheDir, dirPath)
        val extraCacheDir = storageLocations.extraCacheDir
        if (extraCacheDir != null) {
            extraLoadDir = FileLocation(extraCacheDir, dirPath)
        }
        // Both fields stay null unless crash reporting is on; checkNotNull throws if the renderer
        // has no stage.
        if (Config.crashReportingEnabled) {
            creationStack = RuntimeException()
            stageName = checkNotNull(renderer.stage).name
        }
        setUserCanRetryAfterError(true)
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        // Removes the entry by key only, so an entry that another instance wrote under the same
        // zipUrl is removed too.
        if (Config.crashReportingEnabled) {
            pendingTasks.remove(zipUrl)
        }
        // Cancelling this task also stops the worker-thread load if it is still running.
        if (isCancelled()) {
            mainThreadTask?.let { t ->
                if (t.isRunning()) {
                    logInfo("Before mainThreadTask.cancel()")
                    t.cancel()
                }
            }
        }
        mainThreadTask = null
    }

    override fun doInit() {
        name = "SpriteTreeDownloadTask(), $zipUrl"
        val stage = checkNotNull(renderer.stage)
        if (Config.crashReportingEnabled) {
            creationStack = RuntimeException()
            stageName = stage.name
            // Two tasks count as duplicates when they share a zipUrl and their renderers have the
            // same hashCode; only a report is recorded, the new task still goes ahead and replaces
            // the map entry.
            val pendingTask = pendingTasks[zipUrl]
            if (pendingTask != null && pendingTask.renderer.hashCode() == renderer.hashCode()) {
                CrashReporter.apply {
                    setString("stageName", stageName)
                    setString("zipUrl", zipUrl)
                    setBoolean("pending.finished", pendingTask.isFinished())
                    setBoolean("pending.cancelled()", pendingTask.isCancelled())
                    setString("pending.error", "" + pendingTask.getError())
                    setInt("renderer.hash", renderer.hashCode())
                    setInt("pending.renderer.hash", pendingTask.renderer.hashCode())
                    pendingTask.creationStack?.let {
                        setString("pending.stack", formatThrowableWithCauses(it, true))
                    }
                    recordException(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
                }
            }
            pendingTasks[zipUrl] = this
        }

        val diskTask = ThreadedTask(workerThread, LoadTaskFactory())
        diskTask.setName("SpriteTreeDownloadTask.mainThreadTask, zipUrl=$zipUrl")
        diskTask.onFinishCallback = object : OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // Cancellation of the worker-thread task is passed up to this task, unless this
                // task is already cancelled.
                if (!isCancelled() && diskTask.isCancelled()) cancel()
            }
        }
        add(diskTask)
        mainThreadTask = diskTask
    }

    override fun doRetry(manual: Boolean) {
        error = null
        // Throws IllegalStateException if the previous load is still running, so two loads never
        // run at once.
        check(mainThreadTask?.isRunning() != true) { "mainThreadTask is running." }
        val f = LoadTaskFactory()
        // The manual flag reaches the ZipLoadTask options through LoadTask.
        f.manual = manual
        val diskTask = ThreadedTask(workerThread, f)
        diskTask.setName("SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=$zipUrl")
        add(diskTask)
        mainThreadTask = diskTask
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=" + zipUrl
    }

    private inner class LoadTaskFactory : TaskBuilder {
        var manual = false
        override fun build(): Task2 {
            return LoadTask(manual)
        }
    }

    /**
     * Runs on the worker thread; its child tasks are either a cached queue task followed by the
     * zip load, or the zip load alone.
     */
    inner class LoadTask(private val manual: Boolean) : CompositeTask() {
        private var innerTask: ThreadedTask? = null

        override fun doInit() {
            setName("LoadTask(), fileName=$fileName")
            getCachedTask()?.let {
                add(it)
                return
            }
            addZipLoadTask()
        }

        override fun doStart() {
            super.doStart()
            changed.dispatch(null)
        }

        override fun doFinish(event: TaskEvent) {
            super.doFinish(event)
            if (isSuccess()) {
                // Success is expected only after finishListener has queued the disk load,
                // otherwise checkNotNull throws here.
                val diskLoadTask = checkNotNull(innerTask)
                val targetTask = diskLoadTask.targetTask as SpriteTreeDiskLoadTask
                spriteTree = targetTask.spriteTree
                // A null tree with a successful disk task is reported, but spriteTree is still set
                // to null.
                if (spriteTree == null) {
                    CrashReporter.setString("diskLoadTask.error", targetTask.getError()?.toString())
                    CrashReporter.setBoolean("diskLoadTask.isSuccess", targetTask.isSuccess())
                    CrashReporter.setBoolean("diskLoadTask.isStarted", targetTask.isStarted())
                    CrashReporter.recordException(IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            innerTask = null
        }

        /**
         * Returns a task from the queue to wait for, or null.
         * When that task finishes, the zip load starts.
         */
        private fun getCachedTask(): Task? {
            // Returns null when the queue has nothing cached, which makes doInit start the zip
            // load at once.
            val t = TaskQueue.instance.takeCached() ?: return null
            t.onFinishCallback = object : OnFinishCallback {
                override fun onFinish(event: TaskEvent) {
                    restartZipLoad()
                }
            }
            return t
        }

        private fun restartZipLoad() {
           addZipLoadTask()
        }

        private fun addZipLoadTask() {
            val queue = TaskQueue.instance
            // Registers this LoadTask with the shared queue before its zip child is added.
            queue.add(this)
            val zipTask = ZipLoadTask(fileName, version, zipUrl, FileLocation(dir.path))
            zipTask.options.extraLoadDir = extraLoadDir
            zipTask.options.manual = this.manual
            zipTask.onFinishCallback = finishListener;
            add(zipTask)
        }

        private val finishListener = object :  OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                val zipLoadTask = event.task as ZipLoadTask
                // A failed zip load adds nothing here, so no disk load follows.
                if (!zipLoadTask.isSuccess()) return
                val target = "/${zipLoadTask.fileName}"
                // E.g. dir.path "/c/t" and fileName "a" checks "/c/t/a.bin", but the disk load
                // gets "/c/t/a" without the extension.
                var filePath = dir.path + target
                val file = FileLocation(filePath + ".bin")
                val extraDir = extraLoadDir
                // The extra directory is tried only when the primary .bin is missing; with no
                // extra directory, the primary path is used even if its file is absent.
                if (extraDir != null && !file.exists()) {
                    // Fall back to the extra cache directory
                    filePath = extraDir.path + target
                    if (!FileLocation(extraDir.path + target + ".bin").exists()) {
                        CrashReporter.setString("filePath", filePath)
                        CrashReporter.recordException(IllegalStateException("SpriteTree bin file missing even in cache"))
                        errorFinish(RsError("error", Strings.get("Error")))
                        return
                    }
                }

                // A disposed renderer can't take the tree, so the task ends with an error instead
                // of loading.
                if (renderer.isDisposed) {
                    errorFinish(RsError("error", "Error"))
                    return
                }

                val diskLoadTask =
                    ThreadedTask(renderer.threadController, object : TaskFactory {
                        override fun build(): Task {
                            return SpriteTreeDiskLoadTask(renderer, filePath, state)
                        }
                    })
                add(diskLoadTask)
                innerTask = diskLoadTask
            }
        }
    }

    companion object {
        /**
         * Shared by all instances and touched only when crash reporting is on; maps each zipUrl to
         * the last instance whose doInit ran for it.
         */
        private var pendingTasks = HashMap<String, SpriteTreeDownloadTask>()
    }
}
