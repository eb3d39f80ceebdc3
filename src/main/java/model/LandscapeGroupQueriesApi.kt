/*
 * Clears, inserts and lists landscape groups; each row holds two ids plus server and local JSON.
 */
package model

import entity.GroupEntity
import com.squareup.sqldelight.Query

/**
 * Queries of the landscape_group table.
 */
interface LandscapeGroupQueriesApi {
    fun clear()

    fun insert(group_id: Long, showcase_id: Long, server_json: String, local_json: String)

    fun getAll(): Query<GroupEntity>
}
