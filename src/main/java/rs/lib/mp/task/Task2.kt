/*
 * Base lifecycle for tasks: start runs doStart on the task's thread controller, and subclasses end
 * a run with done or errorFinish. finish then dispatches the finish event, the one-shot callback
 * and the finish signal. The flags isRunning, isFinished, isCancelled and error move together:
 * start resets them, finish clears isRunning and sets isFinished, and retry reopens a finished
 * run. Errors go through processError, which either finishes at once or dispatches an error event
 * whose result callback retries or finishes. Disposal is deferred while inside start.
 */
package rs.lib.mp.task

import app.core2.Callback2
import app.core2.Config
import app.core2.CrashReporter
import app.core2.getEventLoop
import app.core2.getWorkerThread
import app.core2.logInfo
import app.core2.nowMillis
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadController

abstract class Task2 {
    companion object {
        @JvmField
        var BENCH_ALL_TASKS_TIME: Boolean = false

        const val PARALLEL: String = "parallel"
        const val SUCCESSIVE: String = "successive"
    }

    /**
     * This is shared by error and finish events. A retry request restarts only while an error is
     * still set; otherwise it is logged and ignored. A refusal finishes the task unless it is
     * already finished.
     */
    val errorRetryCallback = object : TaskEvent.ResultCallback {
        override fun onResult(retryRequested: Boolean, restart: Boolean) {
            if (retryRequested) {
                if (error != null) {
                    this@Task2.retry(restart)
                } else {
                    logInfo("Task.retry() skipped, task=" + this@Task2)
                }
            } else {
                if (isFinished) return
                this@Task2.finish()
            }
        }
    }

    @JvmField
    var onErrorSignal: EventSignal<Event> = EventSignal<Event>()
    @JvmField
    var onStartSignal: EventSignal<Event> = EventSignal<Event>()
    @JvmField
    var onProgressSignal: EventSignal<Event> = EventSignal<Event>()
    @JvmField
    var onLabelChangeSignal: EventSignal<Event> = EventSignal<Event>()
    @JvmField
    var onFinishSignal: EventSignal<Event> = EventSignal<Event>()

    var constructionStack: Exception = Exception()
    var progressable: Boolean = true

    /**
     * Taken from hashCode on first read and fixed afterwards.
     */
    val uin: Int by lazy { hashCode() }
    var isCancellable: Boolean = true
    var isRestartAllowed: Boolean = false

    val children: MutableList<Task2> = mutableListOf()

    /**
     * Thread where the task is run.
     */
    @get:JvmName("getThreadControllerValue")
    var threadController: ThreadController = getEventLoop() ?: getWorkerThread()
        /**
         * Defaults to the event loop when one exists, else the worker thread. cancel and start
         * check that they are called on it.
         */
        protected set

    /**
     * Set by errorFinish or copied from a child in retranslateOnError. It is cleared by done,
     * start and retry.
     */
    @get:JvmName("getErrorValue")
    var error: RsError? = null
        protected set

    /**
     * Holds the latest error event. processError's complete callback compares against it, so an
     * older event cannot finish a later run.
     */
    var errorEvent: TaskEvent? = null
        protected set

    @get:JvmName("isCancelledValue")
    var isCancelled: Boolean = false
        protected set

    /**
     * Set when dispose is called while start is still running; start disposes at its very end.
     */
    private var isDisposePending = false

    protected var isDisposed: Boolean = false
        protected set

    @get:JvmName("isFinishedValue")
    var isFinished: Boolean = false
        protected set

    /**
     * True only while start runs doStart and its start event. finish uses it to send the start
     * event itself when the task ends synchronously inside doStart.
     */
    private var isInsideStart = false
    var isLogEnabled = false
    /**
     * Snapshot of getNeed taken at start. When false, doStart and doFinish are skipped and the
     * task finishes right after starting.
     */
    protected var isNeed = true
    @get:JvmName("isRunningValue")
    var isRunning: Boolean = false
        protected set

