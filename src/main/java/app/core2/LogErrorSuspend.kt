package app.core2

/**
 * Logs an error without stopping for it (no exception is raised).
 */
fun logErrorSuspend(text: String) {
    logError(text)
}
