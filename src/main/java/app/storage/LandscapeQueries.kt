/*
 * Maps the landscape table onto LandscapeDao through SQLDelight. delete and insert each run one
 * statement on the shared driver. getAll builds a lazy Query whose rows become Landscape records
 * through LandscapeCreator, or through any mapper a caller passes to createQuery. A Query created
 * here registers in allQueries while it has listeners, and every write then calls notifyQueries so
 * those live queries re-run. Because notification goes through TransacterImpl, writes made inside
 * an open transaction have their notifications held until that transaction ends.
 */
package app.storage

import database.LandscapeRecord as Landscape
import app.model.LandscapeDao
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class LandscapeQueries(
    private val database: Database,
    private val driver: SqlDriver
) : TransacterImpl(driver), LandscapeDao {
    /**
     * Both lists are copy-on-write, so a query can add or remove itself as a listener while a
     * notification is iterating over the list.
     */
    internal val changeQueries: MutableList<Query<*>> = copyOnWriteList()
    /**
     * Handed to every Query built by createQuery, which adds itself here while it has listeners;
     * both write methods notify this list together with changeQueries.
     */
    internal val allQueries: MutableList<Query<*>> = copyOnWriteList()

    /**
     * Removes the row whose landscape_id matches. A missing id deletes nothing but still triggers
     * the notification below.
     */
    public override fun delete(landscape_id: String): Unit {
        driver.execute(
            identifier = -468643783,
            sql = """DELETE FROM landscape WHERE landscape_id = ?""",
            parameters = 1
        ) {
            bindString(1, landscape_id)
        }
        // The lists are reached through database.landscapeQueries rather than this, so the
        // listeners registered on that instance are the ones told; the + builds a fresh combined
        // list each time.
        notifyQueries(-468643783) {
            database.landscapeQueries.allQueries + database.landscapeQueries.changeQueries
        }
    }

    /**
     * Writes one complete row. With INSERT OR REPLACE, a row that clashes with a uniqueness
     * constraint is deleted before this one is written, so every column must be supplied, not just
     * the changed ones.
     */
    public override fun insert(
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
    ): Unit {
        driver.execute(
            identifier = -316977849,
            sql = """
        |INSERT OR REPLACE INTO landscape(
        |    landscape_id,
        |    is_new,
        |    is_notified,
        |    like_status,
        |    is_reload_pending,
        |    timestamp,
        |    portrait_info,
        |    landscape_info,
        |    files_expiration_gmt,
        |    trial_days_counter,
        |    is_trial_day_notification_pending,
        |    trial_timestamp,
        |    server_json,
        |    views_json,
        |    custom_json,
        |    is_rewarded_trial,
        |    open_counter
        |) VALUES(
        |    ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?
        |)
      """.trimMargin(),
            parameters = 17
        ) {
            // Bind indexes are 1-based and follow the column list above. timestamp, portrait_info,
            // landscape_info and the three JSON values may be null and are then stored as SQL
            // NULL.
            bindString(1, landscape_id)
            bindLong(2, is_new)
            bindLong(3, is_notified)
            bindLong(4, like_status)
            bindLong(5, is_reload_pending)
            bindLong(6, timestamp)
            bindString(7, portrait_info)
            bindString(8, landscape_info)
            bindLong(9, files_expiration_gmt)
            bindLong(10, trial_days_counter)
            bindLong(11, is_trial_day_notification_pending)
            bindLong(12, trial_timestamp)
            bindString(13, server_json)
            bindString(14, views_json)
            bindString(15, custom_json)
            bindLong(16, is_rewarded_trial)
            bindLong(17, open_counter)
        }
        notifyQueries(-316977849) {
            database.landscapeQueries.allQueries + database.landscapeQueries.changeQueries
        }
    }

    /**
     * Nothing runs until the caller executes the query. Rows come back sorted by landscape_id as
     * text, so "a10" sorts before "a2".
     */
    public override fun getAll(): Query<Landscape> = createQuery(LandscapeCreator::create)

    /**
     * Cursor indexes are 0-based and read the SELECT * columns by position, so the table's column
     * order must match the mapper's parameters. For example, landscape_info, bound at 8 in insert,
     * is read here from index 7. Every !! column throws NullPointerException if its stored value
     * is NULL.
     */
    public fun <T : Any> createQuery(
        mapper: (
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
        ) -> T
    ): Query<T> = Query(-382552839, allQueries, driver, "Landscape.sq", "getAll", """
    |SELECT *
    |FROM landscape
    |ORDER BY landscape_id
  """.trimMargin()) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getLong(5),
            cursor.getString(6),
            cursor.getString(7),
            cursor.getLong(8)!!,
            cursor.getLong(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!,
            cursor.getString(12),
            cursor.getString(13),
            cursor.getString(14),
            cursor.getLong(15)!!,
            cursor.getLong(16)!!
        )
    }

    /**
     * Default mapper for getAll; it passes the seventeen column values into a Landscape record in
     * the same order they were read.
     */
    private object LandscapeCreator {
        fun create(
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
        ): Landscape = Landscape(landscape_id,
                                 is_new,
                                 is_notified,
                                 like_status,
                                 is_reload_pending,
                                 timestamp,
                                 portrait_info,
                                 landscape_info,
                                 files_expiration_gmt,
                                 trial_days_counter,
                                 is_trial_day_notification_pending,
                                 trial_timestamp,
                                 server_json,
                                 views_json,
                                 custom_json,
                                 is_rewarded_trial,
                                 open_counter)
    }
}
