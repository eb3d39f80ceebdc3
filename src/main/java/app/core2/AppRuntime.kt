package app.core2

import rs.lib.mp.thread.ThreadController

/** The app's main thread and clock. */
object AppRuntime {
    val mainThread: ThreadController
        get() = getEventLoop()

    fun currentTimeMs(): Long = nowMillis()
}
