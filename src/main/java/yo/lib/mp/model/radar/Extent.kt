/*
 * Parses a geographic bounding box with a zoom range from capabilities JSON.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class Extent {
    @JvmField
    var minLat = 0.0
    @JvmField
    var maxLat = 0.0

    @JvmField
    var minLon = 0.0
    @JvmField
    var maxLon = 0.0

    @JvmField
    var minZoom = 0
    @JvmField
    var maxZoom = 0

    companion object {
        /**
         * Never returns null. An absent minZoom or maxZoom becomes 0, while the latitude and
         * longitude bounds come straight from JsonHelper.getDouble.
         */
        fun parseJson(json: JsonElement): Extent {
            return Extent().also {
                it.minLat = JsonHelper.getDouble(json, "minLat")
                it.maxLat = JsonHelper.getDouble(json, "maxLat")
                it.minLon = JsonHelper.getDouble(json, "minLon")
                it.maxLon = JsonHelper.getDouble(json, "maxLon")
                it.minZoom = JsonHelper.getIntOr(json, "minZoom", 0)
                it.maxZoom = JsonHelper.getIntOr(json, "maxZoom", 0)
            }
        }
    }
}
