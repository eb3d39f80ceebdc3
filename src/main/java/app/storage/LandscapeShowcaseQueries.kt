/*
 * Backs ShowcaseDao with the landscape_showcase table. clear empties the table, insert writes or
 * replaces a row, and getShowcase yields a lazy Query of at most one Showcase, built by
 * ShowcaseCreator or by a caller's mapper. Live showcase queries register in showcaseQueries. Both
 * writes notify that list through TransacterImpl, and clear also notifies a list owned by
 * showcaseDependentQueries.
 */
package app.storage

import entity.ShowcaseEntity as Showcase
import app.model.ShowcaseDao
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class LandscapeShowcaseQueries(
    private val database: Database,
    private val driver: SqlDriver
) : TransacterImpl(driver), ShowcaseDao {
    /**
     * Copy-on-write, so listeners can be added or removed while a notification is walking the
     * list.
     */
    internal val showcaseQueries: MutableList<Query<*>> = copyOnWriteList()

    public override fun clear(): Unit {
        driver.execute(
            identifier = 1341037563,
            sql = """DELETE FROM landscape_showcase""",
            parameters = 0
        )
        // Clearing also notifies the dependent queries held by showcaseDependentQueries, whereas
        // insert notifies only showcaseQueries. Queries in that other list therefore re-run after
        // clear but not after insert.
        notifyQueries(1341037563) {
            database.landscapeShowcaseQueries.showcaseQueries +
                    database.showcaseDependentQueries.dependentQueries
        }
    }

    public override fun insert(
        id: Long,
        timestamp: String,
        group_count: Long,
        is_first_load: Long,
        version_check_timestamp: Long,
        server_json: String?
    ): Unit {
        // INSERT OR REPLACE removes any row that clashes on a uniqueness constraint before writing
        // this one. timestamp is bound as text, and a null server_json is stored as NULL.
        driver.execute(
            identifier = -1631238956,
            sql = """
        |INSERT OR REPLACE INTO landscape_showcase(
        |    id,
        |    timestamp,
        |    group_count,
        |    is_first_load,
        |    version_check_timestamp,
        |    server_json
        |) VALUES(
        |    ?,?,?,?,?,?
        |)
      """.trimMargin(),
            parameters = 6
        ) {
            bindLong(1, id)
            bindString(2, timestamp)
            bindLong(3, group_count)
            bindLong(4, is_first_load)
            bindLong(5, version_check_timestamp)
            bindString(6, server_json)
        }
        notifyQueries(-1631238956) { database.landscapeShowcaseQueries.showcaseQueries }
    }

    public override fun getShowcase(): Query<Showcase> = createShowcaseQuery(ShowcaseCreator::create)

    /**
     * LIMIT 1 makes the query yield no row on an empty table and never more than one row. Columns
     * are read by position, and only server_json may be NULL; a NULL in any other column throws at
     * its !!.
     */
    public fun <T : Any> createShowcaseQuery(
        mapper: (
            id: Long,
            timestamp: String,
            group_count: Long,
            is_first_load: Long,
            version_check_timestamp: Long,
            server_json: String?
        ) -> T
    ): Query<T> = Query(-1158781976, showcaseQueries, driver, "LandscapeShowcase.sq", "getShowcase",
            """SELECT * FROM landscape_showcase ORDER BY 'id' LIMIT 1""") { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getString(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!,
            cursor.getLong(4)!!,
            cursor.getString(5)
        )
    }

    private object ShowcaseCreator {
        fun create(
            id: Long,
            timestamp: String,
            group_count: Long,
            is_first_load: Long,
            version_check_timestamp: Long,
            server_json: String?
        ): Showcase = Showcase(id,
                               timestamp,
                               group_count,
                               is_first_load,
                               version_check_timestamp,
                               server_json)
    }
}
