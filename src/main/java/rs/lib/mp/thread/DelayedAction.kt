package rs.lib.mp.thread

import app.core2.Callback
import app.core2.Callback2
import app.core2.getEventLoop

/**
 * Runs a callback once, later, on a thread's loop, however many times it is asked for before then:
 * schedule (or request, invalidate) asks for a run, runNow (or validate when one is pending) runs
 * it at once instead, cancel drops the pending run.
 */
class DelayedAction(
    private val callback: Callback2,
    val name: String,
    private val threadController: ThreadController = getEventLoop(),
) {
    constructor(callback: Callback, name: String, threadController: ThreadController = getEventLoop()) :
        this(Callback2 { callback.run() }, name, threadController)

    var isScheduled = false
        private set

    private var isDisposed = false

    private val runner: () -> Unit = {
        if (isScheduled) {
            isScheduled = false
            callback.run()
        }
    }

    fun schedule() {
        if (isDisposed || isScheduled) return
        isScheduled = true
        threadController.post(runner)
    }

    fun request() = schedule()

    fun invalidate() = schedule()

    /** Runs a pending run now; nothing happens when none is pending. */
    fun validate() {
        if (isScheduled) runNow()
    }

    fun runNow() {
        if (isDisposed) return
        cancel()
        callback.run()
    }

    fun run() = runNow()

    operator fun invoke() = runNow()

    fun cancel() {
        if (!isScheduled) return
        isScheduled = false
        threadController.cancel(runner)
    }

    fun dispose() {
        cancel()
        isDisposed = true
    }
}
