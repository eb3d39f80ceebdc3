/*
 * Stores each location's JSON under its id through SQLDelight queries.
 */
package app.model

import com.squareup.sqldelight.Query

interface LocationDao {
    fun insert(locationId: String, json: String)

    fun delete(locationId: String)

    fun getAll(): Query<Location>
}
