/*
 * Stores JSON strings keyed by locationId behind LocationDao. insert and delete write through the
 * shared driver and then notify the live queries of this instance. getAll returns every row,
 * sorted by locationId, as Location objects.
 */
package app.storage

import app.model.Location
import app.model.LocationDao
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class LocationQueries(
    private val database: Database,
    private val driver: SqlDriver
) : TransacterImpl(driver), LocationDao {
    internal val changeQueries: MutableList<Query<*>> = copyOnWriteList()
    internal val allQueries: MutableList<Query<*>> = copyOnWriteList()

    /**
     * INSERT OR REPLACE makes a repeated insert overwrite the stored row rather than fail when it
     * clashes with a uniqueness constraint.
     */
    public override fun insert(locationId: String, json: String): Unit {
        driver.execute(
            identifier = 736958039,
            sql = """INSERT OR REPLACE INTO location(locationId, json) VALUES(?,?)""",
            parameters = 2
        ) {
            bindString(1, locationId)
            bindString(2, json)
        }
        notifyQueries(736958039) {
            database.locationQueries.allQueries + database.locationQueries.changeQueries
        }
    }

    public override fun delete(locationId: String): Unit {
        driver.execute(
            identifier = 585292105,
            sql = """DELETE FROM location WHERE locationId = ?""",
            parameters = 1
        ) {
            bindString(1, locationId)
        }
        // Like insert, delete notifies even when no row matched.
        notifyQueries(585292105) {
            database.locationQueries.allQueries + database.locationQueries.changeQueries
        }
    }

    public override fun getAll(): Query<Location> = createQuery(LocationCreator::create)

    /**
     * Both columns are asserted non-null, so a NULL locationId or json in the table throws while
     * that row is being mapped.
     */
    public fun <T : Any> createQuery(mapper: (locationId: String, json: String) -> T): Query<T> =
        Query(671383049, allQueries, driver, "Location.sq", "getAll", """
    |SELECT *
    |FROM location
    |ORDER BY locationId
  """.trimMargin()) { cursor ->
        mapper(cursor.getString(0)!!, cursor.getString(1)!!)
    }

    private object LocationCreator {
        fun create(locationId: String, json: String): Location = Location(locationId, json)
    }
}
