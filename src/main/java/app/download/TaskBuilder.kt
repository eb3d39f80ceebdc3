package app.download

/**
 * HTTP timeouts of the download tasks, in milliseconds.
 */
object TaskBuilder {
    const val CONNECT_TIMEOUT = 15_000L
    const val READ_TIMEOUT = 30_000L
    const val WRITE_TIMEOUT = 30_000L
    const val CALL_TIMEOUT = 60_000L
}
