/*
 * Holds the depth settings of a landscape view in metres and shift units, starting from the
 * companion defaults and replaced only through readJson, since every setter is private.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonHelper

class DepthInfo {
    var nearMeters = NEAR_METERS
        private set
    var farMeters = FAR_METERS
        private set
    var horizonMeters = HORIZON_METERS
        private set
    var horizonStartDepth: Float = HORIZON_START_DEPTH
        private set
    var horizonGraphShiftX: Float = HORIZON_GRAPH_SHIFT_X
        private set

    /**
     * Every field is assigned on each call, from its key or from the matching constant given as
     * fallback, so no value from an earlier call is kept.
     */
    fun readJson(json: JsonElement) {
        nearMeters = JsonHelper.getFloatOr(json, "nearMeters", NEAR_METERS)
        farMeters = JsonHelper.getFloatOr(json, "farMeters", FAR_METERS)
        horizonMeters = JsonHelper.getFloatOr(json, "horizonMeters", HORIZON_METERS)
        horizonStartDepth = JsonHelper.getFloatOr(json, "horizonStartDepth", HORIZON_START_DEPTH)
        horizonGraphShiftX = JsonHelper.getFloatOr(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X)
    }

    companion object {
        private const val NEAR_METERS = 300f
        private const val FAR_METERS = 1500f
        private const val HORIZON_METERS = 0f
        private const val HORIZON_START_DEPTH = 1f
        private const val HORIZON_GRAPH_SHIFT_X = 5000f
    }
}
