/*
 * On the worker thread, reads the landscapes listed in a location's server info and tracks which
 * of them the user has already been notified about. Both functions look up each short id in
 * LandscapeInfoCollection through LandscapeServer.resolveFenneRenUrl and skip ids that have no
 * info.
 */
package yo.lib.mp.model

import app.core2.workerThread
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCollection

object LocationLandscapeUtil {
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        workerThread.checkThread()
        if (locationId == null) return arrayOf()
        val geoLocationInfo = LocationInfoCollection.get(locationId)
        val landscapes = geoLocationInfo.serverInfo.landscapeItems
        if (landscapes != null && landscapes.isNotEmpty()) {
            val result: MutableList<String> = ArrayList()
            for (landscapeItem in landscapes) {
                // A server item without a short id makes checkNotNull throw instead of being
                // skipped.
                val shortId = checkNotNull(landscapeItem.shortId)
                val landscapeInfo = LandscapeInfoCollection.get(LandscapeServer.resolveFenneRenUrl(shortId)) ?: continue
                if (!landscapeInfo.isNotified) {
                    result.add(shortId)
                }
            }
            // Returns short ids, not resolved urls, in the server's order.
            return result.toTypedArray()
        }
        return arrayOf()
    }

    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        workerThread.checkThread()
        if (locationId == null) return
        val geoLocationInfo = LocationInfoCollection.get(locationId)
        val landscapes = geoLocationInfo.serverInfo.landscapeItems ?: return
        if (landscapes.size == 0) return
        for (landscapeItem in landscapes) {
            val shortId = checkNotNull(landscapeItem.shortId)
            val landscapeInfo = LandscapeInfoCollection.get(LandscapeServer.resolveFenneRenUrl(shortId)) ?: continue
            if (!landscapeInfo.isNotified) {
                landscapeInfo.isNotified = true
                landscapeInfo.apply()
            }
        }

        // The collection is applied once, after every changed info has applied itself; an empty or
        // missing list returns before reaching this.
        LandscapeInfoCollection.apply()
    }
}
