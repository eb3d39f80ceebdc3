package rs.lib.mp.task

/**
 * The two halves of a coroutine task: runTask() does the work off the task's thread (called
 * through complete()), onComplete() then reports back on the task's thread (called through
 * execute()).
 */
abstract class TaskRunnable {
    abstract fun runTask()

    abstract fun onComplete()

    fun complete() = runTask()

    fun execute() = onComplete()
}
