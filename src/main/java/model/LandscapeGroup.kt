package model

/**
 * Row of the landscape_group table.
 */
data class LandscapeGroup(
    val id: Long,
    val group_id: Long,
    val showcase_id: Long,
    val server_json: String,
    val local_json: String
)
