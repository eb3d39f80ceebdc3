/*
 * Builds the SqlDelight Android SQLite driver for a given schema and database name, bound to the
 * app's shared context.
 */
package yo.lib.mp.model.database

import app.core2.AppContext
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver

class SqlDelightDriverFactory {
    fun createDriver(schema: SqlDriver.Schema, dbName: String): SqlDriver {
        return AndroidSqliteDriver(schema, AppContext.instance.context, dbName)
    }
}
