/*
 * Stores JSON strings keyed by id in the json_map table. insert writes with INSERT OR REPLACE and
 * then notifies this class's registered queries. get returns a live query for one id, built as an
 * inner JsonMapQuery that can reach the driver and the shared queries list. Each time that query
 * executes, it runs the SELECT again with its id bound, so it sees the latest write.
 */
package app.storage

import app.callback.BaseTransacter
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import querylist.QueryListFactory
import model.JsonMap
import model.JsonMapQueriesApi

internal class JsonMapQueries(
  private val database: Database,
  private val driver: SqlDriver
) : BaseTransacter(driver), JsonMapQueriesApi {
  public override fun insert(id: String, json: String): Unit {
    driver.execute(-818840608, """
        |INSERT OR REPLACE INTO json_map(
        |    id,
        |    json
        |) VALUES(
        |    ?,?
        |)
        """.trimMargin(), 2) {
          bindString(1, id)
          bindString(2, json)
        }
    notifyQueries(-818840608, { database.jsonMapQueries.getQueries() })
  }

  public override fun `get`(id: String): Query<JsonMap> = getMapped(id, JsonRowFactory)

  /**
   * An id that isn't stored yields a query with no rows. For a row that exists, the mapper
   * receives column 0 as the id and column 1 as the JSON, and a NULL in either column throws.
   */
  public fun <T: Any> getMapped(id: String, mapper: (id: String, json: String) -> T): Query<T> =
      JsonMapQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun getQueries(): List<Query<*>> = queries

  private val queries: MutableList<Query<*>> = QueryListFactory.create()

  /**
   * The query is inner so that execute can use the outer driver and register in the outer queries
   * list.
   */
  private inner class JsonMapQuery<out T : kotlin.Any>(
    public val id: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(queries, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(407682959, """SELECT * FROM json_map WHERE id = ?""", 1) {
          bindString(1, id)
        }

    // This label is what the query shows when printed or logged.
    public override fun toString(): String = "JsonMap.sq:get"
  }

  private object JsonRowFactory : Function2<String, String, JsonMap> {
    public override operator fun invoke(id_: String, json: String): JsonMap = JsonMap(
      id_,
      json
    )
  }
}
