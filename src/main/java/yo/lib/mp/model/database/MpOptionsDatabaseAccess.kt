/*
 * Lazily opens the options database file 'options.db' on first access, through SqlDelight's
 * Android driver created with the generated schema.
 */
package yo.lib.mp.model.database

import optionsdb.OptionsDatabase

object MpOptionsDatabaseAccess {
    internal val db: OptionsDatabase by lazy {
        val driverFactory = SqlDelightDriverFactory()

        OptionsDatabase.invoke(
            driverFactory.createDriver(
                OptionsDatabase.Schema,
                "options.db"
            )
        )
    }
}
