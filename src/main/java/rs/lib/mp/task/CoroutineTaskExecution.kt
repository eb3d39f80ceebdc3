/*
 * Launches a coroutine on Dispatchers.Default that calls the runnable's complete. When auto-finish
 * is on, it then hands execute to the thread controller unless cancel was called. cancel sets the
 * flag and cancels the job only if launch has already assigned it.
 */
package rs.lib.mp.task

import app.core2.getWorkerThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import rs.lib.mp.thread.ThreadController

class CoroutineTaskExecution(
    private val scope: CoroutineScope,
    val runnable: TaskRunnable
) {
    lateinit var job: Job
    var isAutoFinish: Boolean = false
    private var cancelled = false
    var threadController: ThreadController = getWorkerThread()

    fun cancel() {
        cancelled = true
        threadController.checkThread()
        if (this::job.isInitialized) {
            job.cancel()
        }
    }

    fun start() {
        // A cancel before this point suppresses the execute hop even after the coroutine has run.
        if (cancelled) return
        threadController.runInThread { this@CoroutineTaskExecution.runnable.execute() }
    }

    fun launch() {
        job = scope.launch(Dispatchers.Default) {
            runnable.complete()
            if (isAutoFinish) {
                start()
            }
        }
    }
}