    var label: String? = null
        get() {
            return field
        }
        set(value) {
            // Every assignment dispatches a label-change event, even when the value is unchanged.
            field = value
            val e = TaskEvent(TaskEvent.LABEL_CHANGE_EVENT)
            e.target = this
            onLabelChangeSignal.dispatch(e)
        }

    @get:JvmName("getNameValue") @set:JvmName("setNameValue")
    var name: String? = null

    @JvmField
    var onFinishCallback: OnFinishCallback? = null

    @set:JvmName("setOnFinishCallbackFunValue")
    var onFinishCallbackFun: ((TaskEvent) -> Unit)? = null
        get() {
            return field
        }
        set(value) {
            // Setting the function also replaces onFinishCallback with a wrapper, or clears it
            // when null. Assigning the same function again changes nothing.
            if (field == value) return
            field = value
            onFinishCallback = value?.let { ke ->
                OnFinishCallback { e ->
                    ke.invoke(e)
                }
            }
        }

    var parent: Task2? = null
        private set

    var startMs: Long = 0
        private set

    var totalUnits: Int = 0
        protected set

    var units: Int = 0
        protected set

    var userCanCancel: Boolean = false
    @set:JvmName("setUserCanRetryAfterErrorValue")
    var userCanRetryAfterError: Boolean = false


    private fun disposeImpl() {
        // A second disposal throws only when crash reporting is enabled; otherwise disposal runs
        // again.
        if (isDisposed && Config.crashReportingEnabled) throw RuntimeException("task is already disposed, this=" + this)
        isDisposed = true
        doDispose()
        children.clear()
        this.parent = null
    }

    /**
     * Without userCanRetryAfterError the task simply finishes. With no error listeners it finishes
     * too, yet the error event is still built and dispatched. That event's complete callback
     * finishes the task only if the event is unmarked, the task is running, and the event is still
     * errorEvent.
     */
    private fun processError(error: Exception) {
        if (!userCanRetryAfterError) {
            this.finish()
            return
        }
        if (!onErrorSignal.hasListeners()) {
            // nobody cares
            finish()
        }
        val e = TaskEvent(TaskEvent.ERROR_EVENT)
        e.completeCallback = Callback2 {
            if (e.isMarked) return@Callback2
            // A run started again since this error (a restarted preload) is not finished by it.
            if (isRunning && errorEvent === e) {
                this@Task2.finish()
            }
        }
        e.target = this
        e.resultCallback = this.errorRetryCallback
        this.errorEvent = e
        onErrorSignal.dispatch(e)
    }

    /**
     * Links the child both ways, with no duplicate check and no detach from a previous parent.
     */
    fun addChild(task: Task2) {
        children.add(task)
        task.parent = this
    }

    /**
     * This throws if the task is not cancellable, and repeat calls return early. On a task that is
     * not running it only sets the flag, which start clears again. Otherwise doCancel runs before
     * finish, so subclass work stops before finish listeners fire.
     */
    fun cancel() {
        threadController.checkThread()

        if (!isCancellable) throw IllegalStateException("This task does not support cancel()")

        if (isCancelled) return

        isCancelled = true

        if (!isRunning) return

        doCancel()
        this.finish()
    }

    /**
     * A running task is cancelled first, so a running non-cancellable task throws here.
     */
    fun dispose() {
        if (isRunning) {
            cancel()
        }
        if (isInsideStart) {
            isDisposePending = true
            return
        }
        disposeImpl()
    }

    open fun done() {
        // The error is cleared before the check, so done after errorFinish yields a successful
        // finish. A second call is reported and returns.
        error = null
        if (isFinished) {
            CrashReporter.setString("Task.name", name)
            CrashReporter.setBoolean("isCancelled", isCancelled)
            CrashReporter.setBoolean("isError", error != null)
            CrashReporter.setString("task", toString())
            val e: Exception = IllegalStateException("Task.done() skipped because of isFinished==true")
            CrashReporter.recordException(e)
            return
        }
        this.finish()
    }

