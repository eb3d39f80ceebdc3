/*
 * Restores saved locations from the backup's locations.location array into the locations table.
 * doNeed checks that both levels exist. restoreLocations first turns each array element that has a
 * usable server id into a parcel of id and pretty JSON. It then inserts all parcels in a single
 * transaction, so every element is parsed before any row is written.
 */
package app.location.migration

import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.CoroutineTask
import app.core2.getTaskScheduler
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationRepository
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Restore locations from locations/location[] into database.
 */
class LocationsRestoreTask(private val json: JsonObject?) : CoroutineTask(getTaskScheduler()) {

    override fun doNeed(): Boolean {
        val json = json ?: return false
        val locations = JsonHelper.getObject(json, "locations") ?: return false
        return JsonHelper.getArray(locations, "location") != null
    }

    override fun doRun() {
        restoreLocations()
    }

    private fun restoreLocations() {
        val locations = JsonHelper.getObject(json, "locations") ?: return
        val locationArray = JsonHelper.getArray(locations, "location") ?: return
        val parcels = mutableListOf<LocationRepository.LocationInfoParcel>()
        val locationCount = locationArray.size
        for (i in 0 until locationCount) {
            // jsonObject throws if an element is not a JSON object, which ends the restore before
            // any insert happens.
            val locationJson = locationArray[i].jsonObject
            val serverJson = JsonHelper.getObject(locationJson, "server")
            // The id comes from the element's "server" object, and normalizeIdOrNull decides which
            // ids are kept.
            val locationId = LocationId.normalizeIdOrNull(JsonHelper.getStringOrNull(serverJson, "id"))
            // Elements with a missing or rejected id are skipped without any report.
            if (locationId == null) continue
            // The whole location object is stored, not just its "server" part.
            val json = JsonHelper.encodePretty(locationJson)
            val parcel = LocationRepository.LocationInfoParcel(locationId, json)
            parcels.add(parcel)
        }
        val locations_ = MpOptionsDatabaseAccess.db.locationQueries
        // All parcels go through one transaction, so the inserts are committed together.
        locations_.transaction {
            for (parcel in parcels) {
                locations_.insert(parcel.id, parcel.json)
            }
        }
    }
}
