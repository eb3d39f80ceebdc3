/*
 * Builds a station label of the form "<translated Weather station>: [simpleId ]name". The simple
 * id is included only when it is non-null and differs from the name.
 */
package yo.lib.mp.model.ui

import i18n.Strings
import yo.lib.mp.model.location.StationInfo

object StationsInfoSummaryUtil {
    fun buildStationSummary(stationInfo: StationInfo): String {
        val b = StringBuilder()
        b.append(stationInfo.name)
        val simpleId = stationInfo.simpleId
        if (simpleId != null && stationInfo.name != simpleId) {
            b.insert(0, simpleId + " ")
        }
        b.insert(0, Strings.translate("Weather station") + ": ")
        return b.toString()
    }
}
