/*
 * Normalizes station ids for locations whose "current" provider is "aeris", then applies every
 * change and records that the migration ran. Each entry in LocationInfoCollection that has station
 * info is visited. A "pws:" prefix is stripped, and "PWS_" is added unless the id already starts
 * with "PWS_" or "MID_". A stationInfo delta is flagged when the id changed. All work finishes
 * synchronously before done() is called.
 */
package app.location.migration

import app.core2.logInfo
import app.core.AppHost
import log.Logger
import rs.lib.mp.task.Task2
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralSettings

class FixAerisStationPrefixesTask : Task2() {

    override fun doStart() {
        Logger.debug("FixAerisStationPrefixesTask.doStart()")
        val host = AppHost.getInstance()
        val model = host.model
        val manager = model.locationManager

        for ((key, value) in LocationInfoCollection.map) {
            val stationInfo = value.stationInfo ?: continue

            val providerId = value.getProviderId("current")
            logInfo("station, id=${stationInfo.id}, location=${value.getName()}, provider=${providerId}")
            if ("aeris" == providerId) {
                var id = stationInfo.id
                var isChanged = false
                // Example: "pws:KXYZ1" becomes "KXYZ1" here and then "PWS_KXYZ1" below, while
                // "MID_42" passes through both checks unchanged.
                if (id != null && id.startsWith("pws:")) {
                    logInfo("aeris \"pws:\" prefix stripped.")
                    id = id.substring(4)
                    isChanged = true
                }

                // indexOf(...) != 0 means the id does not start with that prefix, and the check is
                // case-sensitive.
                if (id != null && id.indexOf("PWS_") != 0 && id.indexOf("MID_") != 0) {
                    logInfo("aeris \"pws_\" prefix missing. Adding the prefix to StationInfo.id")
                    id = "PWS_" + id
                    isChanged = true
                }
                if (isChanged) {
                    logInfo("updating StationInfo.id with id=${id}")
                    stationInfo.id = id
                    value.requestDelta().stationInfo = true
                }
            }
            // This is applied for every entry that has station info, changed or not, and entries
            // without station info are skipped by the continue above.
            value.apply()
        }
        LocationInfoCollection.apply()
        manager.apply()

        // The flag is set only after the collection and the manager have been applied.
        GeneralSettings.isFixAerisStationPrefixesMigrated = true
        done()
    }
}
