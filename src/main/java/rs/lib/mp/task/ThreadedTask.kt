/*
 * Runs a task, a plain callback, or a task built on demand on another thread controller, and
 * mirrors the outcome back on this task's own thread. doStart posts the work to the target
 * controller. Listeners attached to the target re-post start, progress, error and finish to this
 * task's controller, and doFinish detaches them on the target's thread. Errors raise the pending
 * async count on the target's event, so the target's listeners see completion only after the
 * re-dispatched error here has completed.
 */
package rs.lib.mp.task

import app.core2.Callback2
import app.core2.CrashReporter
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController

/**
 * [Task] wrapper task for delegating running another task in a separate thread.
 */
class ThreadedTask : Task {
    var autoStart: Boolean = true
    var targetTask: Task2? = null
        private set
    /**
     * This is the thread the target work runs on. Only the constructor taking a task fills
     * targetTask up front. The builder form creates it in doStart, and the callback form never has
     * one.
     */
    private var targetThreadController: ThreadController? = null
    private var runnable: Callback2? = null
    private var taskBuilder: TaskBuilder? = null

    constructor(targetThreadController: ThreadController, targetTaskBuilder: TaskBuilder) : super() {
        this.targetThreadController = targetThreadController
        this.taskBuilder = targetTaskBuilder
    }

    constructor(targetThreadController: ThreadController, runnable: Callback2) : super() {
        this.targetThreadController = targetThreadController
        this.runnable = runnable
    }

    constructor(target: Task2, name: String) : this(target) {
        this.name = name
    }

    /**
     * Construction fails if the target has no thread controller, because every later step posts to
     * it.
     */
    constructor(target: Task2) : super() {
        this.targetTask = target
        this.targetThreadController = target.threadController
        if (this.targetThreadController == null) {
            throw IllegalStateException("targetThreadController is null")
        }
    }

    /**
     * Cancellation is posted to the target's thread and skipped if the target has stopped running
     * by then. In the callback form there is no target, so nothing is cancelled.
     */
    protected override fun doCancel() {
        val task = targetTask ?: return
        checkNotNull(targetThreadController).post {
            if (!task.isRunning) {
                return@post
            }
            task.cancel()
        }
    }

    /**
     * Listener removal is queued on the target's thread, where the target's signals fire.
     */
    protected override fun doFinish(e: TaskEvent) {
        checkNotNull(targetThreadController).queue {
            targetTask?.onStartSignal?.removeListener(startListener)
            targetTask?.onProgressSignal?.removeListener(progressListener)
            targetTask?.onErrorSignal?.removeListener(errorListener)
            targetTask?.onFinishSignal?.removeListener(finishListener)
        }
    }

    /**
     * Everything inside the post runs on the target thread. Results come back through
     * threadController, this task's own controller.
     */
    protected override fun doStart() {
        if (isFinished) {
            throw IllegalStateException("Already finished")
        }
        val controller = targetThreadController
        if (controller != null) {
            controller.post {
                // If this task's controller is disposed, results cannot be delivered, so the task
                // cancels itself instead.
                if (threadController.isDisposed()) {
                    cancel()
                    return@post
                }
                if (isCancelled) return@post
                val run = runnable
                if (run != null) {
                    // In the callback form, the callback runs on the target thread. This task then
                    // finishes on its own thread, unless it stopped running in the meantime.
                    run.run()
                    threadController.queue {
                        if (!isRunning) return@queue
                        done()
                    }
                    return@post
                }
                // The builder is used once. A second build attempt throws, because targetTask is
                // already set.
                taskBuilder?.let {
                    if (targetTask != null) {
                        throw IllegalStateException("target is not null")
                    }
                    targetTask = it.build()
                }
                val task = targetTask ?: throw NullPointerException("target is null")

                // A target that has already finished sends no more signals. Its state is therefore
                // read directly, in this order: cancelled, then error, then success.
                if (task.isFinished) {
                    threadController.queue {
                        if (!isRunning) return@queue
                        if (task.isCancelled) {
                            cancel()
                            return@queue
                        }
                        val error = task.error
                        if (error != null) {
                            errorFinish(error)
                            return@queue
                        }
                        done()
                    }
                } else {
                    // Listeners are attached before start so no signal is missed. A target that is
                    // already running is not restarted.
                    task.onStartSignal.addListener(startListener)
                    task.onProgressSignal.addListener(progressListener)
                    task.onErrorSignal.addListener(errorListener)
                    task.onFinishSignal.addListener(finishListener)
                    if (!task.isRunning) {
                        task.start()
                    }
                }
            }
            return
        }
        // Without a controller, the task's state is recorded for crash reports before failing.
        CrashReporter.setBoolean("running", isRunning)
        CrashReporter.setBoolean("finished", isFinished)
        CrashReporter.setString("name", name)
        throw IllegalStateException("targetThreadController is null")
    }

    /**
     * Start is mirrored: if the target was started elsewhere, this task starts too, unless it has
     * already finished.
     */
    private val startListener = EventListener<Event> {
        if (threadController.isDisposed()) {
            return@EventListener
        }
        threadController.post {
            if (isFinished) return@post
            if (!isRunning) {
                start()
            }
        }
    }

    /**
     * Units are read from the event and applied with progress on this task's thread.
     */
    private val progressListener = EventListener<Event> {
        val e = it as TaskEvent
        if (threadController.isDisposed()) {
            return@EventListener
        }
        threadController.post {
            if (!isRunning) {
                return@post
            }
            progress(e.units, e.totalUnits)
        }
    }

    /**
     * Re-dispatches the target's error on this task's thread and passes the
     * marking and result callbacks back to the original event.
     */
    private val errorListener = EventListener<Event> {
        val e = it as TaskEvent
        if (threadController.isDisposed()) {
            return@EventListener
        }
        // This holds the original event open until the matching decrement is posted back from the
        // completion callback below.
        e.pendingAsyncResponseCount++
        threadController.post {
            val ee = TaskEvent(TaskEvent.errorEventType)
            ee.target = this
            val target = targetTask ?: throw IllegalStateException("Required value was null.")
            error = target.error
            errorEvent = ee
            // When the mirrored event completes, its mark is captured on this thread. The mark is
            // then copied to the original event on the target thread, and the pending count is
            // released.
            ee.completeCallback = Callback2 {
                val marked = ee.isMarked
                target.threadController.post {
                    if (marked) {
                        e.mark()
                    }
                    e.decrementPendingAsyncResponse()
                }
            }
            // Clearing the error takes effect on this task immediately. The answer is forwarded on
            // the target thread to the original event's result callback, which must be set.
            ee.resultCallback = TaskEvent.ResultCallback { clearError, isFinal ->
                if (clearError) error = null
                target.threadController.post {
                    val callback = e.resultCallback ?: throw IllegalStateException("Required value was null.")
                    callback.onResult(clearError, isFinal)
                }
            }
            onErrorSignal.dispatch(ee)
        }
    }

    /**
     * The final state is read from the target: cancellation wins over an error, and an error wins
     * over success.
     */
    private val finishListener = EventListener<Event> {
        if (threadController.isDisposed()) {
            return@EventListener
        }
        threadController.post {
            if (!isRunning) {
                return@post
            }
            val target = targetTask ?: throw IllegalStateException("Required value was null.")
            if (target.isCancelled) {
                cancel()
                return@post
            }
            val error = target.error
            if (error != null) {
                errorFinish(error)
                return@post
            }
            done()
        }
    }
}
