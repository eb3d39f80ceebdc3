/*
 * Runs a file load by attaching to a shared FileLoadTask for the same url, taken from
 * FileTaskRegistry or else built by the builder factory. It starts that master task only if it is
 * not already running. The master's progress, error and finish signals are forwarded onto this
 * task, and doFinish detaches those listeners again. Both construction and doStart require the
 * worker thread.
 */
package rs.lib.mp.file

import app.core2.getWorkerThread
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * Loads a disk cached copy of the file at [url]
 */
open class CachedFileLoadTask(
    @JvmField val url: String,
    @JvmField val dir: FileLocation,
    val builder: FileLoadTask.Factory = FileLoadTask.Factory { FileLoadTask() }
) : Task2() {

    // Set in doStart to a file URL that names the last path segment of url inside dir.
    var localUrl: String? = null
        private set
    @JvmField
    var manual = false
    var masterTask: FileLoadTask? = null
    @JvmField
    var extraLoadDir: FileLocation? = null
    var resultFile: FileLocation? = null

    init {
        getWorkerThread().verifyThread()
    }

    // Removes only this task's three listeners, so other tasks attached to the same master keep
    // receiving its signals.
    override fun doFinish(e: TaskEvent) {
        masterTask?.onProgressSignal?.removeListener(onMasterProgress)
        masterTask?.onErrorSignal?.removeListener(onMasterError)
        masterTask?.onFinishSignal?.removeListener(onMasterFinish)
    }

    override fun doStart() {
        getWorkerThread().verifyThread()
        val lastPathSegment = checkNotNull(PathUtils.getLastPathSegment(url))
        localUrl = "file://" + FileLocation(dir.path, lastPathSegment).path

        var task = FileTaskRegistry.getTask(url)
        masterTask = task
        if (task == null) {
            task = builder.create()
            task.configure(this)
            task.fallbackDir = extraLoadDir
            masterTask = task
            task.setManual(manual)
        }
        else {
            // A master that already failed has its error event replayed onto this task at once.
            // One that finished without error cannot be joined and throws.
            if (task.error != null) {
                val e = task.errorEvent
                if (e == null) {
                    throw IllegalStateException("errorEvent is null, error=${this.error}, task=$task")
                }
                retranslateOnError(e)
            }
            else if (task.isFinished) {
                throw IllegalStateException("masterTask is finished, url=${task.url}")
            }
        }
        // Every task sharing a master must name the same cache directory; a mismatch throws before
        // any listener is attached.
        if (task.dir.path != dir.path) {
            throw IllegalStateException("cache paths mismatch, uri=${url}, dir=$dir, masterTask.dir=${task.dir}")
        }
        task.onProgressSignal.addListener(onMasterProgress)
        task.onErrorSignal.addListener(onMasterError)
        task.onFinishSignal.addListener(onMasterFinish)
        // A master already running for another task is only joined, not restarted.
        if (task.isRunning) {
            return
        }
        task.start()
    }

    private val onMasterProgress = EventListener<Event> {
        val task = checkNotNull(masterTask)
        progress(task.units, task.totalUnits)
    }

    private val onMasterError = EventListener<Event> {
        retranslateOnError(it as TaskEvent)
    }

    // Mirrors the master's outcome. Cancelled cancels this task, an error finishes it with that
    // error, and success copies resultFile before done.
    private val onMasterFinish = EventListener<Event> {
        val task = checkNotNull(masterTask)
        if (task.isCancelled) {
            cancel()
            return@EventListener
        }
        val e = task.error;
        if (e != null) {
            errorFinish(e)
            return@EventListener
        }
        resultFile = task.resultFile
        done()
    }

}
