/*
 * Runs a set of child tasks as one task, either in "parallel" mode, where children go straight
 * into the pool, or in "successive" mode, where one child sits in the pool and the rest wait in a
 * queue. Children enter through add, which joins them at once on this task's thread or posts the
 * join there, wrapping a child that runs on another thread in a ThreadedTask. Only pool children
 * are listened to. doStart starts them one per event-loop turn through processStartQueue. Each
 * child finish is handled on this thread: it leaves the pool and taskDataMap, may fail this task,
 * and otherwise validatePool moves the next queued child in or calls done. Progress and label are
 * recomputed from the pool after each change.
 */
package rs.lib.mp.task

import app.core2.Callback2
import app.core2.Config
import app.core2.CrashReporter
import app.core2.getEventLoop
import app.core2.logInfo
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import app.util2.TextUtils2

open class CompositeTask : Task2() {
    /**
     * When true, children are never started by this task, a finished child is also removed as a
     * child, child errors and cancels do not fail this task, and any add restarts it if it is not
     * running.
     */
    var isWatcher: Boolean = false
    /**
     * True only while doInit runs, so addToPool does not start children then; doStart starts them
     * afterwards through startQueue.
     */
    private var isInitializing = false
    private var isDebugChildTracking = false
    /**
     * Snapshot of the pool taken by doStart and drained one task per run of processStartQueue.
     */
    private var startQueue: MutableList<Task2>? = null
    /**
     * Dispatched only for a child that is still running after start() returns.
     */
    private val onNewTaskSignal = EventSignal<TaskStartEvent>()
    private lateinit var processStartQueue: () -> Unit
    /**
     * Reset to zero in doStart and raised by one for each child that onChildFinish finds and
     * removes from the pool.
     */
    internal var finishedTaskCount = 0
    /**
     * Children whose signals are listened to and whose units and labels feed progress and label.
     * doCancel and doFinish point this at a fresh list before cancelling, so the old list is
     * iterated while pool is already empty.
     */
    internal var pool: MutableList<Task2> = ArrayList()
    /**
     * Successive-mode children waiting for the pool to empty; validatePool takes them from the
     * front.
     */
    private var queue: MutableList<Task2> = ArrayList()
    /**
     * Per-child options keyed by uin: "mode" and, only when errors are ignored, the "skipError"
     * key. An entry is removed when the child finishes or is removed.
     */
    internal var taskDataMap = HashMap<Int, HashMap<String, String?>>()

    init {
        // Takes the front task, starts it unless this is a watcher or the task is already running
        // or finished, then reschedules itself until the queue is empty, when validatePool runs.
        // For pool [A, B, C], A starts in this call, B and C in later runner turns, and
        // validatePool follows C. A null or empty queue does nothing, and the chain stops once
        // this task is finished.
        processStartQueue = {
            val startQueue = startQueue
            if (startQueue == null) {
                Unit
            }
            else if (startQueue.size == 0) {
            }
            else {
                val task = startQueue.removeAt(0)
                if (!isWatcher && !task.isRunning && !task.isFinished) {
                    startPoolTask(task)
                }
                if (isFinished){
                    Unit
                }
                else if (startQueue.size == 0) {
                    validatePool()
                    Unit
                }
                else if (isFinished){
                    Unit
                }
                else {
                    // Each following start goes through the event-loop runner instead of a loop,
                    // so one child starts per run.
                    checkNotNull(getEventLoop()).getRunner().execute(processStartQueue)
                    Unit
                }
            }
        }
    }


    /**
     * Counterpart of removeActiveTaskListeners; the same five handler objects must be passed so
     * that removal matches.
     */
    private fun addActiveTaskListeners(task: Task2) {
        task.onStartSignal.addFunction(onChildStart)
        task.onProgressSignal.addFunction(onChildProgress)
        task.onLabelChangeSignal.addFunction(onChildLabelChange)
        task.onErrorSignal.addFunction(onChildError)
        task.onFinishSignal.addFunction(onChildFinish)
    }

    protected open fun doInit() {
    }

    /**
     * Changes no state; it only reports a child that starts while not in the pool.
     */
    private val onChildStart = object: Function1<Event, Unit> {
        override fun invoke(event: Event): Unit {
            val task = (event as TaskEvent).task
            if (pool.indexOf(task) == -1) {
                CrashReporter.recordException(IllegalStateException("Task started, but it does not belong to myPool"))
            }
            return Unit
        }
    }

