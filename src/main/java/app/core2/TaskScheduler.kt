package app.core2

/**
 * The shared scheduler that coroutine tasks run on.
 */
val taskScheduler
    get() = getTaskScheduler()