    open fun errorFinish(error: RsError) {
        // Stores the error; processError then chooses between finishing at once and dispatching an
        // error event.
        log("errorFinish: " + error)
        this.error = error
        this.processError(error)
    }

    protected fun finish() {
        // A second finish is reported and ignored.
        if (isFinished) {
            CrashReporter.recordException(IllegalStateException("Task.finish(), already finished, name=" + this.name))
            return
        }

        // When finishing inside doStart, the start event goes out here so listeners see start
        // before finish. start then skips its own start event because isRunning is already false.
        if (isInsideStart) {
            val e: TaskEvent = TaskEvent(TaskEvent.START_EVENT)
            e.target = this
            onStartSignal.dispatch(e)
        }

        // This is set before the started check, so finishing a task that was never started marks
        // it finished but dispatches nothing.
        isFinished = true

        if (!isRunning && !isCancelled) {
            CrashReporter.recordException(IllegalStateException("Task.finish(), Task has not been started or started for the second time, name=" + this.name))
            return
        }

        isRunning = false

        val e = TaskEvent(TaskEvent.FINISH_EVENT)
        e.target = this
        e.resultCallback = this.errorRetryCallback
        if (isNeed) {
            // doFinish exceptions are reported and rethrown, which skips the callback and the
            // finish signal.
            try {
                doFinish(e)
            } catch (err: Exception) {
                CrashReporter.recordException(err)
                throw err
            }
        }
        if (BENCH_ALL_TASKS_TIME) logInfo("Task.finish() " + this + ", time=" + (nowMillis() - startMs))
        if (onFinishCallback != null) onFinishCallback!!.onFinish(e)
        // The callback fires once; a retried task's next finish reaches only the signal listeners.
        onFinishCallback = null
        onFinishSignal.dispatch(e)
    }

    fun getNeed(): Boolean {
        // While running, this returns the snapshot from start; otherwise it asks doNeed.
        return if (isRunning) isNeed else doNeed()
    }

    fun hasName(): Boolean {
        return (name != null)
    }

    protected abstract fun doStart()

    protected open fun doCancel() {}

    protected open fun doDispose() {}

    protected open fun doFinish(e: TaskEvent) {}

    protected open fun doNeed(): Boolean {
        return true
    }

    protected fun doProgress(unitsF: Float, totalUnitsF: Float) {
    }

    protected open fun doRetry(restart: Boolean) {}

    protected open fun log(message: String) {
        if (isLogEnabled) logInfo(super.toString() + "::" + message)
    }

    /**
     * Counts pass through unchanged; for example, progress(3, 10) sends units 3 and totalUnits 10.
     */
    fun progress(units: Int, totalUnits: Int) {
        this.units = units
        this.totalUnits = totalUnits

        doProgress(units.toFloat(), totalUnits.toFloat())
        val e: TaskEvent = TaskEvent(TaskEvent.PROGRESS_EVENT)
        e.target = this
        e.units = units
        e.totalUnits = totalUnits
        onProgressSignal.dispatch(e)
    }

    fun removeChild(child: Task2?) {
        // A child that is not found is reported, but its parent link is still cleared.
        if (child == null) return
        val removed = children.remove(child)
        if (!removed) {
            CrashReporter.recordException(IllegalStateException("child not found, parent=" + this + ", child=" + child))
        }
        child.parent = null
    }

    protected fun retranslateOnError(childEvent: TaskEvent) {
        // The child's event is held open: its pending count rises here and falls in the complete
        // callback. Marking this event marks the child's, and the child's error is copied into
        // error.
        childEvent.pendingAsyncResponseCount++

        val e = TaskEvent(TaskEvent.ERROR_EVENT)
        error = childEvent.task.error
        errorEvent = e
        e.target = this
        e.resultCallback = RetranslateErrorResultCallback(childEvent)
        e.completeCallback = Callback2 {
            if (e.isMarked) {
                childEvent.mark()
            }
            childEvent.decrementPendingAsyncResponse()
        }

        onErrorSignal.dispatch(e)
    }

