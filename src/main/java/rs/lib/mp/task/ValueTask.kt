package rs.lib.mp.task

import app.core2.getTaskScheduler

/**
 * A coroutine task that computes a value in doRun().
 */
abstract class ValueTask<T> : CoroutineTask(getTaskScheduler()) {
    abstract fun getValue(): T?
}
