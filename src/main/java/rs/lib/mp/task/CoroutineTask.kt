/*
 * Runs a subclass's doRun inside a CoroutineTaskExecution launched in the given scope. Its
 * completion handler turns a stored error or auto-finish into the normal Task2 finish path. The
 * wasDoneCalled flag keeps done from finishing the task twice.
 */
package rs.lib.mp.task

import kotlinx.coroutines.CoroutineScope
import rs.lib.mp.RsError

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
     * This only records the error. It reaches the base errorFinish when the runnable completes,
     * and is dropped if the task was cancelled by then.
     */
    override fun errorFinish(error: RsError) {
        this.pendingError = error
    }

    private fun threadRun() {
        this.doRun()
    }


    open fun doRun() {}

    override fun doStart() {
        threadController.checkThread()
        execution = CoroutineTaskExecution(
            scope,
            runnable = object : TaskRunnable() {
                override fun onComplete() {
                    if (isCancelled) return
                    pendingError?.let { error ->
                        super@CoroutineTask.errorFinish(error)
                        return
                    }
                    // With auto-finish on, completion calls done at most once. With it off,
                    // finishing is left to the subclass.
                    if (isAutoFinish) {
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
        execution.isAutoFinish = isAutoFinish
        execution.threadController = threadController
        execution.launch()
    }

    /**
     * This always hops to the task's thread and sets wasDoneCalled first, so a later completion
     * handler does not finish the task again.
     */
    override fun done() {
        threadController.runInThread {
            wasDoneCalled = true
            super.done()
        }
    }
}
