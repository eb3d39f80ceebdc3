package app.thread

/**
 * Fails unless called on the main thread.
 */
fun checkMainThread() = ThreadGuard.check()
