package app.core2

/**
 * Work handed to a thread.
 */
fun interface ThreadRunnable : Callback2
