@file:JvmName("WorkerThread")
package app.core2

import rs.lib.mp.thread.ThreadController

/**
 * The shared background thread.
 */
val workerThread: ThreadController
    get() = getWorkerThread()

/**
 * The thread that the window's launch work runs on: the worker thread.
 */
val threadController: ThreadController
    get() = getWorkerThread()
