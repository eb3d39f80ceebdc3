package app.core2

suspend fun logErrorSuspend(text: String) {
    logError(text)
}
