/*
 * Keeps the landscape showcase in a table: clear empties it, insert adds a row, and getShowcase
 * reads the rows.
 */
package app.model

import entity.ShowcaseEntity
import com.squareup.sqldelight.Query

/**
 * Queries of the landscape_showcase table.
 */
interface ShowcaseDao {
    fun clear()

    fun insert(
        id: Long,
        timestamp: String,
        group_count: Long,
        is_first_load: Long,
        version_check_timestamp: Long,
        server_json: String?
    )

    fun getShowcase(): Query<ShowcaseEntity>
}
