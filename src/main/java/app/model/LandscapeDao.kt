/*
 * Declares the landscape table's queries, keyed by landscape_id. getAll returns a SQLDelight Query
 * of LandscapeRecord rows.
 */
package app.model

import database.LandscapeRecord
import com.squareup.sqldelight.Query

/**
 * Queries of the landscape table.
 */
interface LandscapeDao {
    fun delete(landscape_id: String)

    /**
     * Flags such as is_new are passed as Long because SQLite has no boolean type.
     */
    fun insert(
        landscape_id: String,
        is_new: Long,
        is_notified: Long,
        like_status: Long,
        is_reload_pending: Long,
        timestamp: Long?,
        portrait_info: String?,
        landscape_info: String?,
        files_expiration_gmt: Long,
        trial_days_counter: Long,
        is_trial_day_notification_pending: Long,
        trial_timestamp: Long,
        server_json: String?,
        views_json: String?,
        custom_json: String?,
        is_rewarded_trial: Long,
        open_counter: Long
    )

    fun getAll(): Query<LandscapeRecord>
}
