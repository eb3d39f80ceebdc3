package app.activity2

/**
 * Why the storage permission wizard is started.
 */
enum class RestoreReason {
    SAVE_LANDSCAPE,
    MIGRATION,
    RESTORATION
}
