package rs.lib.mp.task

import app.core2.taskScheduler

/**
 * A task whose doRun() runs in the background on the shared task scheduler and leaves its
 * outcome in result, read once the task has finished.
 */
abstract class ResultTask<T> : CoroutineTask(taskScheduler) {
    open val result: T?
        get() = null
}
