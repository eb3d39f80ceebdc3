package entity

/**
 * Stored showcase row of the options database.
 */
data class ShowcaseEntity(
    val id: Long,
    val timestamp: String,
    val groupCount: Long,
    val isFirstLoad: Long,
    val versionCheckTimestamp: Long,
    val serverJson: String?
)
