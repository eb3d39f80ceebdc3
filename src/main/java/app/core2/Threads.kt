/*
 * Gives the worker and main thread controllers, and the calling thread's controller, or null when
 * it has none.
 */
package app.core2

import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager

object Threads {
    val workerThread: ThreadController
        get() = getWorkerThread()

    fun worker(): ThreadController = getWorkerThread()

    fun getMain(): ThreadController = getEventLoop()

    fun current(): ThreadController? = ThreadManager.getCurrentController()
}
