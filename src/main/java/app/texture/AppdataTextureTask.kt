/*
 * Loads a texture from a file fetched for a server path and version. Both init and retry build a
 * composite load task whose worker-thread step runs the next task from TaskQueue, if there is one,
 * and then the download. A successful download stores its result file path. A successful
 * worker-thread step then adds a bitmap loader for that path to the same composite. On success the
 * texture receives a factory that can rebuild an equivalent task. The callbacks share bitmapPath
 * and loadTask, so the loader depends on storeResultPath having already run. Composite errors end
 * this task through errorFinish, except after cancellation.
 */
package app.texture

import app.core2.getWorkerThread
import app.core2.logInfo
import app.download.FileDownloadTask
import rs.lib.mp.file.TaskQueue
import rs.lib.mp.pixi.LoadTask as BitmapLoadTask
import rs.lib.mp.pixi.LoaderFactory
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadedTask
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

class AppdataTextureTask(private val renderer: MpPixiRenderer, private val serverPath: String, private val version: Long) : TextureTask() {
    private lateinit var bitmapPath: String
    private var loadTask: CompositeTask? = null

    init {
        // Retry is allowed, and doRetry rebuilds the whole download-and-load chain from scratch.
        this.userCanRetryAfterError = true
    }

    /**
     * Called only by MainTaskFinishListener after the threaded step succeeded, so bitmapPath is
     * already set. checkNotNull throws if doCancel has already cleared loadTask.
     */
    private fun addBitmapLoadTask() {
        val task = LoaderFactory.createLoaderForPath(renderer, bitmapPath, this.texture)
        task.setPriority(priority)
        task.setOnFinishCallbackFun {
            val task = it.task as BitmapLoadTask
            logInfo("task.isSuccess=${task.isSuccess}, task.error=${task.error}")
            // A failed load returns here, leaving this.texture and its factory unchanged.
            if (!task.isSuccess) return@setOnFinishCallbackFun
            val texture = task.requireTexture()
            // The factory captures the same server path, version and priority, so a rebuilt task
            // downloads the same resource into this texture.
            texture.setFactory(TextureTaskFactory(
                    texture = texture,
                    renderer = renderer,
                    serverPath = serverPath,
                    version = version,
                    priority = priority))
            this.texture = texture
        }
        checkNotNull(loadTask).add(task)
    }

    /**
     * Produces a fresh AppdataTextureTask that is preset with the already created texture and the
     * stored priority.
     */
    class TextureTaskFactory(
            private val texture: Texture,
            private val renderer: MpPixiRenderer,
            private val serverPath: String,
            private val version: Long,
            private val priority: Int) : Factory() {
        override fun create(): TextureTask {
            return AppdataTextureTask(renderer, serverPath, version).apply {
                this.texture = this@TextureTaskFactory.texture
                this.setPriority(this@TextureTaskFactory.priority)
            }
        }
    }

    /**
     * Reached only for a download that is neither cancelled nor failed. Its resultFile must then
     * be non-null, or checkNotNull throws.
     */
    private fun storeResultPath(d: FileDownloadTask) {
        val file = d.resultFile
        checkNotNull(file)
        bitmapPath = file.path
    }

    private fun createFileDownloadTask(): FileDownloadTask {
        val downloadTask = AppdataFileDownloadTask(serverPath, version)
        downloadTask.onFinishCallback = DownloadFinishListener(downloadTask, this)
        return downloadTask
    }

    /**
     * Each call creates a new composite and overwrites loadTask. Any previous composite is not
     * cancelled here.
     */
    private fun startLoadTask() {
        val task = CompositeTask()
        add(task)
        loadTask = task
        task.setName("AppdataTextureDownloadTask.loadTask")
        task.onFinishCallback = Task2.OnFinishCallback { e ->
            loadTask = null
            val error = task.error
            logInfo("loadTask.error=${task.error}, serverPath=$serverPath, isCancelled=${task.isCancelled}")
            if (task.isCancelled) return@OnFinishCallback
            if (error != null) {
                errorFinish(error)
            }
        }
        // The builder runs on the worker thread. It takes at most one pending task from TaskQueue
        // and adds it to the group ahead of the download.
        val mainTask = ThreadedTask(getWorkerThread(), TaskBuilder {
            val group = CompositeTask()
            group.setName("AppdataTextureDownloadTask.c")
            val queuedTask = TaskQueue.nextTask()
            if (queuedTask != null) group.add(queuedTask, false, "successive")
            group.add(createFileDownloadTask(), false, "successive")
            return@TaskBuilder group
        })
        mainTask.onFinishCallback = MainTaskFinishListener(mainTask, this)
        task.add(mainTask)
        task.start()
    }

    /**
     * Cancels the composite only while it is running. The reference is dropped either way.
     */
    override fun doCancel() {
        val t = loadTask
        if (t != null) {
            if (t.isRunning) {
                t.cancel()
            }
            loadTask = null
        }
    }

    override fun doInit() = startLoadTask()

    override fun doRetry(retry: Boolean) = startLoadTask()

    /**
     * Stores the downloaded file path, skipping cancelled or failed downloads.
     */
    class DownloadFinishListener(private val task: AppdataFileDownloadTask, private val textureTask: AppdataTextureTask) : Task2.OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            if (task.isCancelled) return
            if (task.error != null) return
            textureTask.storeResultPath(task)
        }

    }

    /**
     * Starts the bitmap load only when the threaded download step succeeded.
     */
    class MainTaskFinishListener(private val mainTask: ThreadedTask, private val textureTask: AppdataTextureTask) : Task2.OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            logInfo("mainTask.onFinishCallback(), mainTask.isSuccess=${mainTask.isSuccess}, mainTask.isCancelled=${mainTask.isCancelled}")
            if (!mainTask.isSuccess) return
            textureTask.addBitmapLoadTask()
        }
    }
}
