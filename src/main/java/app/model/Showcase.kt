package app.model

/**
 * Row of the landscape_showcase table.
 */
data class Showcase(
    val id: Long,
    val timestamp: String,
    val group_count: Long,
    val is_first_load: Long,
    val version_check_timestamp: Long,
    val server_json: String?
)
