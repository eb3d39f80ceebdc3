/*
 * Creates and opens the options database through SQLDelight. The interface gives callers one query
 * object per table and the transaction methods of Transacter. The companion is the only way to
 * obtain an instance or the schema, and the implementation stays private. The schema's create step
 * builds all six tables on an empty database. Booleans are stored as INTEGER columns, since SQLite
 * has no boolean type.
 */
package optionsdb

import app.storage.AppdataFilesQueries
import app.storage.Database
import app.storage.JsonMapQueries
import app.storage.LandscapeGroupQueries
import app.storage.LandscapeQueries
import app.storage.LandscapeShowcaseQueries
import app.storage.LocationQueries
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver

/**
 * The options database (options.db): locations, landscapes, showcase, appdata files and JSON
 * values by id.
 */
internal interface OptionsDatabase : Database, Transacter {
    /**
     * Callers write OptionsDatabase.Schema to hand to a driver, and OptionsDatabase(driver) to
     * open the database. Neither needs the private implementation class by name.
     */
    companion object {
        val Schema: SqlDriver.Schema
            get() = OptionsDatabaseImpl.Schema

        /**
         * Each call builds a new implementation with its own set of query objects over the given
         * driver.
         */
        operator fun invoke(driver: SqlDriver): OptionsDatabase = OptionsDatabaseImpl(driver)
    }
}

/**
 * TransacterImpl supplies transaction handling over the driver. Each query object receives this
 * instance as its transacter, so queries issued inside a transaction run as part of it.
 */
private class OptionsDatabaseImpl(driver: SqlDriver) : TransacterImpl(driver), OptionsDatabase {
    override val locationQueries = LocationQueries(this, driver)
    override val appdataFilesQueries = AppdataFilesQueries(this, driver)
    override val jsonMapQueries = JsonMapQueries(this, driver)
    override val landscapeQueries = LandscapeQueries(this, driver)
    override val landscapeShowcaseQueries = LandscapeShowcaseQueries(this, driver)
    override val landscapeGroupQueries = LandscapeGroupQueries(this, driver)
    /**
     * This query holder is built without the driver, unlike the table queries above.
     */
    override val showcaseDependentQueries = Database.ShowcaseDependentQueries()

    /**
     * Describes the database as SQLDelight sees it: its current version and the SQL that builds
     * it.
     */
    object Schema : SqlDriver.Schema {
        override val version: Int
            get() = 1

        override fun create(driver: SqlDriver) {
            // In each statement trimMargin strips everything up to and including the leading '|'
            // on every line. The null identifier means the statement is not cached, and 0 means it
            // binds no parameters.
            driver.execute(null, """
                |CREATE TABLE location (
                |    locationId TEXT NOT NULL PRIMARY KEY,
                |    json TEXT NOT NULL
                |)
                """.trimMargin(), 0)
            driver.execute(null, """
                |CREATE TABLE appdata_files (
                |    file_path TEXT NOT NULL PRIMARY KEY,
                |    expiration_gmt TEXT NOT NULL
                |)
                """.trimMargin(), 0)
            driver.execute(null, """
                |CREATE TABLE json_map (
                |    id TEXT NOT NULL PRIMARY KEY,
                |    json TEXT NOT NULL
                |)
                """.trimMargin(), 0)
            // Has one row per landscape id. Columns ending in _json or _info hold JSON text and
            // may be NULL; the counters and timestamps are NOT NULL.
            driver.execute(null, """
                |CREATE TABLE landscape (
                |    landscape_id TEXT NOT NULL PRIMARY KEY,
                |    is_new INTEGER NOT NULL,
                |    is_notified INTEGER NOT NULL,
                |    like_status INTEGER NOT NULL,
                |    is_reload_pending INTEGER NOT NULL,
                |    timestamp INTEGER,
                |    portrait_info TEXT,
                |    landscape_info TEXT,
                |    files_expiration_gmt INTEGER NOT NULL,
                |    trial_days_counter INTEGER NOT NULL,
                |    is_trial_day_notification_pending INTEGER NOT NULL,
                |    trial_timestamp INTEGER NOT NULL,
                |    server_json TEXT,
                |    views_json TEXT,
                |    custom_json TEXT,
                |    is_rewarded_trial INTEGER NOT NULL,
                |    open_counter INTEGER NOT NULL
                |)
                """.trimMargin(), 0)
            // The id is an INTEGER PRIMARY KEY given by the caller, not generated.
            driver.execute(null, """
                |CREATE TABLE landscape_showcase (
                |    id INTEGER NOT NULL PRIMARY KEY,
                |    timestamp TEXT NOT NULL,
                |    group_count INTEGER NOT NULL,
                |    is_first_load INTEGER NOT NULL,
                |    version_check_timestamp INTEGER NOT NULL,
                |    server_json TEXT
                |)
                """.trimMargin(), 0)
            // The id is generated by AUTOINCREMENT, so ids of deleted groups are never reused. No
            // foreign key is declared, so the schema does not tie showcase_id to
            // landscape_showcase.id.
            driver.execute(null, """
                |CREATE TABLE landscape_group (
                |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
                |    group_id INTEGER NOT NULL,
                |    showcase_id INTEGER NOT NULL,
                |    server_json TEXT NOT NULL,
                |    local_json TEXT NOT NULL
                |)
                """.trimMargin(), 0)
        }

        // Does nothing for any pair of versions, so the tables keep the shape that create gave
        // them.
        override fun migrate(driver: SqlDriver, oldVersion: Int, newVersion: Int) {
        }
    }
}
