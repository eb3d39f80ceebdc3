package rs.lib.mp.task

import rs.lib.mp.thread.TaskRunThreadController
import rs.lib.mp.thread.ThreadRegistry

import kotlinx.coroutines.CoroutineScope
import rs.lib.mp.RsError

/**
 * A task whose body runs in a coroutine launched on scope; completion is routed back through the
 * task's threadController.
 */
abstract class CoroutineTask(
    val scope: CoroutineScope
) : Task2() {

    private var wasDoneCalled = false
    lateinit var execution: CoroutineTaskExecution
    var isAutoFinish: Boolean = true
    private var pendingError: RsError? = null

    override fun doCancel() {
        threadController.checkThread()
        execution.cancel()
    }

    /**
     * Errors are only recorded here and reported from onComplete, so an error raised mid-run does
     * not finish the task before the coroutine completes.
     */
    override fun errorFinish(error: RsError) {
        this.pendingError = error
    }

    private fun threadRun() {
        // A pool thread has no controller of its own: objects built during the run belong to this
        // task's thread, and the run may touch them while it lasts.
        val thread = Thread.currentThread()
        val runController = if (ThreadRegistry.find(thread) == null) TaskRunThreadController(threadController) else null
        runController?.let { ThreadRegistry.register(it, thread) }
        try {
            this.doRun()
        } finally {
            runController?.let { ThreadRegistry.unregister(thread) }
        }
    }


    open fun doRun() {}

    override fun doStart() {
        threadController.checkThread()
        execution = CoroutineTaskExecution(
            scope,
            runnable = object : TaskRunnable() {
                override fun onComplete() {
                    // A cancelled task was already finished by cancel(), so completing it again
                    // would hit the already-finished path.
                    if (isCancelled) return
                    pendingError?.let { error ->
                        super@CoroutineTask.errorFinish(error)
                        return
                    }
                    if (isAutoFinish) {
                        // Guards against finishing twice when doRun() already called done()
                        // itself.
                        if (wasDoneCalled) return
                        wasDoneCalled = true
                        done()
                    }
                }

                override fun runTask() {
                    threadRun()
                }
            }
        )
        // Copied at start, so changing isAutoFinish after doStart() has no effect on this
        // execution.
        execution.isAutoFinish = isAutoFinish
        execution.threadController = threadController
        execution.launch()
    }

    /**
     * done() may be called from the coroutine's thread; it is re-posted so the finish state
     * changes on the task's own thread.
     */
    override fun done() {
        threadController.runInThread {
            wasDoneCalled = true
            super.done()
        }
    }
}
