/*
 * Copies the "random" child of the backup's "locationManager" object into the options jsonMap
 * table under the "landscape" key. doNeed requires the JSON to be present and to contain
 * "locationManager". doRun serializes that child and inserts it in one transaction.
 */
package app.location.migration

import app.core2.getTaskScheduler
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import kotlinx.serialization.json.JsonObject

/**
 * Restore locationManager/random object into database.
 */
class LocationManagerRestoreTask(private val json: JsonObject?)
    : CoroutineTask(getTaskScheduler()) {

    override fun doNeed(): Boolean {
        val json = json ?: return false
        return JsonHelper.getByPath(json, "locationManager") != null
    }

    override fun doRun() {
        restoreLocationManager()
    }

    private fun restoreLocationManager() {
        // Only the nested "random" object is stored, and the other fields of locationManager are
        // not restored.
        val locationManagerRandomJson = JsonHelper.getByPath(JsonHelper.getByPath(json, "locationManager"), "random")
        val locationManagerRandomPayload = JsonHelper.encodePretty(locationManagerRandomJson)
        val db = MpOptionsDatabaseAccess.db
        db.transaction {
            db.jsonMapQueries.insert("landscape", locationManagerRandomPayload)
        }
    }
}