    fun retry(restart: Boolean) {
        // This reopens the task as running and unfinished without going through start, so no start
        // event is sent and startMs is kept; finishing again is up to the work doRetry begins.
        error = null
        errorEvent = null
        isRunning = true
        isFinished = false
        doRetry(restart)
    }

    fun runWhenFinished(callback: (Task2) -> Unit) {
        // The callback runs at once if the task is already finished, otherwise once on the next
        // finish signal.
        if (isFinished) {
            callback(this)
        } else {
            onFinishSignal.addOnceFunction {
                callback(this)
            }
        }
    }

    fun start() {
        // A repeat start without isRestartAllowed throws when logging is enabled; otherwise it is
        // reported and the start proceeds.
        if (isStarted() && !isRestartAllowed) {
            CrashReporter.setString("Task.name", name)
            CrashReporter.setBoolean("isCancelled", isCancelled)
            CrashReporter.setBoolean("isError", error != null)
            CrashReporter.setString("task", toString())
            val e: Exception = IllegalStateException("Task has already been started")
            if (Config.logEnabled)
                throw e
            CrashReporter.recordException(e)
        }

        threadController.checkThread()

        if (BENCH_ALL_TASKS_TIME) logInfo("Task.start(), " + this)

        this.startMs = nowMillis()

        error = null
        errorEvent = null
        isCancelled = false
        if (isFinished) isFinished = false
        // isNeed must be captured before isRunning is set, because getNeed returns the old
        // snapshot while running.
        isNeed = getNeed()
        val need = isNeed
        isRunning = true
        isInsideStart = true
        if (need) doStart()

        // Skipped when doStart already finished or cancelled the task, since finish then
        // dispatched the start event itself.
        if (isRunning) {
            val e: TaskEvent = TaskEvent(TaskEvent.START_EVENT)
            e.target = this
            onStartSignal.dispatch(e)
        }

        isInsideStart = false

        // A task that is not needed sends start and then finish, without doStart ever running.
        if (!isNeed) {
            this.finish()
        }

        // A dispose requested from inside doStart happens last, after any finish signals.
        if (isDisposePending) disposeImpl()
    }

    override fun toString(): String {
        if (name != null) return name!!
        return super.toString()
    }

    fun errorFinishThreadSafe(error: RsError) {
        // Hops to the task's thread before calling errorFinish, so callers on other threads can
        // use it.
        threadController.runInThread { this.errorFinish(error) }
    }

    fun getStateAsString(): String {
        return name + ": started=" + isStarted() + ", cancelled=" + isCancelled + ", finished=" + isFinished + ", running=" + isRunning + ", error=" + error
    }

    fun isStarted(): Boolean {
        // A finished task still counts as started, which is what makes a second start report.
        return isRunning || isFinished
    }

    fun isSuccess(): Boolean {
        return (isFinished && (error == null) && !isCancelled)
    }

    // The accessor forms in which callers also reach the properties above.
    fun getThreadController(): ThreadController = threadController
    fun getError(): RsError? = error
    fun isCancelled(): Boolean = isCancelled
    fun isFinished(): Boolean = isFinished
    fun isRunning(): Boolean = isRunning
    open fun getName(): String? = name
    open fun setName(value: String?) {
        name = value
    }
    fun setOnFinishCallbackFun(value: ((TaskEvent) -> Unit)?) {
        onFinishCallbackFun = value
    }
    fun setUserCanRetryAfterError(value: Boolean) {
        userCanRetryAfterError = value
    }
    /**
     * The JVM names keep these properties from clashing with the isStarted and isSuccess
     * functions.
     */
    @get:JvmName("isStartedValue")
    val isStarted: Boolean get() = isStarted()
    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean get() = isSuccess()

    fun interface OnFinishCallback {
        fun onFinish(e: TaskEvent)
    }

    fun interface Callback : OnFinishCallback

}
