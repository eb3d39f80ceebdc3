package app.bitmap

import android.content.Context
import app.core2.getWorkerThread
import app.core2.logInfo
import app.util2.TextUtils2
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * Wrapper over Bitmap loaded from a file using a file path or from assets using a resource ID.
 * Increases the resource and loads it if it is not loaded yet.
 * Asynchronous function that creates Task that loads
 * (or reuses existing) Bitmap and decreases its reference pointer when cancelled async.
 *
 */
open class BitmapRequestLoadTask : Task2 {
    /**
     * Resource id. Optional. For loading Bitmap from assets using AssetManager.
     * Either this property or [path] property can be present
     */
    private var resourceId = -1

    /**
     * Optional. Path to load file from. For loading Bitmap from a file using its absolute path.
     * Either this property or [resourceId] property can be present.
     */
    private var path: String? = null

    /**
     * Bitmap instance loaded
     */
    private var bitmap: BaseBitmap? = null
    private var loadTask: BitmapLoadTask? = null
    private var tint = 0xFFFFFF

    /**
     * Context to use when loading from assets. Used in combination with [resourceId]
     */
    private var context: Context? = null

    /**
     * Requests loading of the Bitmap instance located by given file [path]
     * @param path Absolute path of the file with the Bitmap.
     * @param name Arbitrary name used to identify the task with
     */
    constructor(path: String, name: String) : super() {
        this.path = path
        setName(name + "-path=" + path)
    }

    /**
     * Requests loading of the Bitmap instance located in assets by the given resource Id.
     * @param context context that is used to request assets.
     * @param resourceId raw resource Id, e.g. 'R.raw...'
     * @param name Arbitrary name used to identify the task with
     */
    constructor(context: Context?, resourceId: Int, name: String) : super() {
        this.context = context
        this.resourceId = resourceId
        setName(name + "-resourceId=" + resourceId)
    }

    override fun doStart() {
        if (BitmapManager.logEnabled) {
            logInfo("BitmapRequestLoadTask.doStart(), ${getName()}")
        }
        // Lookup, reuse and load all run on the worker thread, and the shared load-task and bitmap
        // maps are touched only from there.
        getWorkerThread().post start@{
            // Registers this request for the resource or path before any lookup; doCancel later
            // balances it through removeFromCache.
            unloadBitmap()

            // Checked after registering so the cancel path's release still has a matching request
            // to undo.
            if (isCancelled) {
                return@start
            }


            val existingLoadTask = getOrCreateLoadTask()

            // Another request is already loading the same source, so this one only listens for
            // that load instead of starting a second one.
            if (existingLoadTask != null) {
                existingLoadTask.onFinishSignal.addListener(loadFinishListener)
                loadTask = existingLoadTask
                return@start
            }

            bitmap = null
            bitmap = if (path != null) {
                BitmapManager.getBitmapByPath(path!!)
            } else BitmapManager.getBitmapByResourceId(resourceId)

            // Already loaded and cached, so it finishes on the task's own thread without loading
            // again.
            if (bitmap != null) {
                threadController.post task@{
                    if (isCancelled) {
                        return@task
                    }
                    done()
                }
                return@start
            }
            val loadTask: BitmapLoadTask

            if (path != null) {
                loadTask = BitmapLoadTask(path!!)
            } else {
                // With no path the resource branch needs a context to read assets; a task built
                // from a path never reaches this.
                if (context == null) {
                    throw IllegalStateException("Unexpected input, path=$path, context=$context")
                }
                loadTask = BitmapLoadTask(context!!, resourceId)
            }

            loadTask.tint = getTint()
            // The listener is attached before start() so a load that finishes quickly still
            // reports back.
            loadTask.onFinishSignal.addListener(loadFinishListener)
            this.loadTask = loadTask
            loadTask.start()
        }
    }

    override fun doFinish(e: TaskEvent) {
        if (BitmapManager.logEnabled) {
            logInfo("BitmapRequestLoadTask.doFinish(), ${getName()}")
        }
    }

    override fun doCancel() {
        if (BitmapManager.logEnabled) {
            logInfo("BitmapRequestLoadTask.doCancel(), ${getName()}")
        }
        // Unsubscribing and releasing run on the worker thread in the same order as doStart's
        // work, so a cancel posted after start sees the loadTask it set.
        getWorkerThread().post task@{
            val currentTask = loadTask
            if (currentTask != null) {
                currentTask.onFinishSignal.removeListener(loadFinishListener)
                loadTask = null
            }
            removeFromCache()
        }
    }

    private fun getOrCreateLoadTask(): BitmapLoadTask? {
        getWorkerThread().assertThread()
        // A resourceId of -1 means this request was built from a path, so path must then be
        // non-null.
        return if (resourceId != -1) BitmapManager.getTaskByResourceId(resourceId) else BitmapManager.getTaskByPath(
            checkNotNull(path)
        )
    }

    private fun unloadBitmap() {
        getWorkerThread().assertThread()
        if (resourceId != -1) {
            BitmapManager.requestResource(resourceId)
        } else {
            BitmapManager.requestPath(checkNotNull(path))
        }
    }

    /**
     * The release is posted to the worker thread, but bitmap is cleared at once on the calling
     * thread.
     */
    fun removeFromCache() {
        getWorkerThread().post {
            if (resourceId != -1) {
                BitmapManager.releaseResource(resourceId)
            } else {
                BitmapManager.releasePath(checkNotNull(path))
            }
        }
        bitmap = null
    }


    /**
     * Processes task finish and error
     */
    private val loadFinishListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // A cancelled request ignores the result; its listener has already been removed or
            // soon will be by doCancel.
            if (isCancelled) return
            val finishedTask = (value as TaskEvent).task as BitmapLoadTask
            if (BitmapManager.logEnabled) logInfo(
                "BitmapRequestLoadTask, LoadTask.onLoadFinish(), " + getName() + ", cancelled=" + finishedTask.isCancelled + ", task=" + TextUtils2.toHex(
                    finishedTask.hashCode().toLong()
                )
            )
            finishedTask.onFinishSignal.removeListener(this)
            if (finishedTask.isCancelled) {
                errorFinish(RsError("error", "Cancelled"))
                return
            }
            val loadedBitmap = finishedTask.bitmap
            val error = finishedTask.getError()

            // A finished, uncancelled load must yield either a bitmap or an error; anything else
            // is treated as a broken state.
            check(error != null || loadedBitmap != null) { "bitmap is null with no error, path=$path" }

            // State changes and completion go back to the task's own thread, and cancellation is
            // checked again there because it may have happened in between.
            threadController.post {
                loadTask = null
                // The bitmap is stored even on error, so getBitmap returns whatever the loader
                // produced.
                bitmap = loadedBitmap
                if (error != null) {
                    errorFinish(error)
                    return@post
                }
                if (isCancelled) return@post
                done()
            }
        }
    }

    fun getBitmap(): BaseBitmap? {
        return bitmap
    }

    fun getTint(): Int {
        return tint
    }

    fun setTint(tint: Int) {
        this.tint = tint
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }
}
