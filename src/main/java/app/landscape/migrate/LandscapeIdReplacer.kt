/*
 * Replaces landscape ids in saved location records and the geolocation record, using a
 * caller-supplied test and mapping. Each matching location is logged, changed and applied one by
 * one, then the geolocation gets the same treatment. The collection and the location manager are
 * applied once at the end.
 */
package app.landscape.migrate

import app.core2.writeLog
import app.util2.MiscHelper
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

class LandscapeIdReplacer {
    fun replaceLandscapeIds(condition: (id: String)-> Boolean, replace: (id: String)-> String) {
        MiscHelper.flushCache()
        val map = LocationInfoCollection.getMap()
        for((_,locationInfo) in map.entries) {
            // Locations that have no landscape id are skipped and left unchanged.
            val landscapeId = locationInfo.landscapeId ?: continue
            if (!condition(landscapeId)) continue
            val id = replace(landscapeId)
            writeLog("LandscapeIdReplacer", "replace: location landscapeId $landscapeId with $id")
            locationInfo.setLandscapeId(id)
            locationInfo.apply()
        }
        val locationManager = YoModel.locationManager
        val geoLocationInfo = locationManager.geoLocationInfo
        val geoLandscape = geoLocationInfo.landscape
        // A missing geolocation landscape is left alone, and the test is never called for it.
        if (geoLandscape != null && condition(geoLandscape)) {
            val id = replace(geoLandscape)
            writeLog("LandscapeIdReplacer", "replace: geolocation landscapeId $geoLandscape with $id")
            geoLocationInfo.landscape = id
            geoLocationInfo.apply()
        }
        LocationInfoCollection.apply()
        locationManager.apply()
    }

}
