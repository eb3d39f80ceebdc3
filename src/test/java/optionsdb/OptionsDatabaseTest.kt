/*
 * Runs the five query groups of OptionsDatabase against an Android SQLite driver on Robolectric
 * and reads what each insert stored. Each group gets at least one insert followed by a read.
 */
package optionsdb

import com.squareup.sqldelight.android.AndroidSqliteDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The schema fits the given queries: what each table stores is read back.
 */
@RunWith(RobolectricTestRunner::class)
class OptionsDatabaseTest {
    @Test
    fun rowsAreStoredAndReadBack() {
        // A null database name makes the driver open an in-memory database, so each run starts
        // with empty tables.
        val db = OptionsDatabase(AndroidSqliteDriver(OptionsDatabase.Schema, RuntimeEnvironment.getApplication(), null))

        db.locationQueries.insert("gn:2", """{"id":"gn:2"}""")
        db.locationQueries.insert("gn:1", """{"id":"gn:1"}""")
        // A second insert with the same id replaces that row: after this and the delete, one row
        // is left, and it holds the newer JSON.
        db.locationQueries.insert("gn:1", """{"id":"gn:1","name":"x"}""")
        db.locationQueries.delete("gn:2")
        val locations = db.locationQueries.getAll().executeAsList()
        assertEquals(listOf("gn:1"), locations.map { it.locationId })
        assertEquals("""{"id":"gn:1","name":"x"}""", locations[0].json)

        db.jsonMapQueries.insert("location", "{}")
        assertEquals("{}", db.jsonMapQueries.get("location").executeAsOne().value)
        // A key that was never inserted gives no row, so executeAsOneOrNull returns null instead
        // of throwing.
        assertNull(db.jsonMapQueries.get("other").executeAsOneOrNull())

        db.appdataFilesQueries.insertFile("landscape/a", "2026-12-20T10:00:00")
        assertEquals("2026-12-20T10:00:00", db.appdataFilesQueries.getAll().executeAsOne().expirationGmt)

        db.landscapeGroupQueries.insert(3, 1, "{}", "{}")
        assertEquals(1, db.landscapeGroupQueries.getAll().executeAsList().size)
        db.landscapeShowcaseQueries.insert(1, "2026-12-13", 2, 1, 0, null)
        assertEquals(1, db.landscapeShowcaseQueries.getShowcase().executeAsList().size)
    }
}
