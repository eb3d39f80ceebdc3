/*
 * Picks which landscape to show for a location and saves landscape options.
 * findLandscapeIdForLocationId turns a location into a landscape id, falling back to the
 * geolocation's auto-detected landscape or "com.yowindow.village". resolveLandscapeId then swaps
 * "#random" for the random controller's current id. Saving is deferred: invalidate() marks the
 * state dirty, and a later apply() writes the random controller's JSON once through a repository
 * task.
 */
package yo.lib.mp.model

import app.core2.workerThread
import platform.FeatureFlags
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.RandomLandscapeController
import yo.lib.mp.model.location.LocationInfoCollection

class LandscapeManager {
    val randomController = RandomLandscapeController(this)

    private var isInvalid = false

    /**
     * Only the random controller adds keys here, so the written options object holds just its
     * entries.
     */
    private fun save() {
        val parts = HashMap<String, JsonElement>()
        randomController.writeJson(parts)
        val s = JsonHelper.encodePretty(JsonObject(parts))
        LandscapeRepository.WriteOptionsJsonTask(s).start()
    }

    fun apply() {
        // Any number of invalidate() calls between two apply() calls give a single save; the flag
        // is cleared before saving.
        if (!isInvalid) return
        isInvalid = false
        save()
    }

    fun invalidate() {
        isInvalid = true
    }

    fun findLandscapeIdForLocationId(locationId: String): String {
        workerThread.checkThread()
        val locationManager = YoModel.locationManager
        val cityId = locationManager.resolveCityIdOrNull(locationId)
        // When no location info is found, the result is the village landscape and none of the
        // geolocation rules below are applied.
        val info = LocationInfoCollection.getOrNull(cityId) ?: return "com.yowindow.village"
        var landscapeId = info.findLandscapeId()
        val geoLocationInfo = locationManager.geoLocationInfo
        val autoDetectLandscape = geoLocationInfo.landscape

        val isHome = locationId == "#home"
        val isMyLocation = isHome && locationManager.isGeoLocationEnabled()
        val isGlobal = "#global" == landscapeId

        // Example: a location set to "#global", with geolocation on and an auto-detected "x",
        // gives "x"; with geolocation off it gives the village landscape.
        if (isGlobal) {
            landscapeId = if (locationManager.isGeoLocationEnabled() && autoDetectLandscape != null) autoDetectLandscape else "com.yowindow.village"
        }

        // Applies only to "#home" with geolocation enabled. With the home-only flag the location's
        // own landscape is ignored; otherwise the auto-detected one fills a missing or global id.
        if (isMyLocation) {
            if (FeatureFlags.isHomeOnlyLandscape()) {
                return autoDetectLandscape ?: "com.yowindow.village"
            } else if ((landscapeId == null || isGlobal) && autoDetectLandscape != null) {
                landscapeId = autoDetectLandscape
            }
        }

        return landscapeId ?: "com.yowindow.village"
    }

    fun resolveLandscapeId(abstractLandscapeId: String): String {
        workerThread.checkThread()
        var landscapeId = abstractLandscapeId
        // Only "#random" is expanded; every other id passes through unchanged.
        if (abstractLandscapeId == "#random") {
            landscapeId = randomController.currentId
        }
        return landscapeId
    }

    fun resolveLandscapeIdForLocationId(locationId: String): String {
        workerThread.checkThread()
        return resolveLandscapeId(findLandscapeIdForLocationId(locationId))
    }

    fun resolveLandscapeIdOrNull(abstractLandscapeId: String?): String? {
        workerThread.checkThread()
        if (abstractLandscapeId == null) return null
        return resolveLandscapeId(abstractLandscapeId)
    }

    fun start() {
        workerThread.checkThread()
        randomController.start()
    }
}