    private val onChildProgress = object: Function1<Event, Unit> {
        override fun invoke(event: Event): Unit {
            // On a worker thread, progress events are dropped unless crash reporting is enabled.
            // Otherwise the update is posted to this task's thread.
            if (!Config.crashReportingEnabled && threadController.isInWorkerThread()) {
                return Unit
            }
            threadController.post( object: Function0<Unit> {
                override fun invoke(): Unit {
                    if (this@CompositeTask.isDisposed) {
                        CrashReporter.recordException(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
                        return Unit
                    }
                    this@CompositeTask.updateProgress()
                    return Unit
                }
            })
            return Unit
        }
    }

    private val onChildLabelChange = object: Function1<Event, Unit> {
        override fun invoke(event: Event): Unit {
            threadController.post( object: Function0<Unit> {
                override fun invoke(): Unit {
                    this@CompositeTask.updateLabel()
                    return Unit
                }
            })
            return Unit
        }
    }

    /**
     * A child error with the "skipError" option returns without effect. Otherwise the child's
     * event gets one more pending async response, so the child waits while this task re-dispatches
     * the error as its own ERROR_EVENT on its own thread, with this.error set to the child's
     * error.
     */
    private val onChildError = object: Function1<Event, Unit> {
        override fun invoke(event: Event): Unit {
            val childEvent = event as TaskEvent
            val task = childEvent.task
            val uin = task.uin
            val data = taskDataMap[uin]
            if (data == null) {
                CrashReporter.recordException(IllegalStateException("CompositeTask.onChildError(), data is null, task=" + task))
            } else {
                if (task.error != null && data.containsKey("skipError")) {
                    return Unit
                }
            }
            childEvent.pendingAsyncResponseCount++
            threadController.post( object: Function0<Unit> {
                override fun invoke(): Unit {
                    val errorEvent = TaskEvent(TaskEvent.ERROR_EVENT)
                    errorEvent.target = this@CompositeTask
                    this@CompositeTask.error = task.error
                    this@CompositeTask.errorEvent = errorEvent
                    // On completion, the marked state is copied back to the child's event on the
                    // child's thread, and the pending count is then lowered, releasing the child.
                    errorEvent.completeCallback =
                        object : Callback2 {
                            override fun run() {
                                val m = errorEvent.isMarked
                                task.threadController.post( object: Function0<Unit> {
                                    override fun invoke(): Unit {
                                        if (m) {
                                            childEvent.mark()
                                        }
                                        childEvent.decrementPendingAsyncResponse()
                                        return Unit
                                    }
                                })
                            }
                        }
                    // A listener that corrects the error clears this task's error. The result is
                    // then forwarded on the child's thread to the child event's resultCallback,
                    // which checkNotNull requires to exist.
                    errorEvent.resultCallback = object : TaskEvent.ResultCallback {
                        override fun onResult(isCorrected: Boolean, hasError: Boolean) {
                                if (isCorrected) {
                                    this@CompositeTask.error = null
                                }
                                task.threadController.post( object: Function0<Unit> {
                                    override fun invoke(): Unit {
                                        checkNotNull(childEvent.resultCallback).onResult(isCorrected, hasError)
                                        return Unit
                                    }
                                })
                        }

                    }
                    onErrorSignal.dispatch(errorEvent)
                    return Unit
                }
            })
            return Unit
        }
    }

    /**
     * Handles every child finish on this thread. Listeners come off first so no later child event
     * arrives; a watcher also drops the child. A child found in the pool is removed and counted.
     * Then, unless this task is cancelled, a child error or child cancel without "skipError" ends
     * this task through errorFinish. Otherwise validatePool runs before doChildFinish.
     */
    private val onChildFinish = object: Function1<Event, Unit> {

        override fun invoke(event: Event): Unit {
            val task = (event as TaskEvent).task
            threadController.post( object: Function0<Unit> {
                override fun invoke(): Unit {
                    removeActiveTaskListeners(task)
                    if (this@CompositeTask.isWatcher) {
                        this@CompositeTask.removeChild(task)
                    }
                    if (this@CompositeTask.isDisposed) {
                        CrashReporter.recordException(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
                        return Unit
                    }
                    val uin = task.uin
                    val data = this@CompositeTask.taskDataMap.get(uin)
                    this@CompositeTask.taskDataMap.remove(uin)
                    val index = this@CompositeTask.pool.indexOf(task)
                    // The child is missing when doCancel or doFinish has already swapped the pool
                    // out, or when remove took it out; if this task is finished, that case is
                    // expected and is ignored quietly.
                    if (index == -1) {
                        if (this@CompositeTask.isFinished) {
                            return Unit
                        }
                        val reporter = CrashReporter
                        reporter.setString("task.name", task.name)
                        reporter.setString("name", this@CompositeTask.name)
                        reporter.setBoolean("cancelled", this@CompositeTask.isCancelled)
                        reporter.setBoolean("this.disposed", this@CompositeTask.isDisposed)
                        reporter.recordException(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
                        return Unit
                    }
                    this@CompositeTask.pool.removeAt(index)
                    finishedTaskCount++
                    if (this@CompositeTask.isCancelled) {
                        return Unit
                    }
                    val childTaskError = task.error
                    if (data == null) {
                        val reporter = CrashReporter
                        reporter.setString("task.name", this@CompositeTask.name)
                        reporter.setString("childTask.name", task.name)
                        reporter.setInt("childTask.hashCode", task.hashCode())
                        reporter.setInt("childTask.uin", task.uin)
                        // Thrown on this task's thread, inside the posted block; the crash keys
                        // are set just before it.
                        throw IllegalStateException("data is null")
                    } else {
                        if (!data.containsKey("skipError") && !isWatcher) {
                            if (childTaskError != null) {
                                this@CompositeTask.errorFinish(childTaskError)
                                return Unit
                            } else if (task.isCancelled) {
                                this@CompositeTask.errorFinish(
                                    RsError("cancelled", Strings.getString("Error"),
                                        "Child cancelled, child.name=" + task.name
                                    )
                                )
                                return Unit
                            }
                        }
                    }
                    // validatePool runs before the hook, so a subclass sees a pool that has
                    // already taken the next queued child, or this task already done.
                    this@CompositeTask.validatePool()
                    this@CompositeTask.doChildFinish(task)
                    return Unit
                }
            })

            return Unit
        }
    }

    /**
     * Hook for subclasses, run after a child finishes without failing this task and after
     * validatePool.
     */
    open fun doChildFinish(childTask: Task2) {
    }

    /**
     * Keeps this task needed while any child remains in the pool or the queue.
     */
    override fun doNeed(): Boolean {
       return this.isNeed || pool.size != 0 || queue.size != 0
    }


    /**
     * Pool children are detached and cancelled if cancellable; queued children are dropped without
     * being cancelled.
     */
    override fun doCancel() {
        if (pool.size != 0) {
            val pool = this.pool
            this.pool = ArrayList()
            for (task in pool) {
                removeActiveTaskListeners(task)
                if (task.isCancellable) {
                    task.cancel()
                }
            }
        }
        queue = ArrayList()
    }

    internal fun removeActiveTaskListeners(task: Task2) {
        task.onStartSignal.removeFunction(onChildStart)
        task.onProgressSignal.removeFunction(onChildProgress)
        task.onLabelChangeSignal.removeFunction(onChildLabelChange)
        task.onErrorSignal.removeFunction(onChildError)
        task.onFinishSignal.removeFunction(onChildFinish)
    }

    override fun doDispose() {
        pool.clear()
        queue.clear()
        taskDataMap.clear()
        super.doDispose()
    }

    /**
     * Runs on this task's thread. A finished task is ignored without a report. Parallel children
     * and children already running go into the pool. A successive child joins the pool only if the
     * pool is empty, else it joins the queue. Adding A, B and C successively to an empty pool puts
     * A in the pool and queues B and C; A's finish then moves B in. Any other mode is reported and
     * throws IllegalArgumentException.
     */
    private fun addThreadSafe(task: Task2?, data: HashMap<String, String?>) {
        if (task == null) {
            CrashReporter.recordException(IllegalStateException("CompositeTask.add(), task missing, task"))
            return
        }
        if (task.isFinished) {
            return
        }
        val mode = data.get("mode")
        if (mode == "successive" || mode == "parallel") {
            taskDataMap.put(task.uin, data)
            addChild(task)
            if (task.isRunning || mode == "parallel") {
                if (pool.indexOf(task) != -1) {
                    val reporter = CrashReporter
                    reporter.setString("", task.toString())
                    reporter.setString("this", this.toString())
                    reporter.recordException(IllegalStateException("CompositeTask.add(), task is added to the pool for the second time"))
                }
                addToPool(task)
            } else if (mode == "successive") {
                if (pool.size == 0) {
                    addToPool(task)
                } else {
                    queue.add(task)
                }
            }
            updateProgress()
            updateLabel()
            // isFinished is cleared first so a finished watcher can run again.
            if (isWatcher && !isRunning) {
                if (isFinished) {
                    isFinished = false
                }
                start()
            }
            // This does nothing while the pool holds a child; it only acts when addToPool skipped
            // a finished task.
            validatePool()
        }
        else {
            CrashReporter.setString("mode", mode)
            throw IllegalArgumentException("CompositeTask.add(), unexpected mode")
        }


    }

    /**
     * Detaches the task from child list, options, pool and queue, and throws if this task is
     * disposed. Listeners are removed only if the task was in the pool. The task is not cancelled,
     * and validatePool is not called.
     */
    fun remove(task: Task2) {
        if (isDisposed) {
            throw IllegalStateException("the task is disposed, task=" + this)
        }
        removeChild(task)
        taskDataMap.remove(task.uin)
        if (pool.remove(task)) {
            removeActiveTaskListeners(task)
        }
        queue.remove(task)
        if (pool.contains(task)) {
            CrashReporter.recordException(IllegalStateException("Pool contains task, this=" + this + ", task=" + task))
        }
        if (queue.contains(task)) {
            CrashReporter.recordException(IllegalStateException("Queue contains task, this=" + this + ", task=" + task))
        }
    }

    /**
     * With children still in the pool, an error or cancel detaches and cancels them; a successful
     * finish only reports them. The queue is cleared in both cases.
     */
    override fun doFinish(e: TaskEvent) {
        threadController.verifyThread()
        if (pool.size != 0) {
            if (this.error != null || isCancelled) {
                val pool = this.pool
                this.pool = ArrayList()
                for (task in pool) {
                    removeActiveTaskListeners(task)
                    if(task.isCancellable) {
                        task.cancel()
                    }
                }
            } else {
                CrashReporter.recordException(IllegalStateException("CompositeTask.doFinish(), successful finishing with running tasks"))
            }
            if (pool.size != 0){
                CrashReporter.recordException(IllegalStateException("CompositeTask.myPool.size() is not empty"))
            }
            queue = ArrayList()

        }

        updateProgress()
    }

    /**
     * Starts the child at once only when this task is running, is not a watcher, is not inside
     * doInit, and the child is not already running; otherwise doStart or the caller starts it
     * later.
     */
    private fun addToPool(task: Task2) {
        threadController.verifyThread()
        if (isDebugChildTracking) {
            logInfo("addToPool(), task=" + task + ", this=" + this)
        }
        if (task.isFinished) {
            CrashReporter.recordException(IllegalStateException("task is finished: " + task + ", skipped"))
            return
        }
        pool.add(task)
        addActiveTaskListeners(task)
        if (isRunning && !isWatcher && !task.isRunning && !isInitializing) {
            startPoolTask(task)
        }
        updateProgress()
    }

    /**
     * start() may finish the task synchronously, in which case no start event is sent.
     */
    private fun startPoolTask(task: Task2) {
        task.start()
        if (!task.isRunning) {
            return
        }
        val e = TaskStartEvent(task)
        onNewTaskSignal.dispatch(e)
    }

    /**
     * doInit runs with isInitializing set, so children it adds join without starting. If doInit or
     * the first update finishes this task, nothing more happens. With no children, done runs at
     * once. Otherwise the pool is copied into startQueue, and the first child starts within this
     * call.
     */
    override fun doStart() {
        if (isDisposed) {
            val reporter = CrashReporter
            reporter.setString("this", this.toString())
            reporter.setString("name", name)
            reporter.recordException(IllegalStateException("CompositeTask.doStart(), Task is already disposed"))
        }
        isInitializing = true
        doInit()
        isInitializing = false
        if (isFinished) return
        finishedTaskCount = 0
        updateProgress()
        updateLabel()
        if (isFinished) return
        if (pool.size == 0 && queue.size == 0)  {
            done()
            return
        }
        val startQueue = ArrayList<Task2>(pool.size)
        for ((i, child) in pool.withIndex()) {
            startQueue.add(i, child)
        }
        this.startQueue = startQueue
        processStartQueue.invoke()


    }

    override fun toString(): String {
        var s = "CompositeTask, name=" + name
        if (pool.size == 0) {
            s += ", no children"
        } else {
            for (task in pool) {
                s += TextUtils2.indentText("\nchild=" + task)
            }
        }
        return s
    }

    /**
     * Sums units and totalUnits over pool children, skipping those with NaN units or zero totals.
     * With A at 3/10, B at NaN/5 and C at 2/4, this gives progress(5, 14). Finished children leave
     * the pool, so their units drop out.
     */
    internal fun updateProgress() {
        if (pool.size == 0) {
            progress(0, 0)
            return
        }
        var total = 0
        var totalUnits = 0
        for (task in pool) {
            if (!(task.units.toFloat().isNaN()) && task.totalUnits != 0) {
                total += task.units.toInt()
                totalUnits += task.totalUnits
            }
        }
        progress(total, totalUnits)
    }

    /**
     * Uses the first non-null label in pool order. If every label is null, the current label is
     * kept; an empty pool clears it.
     */
    internal fun updateLabel() {
        if (pool.size == 0) {
            label = null
            return
        }
        for (task in pool) {
            val newLabel = task.label
            if (newLabel != null) {
                label = newLabel
                break
            }
        }
    }

    /**
     * Acts only when the pool is empty. Queued tasks that are finished or cancelled are taken off
     * the front and passed to remove, which drops their options too, until a live one is found.
     * With none left, done runs unless this task has already finished; a cancelled parent does not
     * start the next task.
     */
    internal fun validatePool() {
        threadController.verifyThread()
        if (pool.size != 0) {
            return
        }
        var task: Task2? = null
        while (queue.size != 0) {
            val first = queue.removeAt(0)
            if (!first.isFinished && !first.isCancelled) {
                task = first
                break
            } else {
                remove(first)
            }
        }
        if (task == null) {
            if (isFinished) {
                return
            }
            done()
            return
        }
        if (pool.indexOf(task) != -1) {
            CrashReporter.recordException(IllegalStateException("CompositeTask, task is added to the pool for the second time"))
        }
        if (isCancelled) {
            CrashReporter.recordException(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
            return
        }
        addToPool(task)

    }

    /**
     * DEBUG_ALL_SUCCESSIVE forces successive mode for every call that goes through add(task,
     * skipError, mode).
     */
    companion object {
        @JvmField
        var DEBUG_ALL_SUCCESSIVE = false
        // keys
        const val KEY_MODE = "mode"
        /**
         * Only the presence of this key in the options is checked, not its value.
         */
        const val KEY_SKIP_ERROR = "skipError"
    }

    fun add(task: Task2, skipError: Boolean = false) {
        add(task, skipError, "parallel")
    }

    fun add(task: Task2) {
        add(task, false)
    }

    /**
     * A null mode means "successive". skipError is stored only as the presence of KEY_SKIP_ERROR.
     */
    fun add(task: Task2, skipError: Boolean, mode: String?) {
        val options = HashMap<String, String?>()
        if (skipError) {
            options.put(KEY_SKIP_ERROR, "skipError")
        }
        options.put(KEY_MODE, if (DEBUG_ALL_SUCCESSIVE) "successive" else mode ?: "successive")
        add(task, options)
    }

    fun add(task: Task2, params: HashMap<String, String?>) {
        // On this task's thread the child joins during this call (so children that doInit adds
        // are in the pool when doStart looks); from another thread, or to a watcher (which may see
        // a child restarted before its finish is handled), the add is posted there.
        val addChild = object: Function0<Unit> {
            // A non-watcher that has already finished rejects the add with a report; a disposed
            // task ignores it silently. For a watcher, the thread-switch wrapper gets autoStart
            // false and is started here.
            override fun invoke(): Unit {
                if (this@CompositeTask.isFinished && !this@CompositeTask.isWatcher) {
                    val reporter = CrashReporter
                    reporter.setString("this", this@CompositeTask.toString())
                    reporter.recordException(IllegalStateException("CompositeTask is already finished"))
                    return Unit
                }
                else if (this@CompositeTask.isDisposed) {
                    return Unit
                }

                if (task.threadController.isCurrentThread()) {
                    this@CompositeTask.addThreadSafe(task, params)
                }
                else {
                    val threadSwitchWrapperTask =
                        ThreadedTask(task, "CompositeTask.threadSwitch for " + task.name)
                    if (this@CompositeTask.isWatcher) {
                        threadSwitchWrapperTask.autoStart = false
                         threadSwitchWrapperTask.start()
                    }
                    this@CompositeTask.addThreadSafe(threadSwitchWrapperTask, params)
                }
                return Unit
            }
        }
        if (threadController.isCurrentThread() && !isWatcher) addChild.invoke() else threadController.post(addChild)
    }
}
