/*
 * Walks every collected location and then the geolocation entry, applying each changed entry as
 * soon as it is rewritten. The location manager is invalidated and applied only once at the end,
 * and only if something changed.
 */
package app.landscape.source

import app.core2.logInfo
import app.util2.MiscHelper
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Update old landscape IDs referenced from the locations and geolocation with new once.
 * If the landscape ID is not changed, skip it.
 */
object LandscapeReferenceUpdater {
    fun updateLandscapeReferences(migratedIdMap: Map<String, String>) {
        logInfo("updateLandscapeReferences()")
        MiscHelper.flushCache()
        var apply = false
        // Iterates the id list returned by cloneCollectedIds, and looks up each location's info by
        // id.
        for (locationId in LocationInfoCollection.cloneCollectedIds()) {
            val locationInfo = LocationInfoCollection.get(locationId)
            val landscapeId = locationInfo.landscapeId
            if (migratedIdMap.containsKey(landscapeId)) {
                locationInfo.landscapeId = migratedIdMap[landscapeId]
                logInfo("updateLandscapeReferences: updating landscapeId=$landscapeId, locationId=$locationId")
                locationInfo.apply()
                apply = true
            }
        }

        val locationManager = YoModel.locationManager
        val geoLocationInfo = locationManager.geoLocationInfo
        val landscapeId = geoLocationInfo.landscape
        // The geolocation entry is handled separately from the collected locations, using the same
        // old-to-new map.
        if (migratedIdMap.containsKey(landscapeId)) {
            geoLocationInfo.landscape = migratedIdMap[landscapeId]
            logInfo("updateLandscapeReferences: updating landscapeId=$landscapeId in geolocation")
            geoLocationInfo.apply()
            apply = true
        }
        // The apply flag ensures the manager is refreshed once at most, however many references
        // changed.
        if (apply) {
            locationManager.invalidate()
            locationManager.apply()
        }
    }
}
