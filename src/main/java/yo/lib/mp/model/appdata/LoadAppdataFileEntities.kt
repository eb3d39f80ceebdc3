/*
 * Reads every appdata file row synchronously in doStart and finishes at once; getEntities returns
 * an empty list until then.
 */
package yo.lib.mp.model.appdata

import model.AppdataFile
import rs.lib.mp.task.Task2
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Reads the appdata file records from the options database.
 */
class LoadAppdataFileEntities : Task2() {
    private var entities: List<AppdataFile> = emptyList()

    fun getEntities(): List<AppdataFile> = entities

    override fun doStart() {
        entities = MpOptionsDatabaseAccess.db.appdataFilesQueries.getAll().executeAsList()
        done()
    }
}
