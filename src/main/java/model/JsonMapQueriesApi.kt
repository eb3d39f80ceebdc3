/*
 * Stores and reads JSON texts by id in the json_map table.
 */
package model

import com.squareup.sqldelight.Query

interface JsonMapQueriesApi {
    fun insert(id: String, json: String)

    fun get(id: String): Query<JsonMap>
}
