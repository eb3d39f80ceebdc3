package app.storage

import app.callback.BaseTransacter
import com.squareup.sqldelight.Query
import app.callback.QueryHelper
import com.squareup.sqldelight.db.SqlDriver
import querylist.QueryListFactory
import entity.GroupEntity as LandscapeGroup
import model.LandscapeGroupQueriesApi

/**
 * Manages the landscape_group table, where rows hold a group id, a showcase id and two JSON
 * strings. clear deletes every row and insert writes one row with INSERT OR REPLACE. Both then
 * notify this class's registered queries, so results from getAll are refreshed. getAll returns the
 * rows ordered by id, and LandscapeRowFactory turns each row into a GroupEntity unless the caller
 * passes its own mapper.
 */
internal class LandscapeGroupQueries(
  private val database: Database,
  private val driver: SqlDriver
) : BaseTransacter(driver), LandscapeGroupQueriesApi {
  public override fun clear() {
    // Every row is removed. The notification that follows lets live getAll queries see the empty
    // table.
    driver.execute(-49389719, """DELETE FROM landscape_group""", 0)
    notifyQueries(-49389719, { database.landscapeGroupQueries.getQueries() })
  }

  public override fun insert(
    group_id: Long,
    showcase_id: Long,
    server_json: String,
    local_json: String
  ) {
    // The id column is not bound here, yet getAll reads it back from column 0.
    driver.execute(-148641754, """
        |INSERT OR REPLACE INTO landscape_group(
        |    group_id,
        |    showcase_id,
        |    server_json,
        |    local_json
        |) VALUES(
        |    ?,?,?,?
        |)
        """.trimMargin(), 4) {
          bindLong(1, group_id)
          bindLong(2, showcase_id)
          bindString(3, server_json)
          bindString(4, local_json)
        }
    notifyQueries(-148641754, { database.landscapeGroupQueries.getQueries() })
  }

  public override fun getAll(): Query<LandscapeGroup> = getAllMapped(LandscapeRowFactory)

  /**
   * The mapper gets the columns by position: 0 id, 1 group_id, 2 showcase_id, 3 server_json and 4
   * local_json. A NULL in any of them throws at !!.
   */
  public fun <T: Any> getAllMapped(mapper: (
    id: Long,
    group_id: Long,
    showcase_id: Long,
    server_json: String,
    local_json: String,
  ) -> T): Query<T> = QueryHelper.createQuery(-214216744, queries, driver, "LandscapeGroup.sq",
      "getAll", """SELECT * FROM landscape_group ORDER BY id""") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!
    )
  }

  public fun getQueries(): List<Query<*>> = queries

  private val queries: MutableList<Query<*>> = QueryListFactory.create()

  /**
   * Implementing Function5 lets this object be passed straight to getAllMapped. invoke forwards
   * each argument to createRow in the same order.
   */
  private object LandscapeRowFactory : Function5<Long, Long, Long, String, String,
      LandscapeGroup> {
    public fun createRow(
      id: Long,
      group_id: Long,
      showcase_id: Long,
      server_json: String,
      local_json: String,
    ): LandscapeGroup = LandscapeGroup(
      id,
      group_id,
      showcase_id,
      server_json,
      local_json
    )

    public override operator fun invoke(
      id: Long,
      group_id: Long,
      showcase_id: Long,
      server_json: String,
      local_json: String,
    ): LandscapeGroup = createRow(id, group_id, showcase_id, server_json, local_json)
  }
}
