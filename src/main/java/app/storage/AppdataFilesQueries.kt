/*
 * Wraps SQL access to the appdata_files table, which pairs file paths with expiration strings.
 * insertFile writes a row with INSERT OR REPLACE, which replaces any existing row that clashes on
 * a unique constraint, and then notifies the queries in this class's list under the same
 * identifier. getAll builds a query over every row. The caller's mapper turns each cursor row into
 * any type, and AppdataFile is the default.
 */
package app.storage

import app.callback.BaseTransacter
import com.squareup.sqldelight.Query
import app.callback.QueryHelper
import com.squareup.sqldelight.db.SqlDriver
import querylist.QueryListFactory
import model.AppdataFile
import model.AppdataFilesQueriesApi

internal class AppdataFilesQueries(
  private val database: Database,
  private val driver: SqlDriver
) : BaseTransacter(driver), AppdataFilesQueriesApi {
  public override fun insertFile(file_path: String, expiration_gmt: String):
      Unit {
    driver.execute(-1021061042, """
        |INSERT OR REPLACE INTO appdata_files(
        |    file_path,
        |    expiration_gmt
        |) VALUES(
        |    ?,?
        |)
        """.trimMargin(), 2) {
          bindString(1, file_path)
          bindString(2, expiration_gmt)
        }
    // The notify lambda reads the list held by database.appdataFilesQueries, so listeners on that
    // instance are reached.
    notifyQueries(-1021061042, { database.appdataFilesQueries.getQueries() })
  }

  public override fun getAll(): Query<AppdataFile> = getAllMapped(FileRowFactory)

  /**
   * Columns are read by position, 0 for file_path and 1 for expiration_gmt. A NULL in either
   * column throws at the !! assertion.
   */
  public fun <T: Any> getAllMapped(mapper: (file_path: String, expiration_gmt: String) -> T):
      Query<T> = QueryHelper.createQuery(-1086636032, queries, driver, "AppdataFiles.sq", "getAll",
      """
      |SELECT *
      |FROM appdata_files
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun getQueries(): List<Query<*>> = queries

  /**
   * Passed to every query that getAllMapped creates and returned by getQueries for write
   * notifications.
   */
  private val queries: MutableList<Query<*>> = QueryListFactory.create()

  private object FileRowFactory : Function2<String, String, AppdataFile> {
    public override operator fun invoke(file_path: String, expiration_gmt: String):
        AppdataFile = AppdataFile(
      file_path,
      expiration_gmt
    )
  }
}
