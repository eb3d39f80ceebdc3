/*
 * Builds a sqldelight Query from its parts in one call for the query classes; the mapper turns
 * each cursor row into a T.
 */
package app.callback

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver

object QueryHelper {
    fun <T : Any> createQuery(
        identifier: Int,
        queries: MutableList<Query<*>>,
        driver: SqlDriver,
        fileName: String,
        label: String,
        query: String,
        mapper: (SqlCursor) -> T
    ): Query<T> = Query(identifier, queries, driver, fileName, label, query, mapper)
}
