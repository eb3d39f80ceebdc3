package entity

/**
 * Stored showcase group row of the options database; json holds the group's local state.
 */
data class GroupEntity(
    val id: Long,
    val groupId: Long,
    val showcaseId: Long,
    val serverJson: String,
    val json: String
)
