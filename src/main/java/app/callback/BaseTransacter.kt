package app.callback

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

/**
 * Base of the generated-style query classes: transactions and query notification.
 */
abstract class BaseTransacter(driver: SqlDriver) : TransacterImpl(driver)
