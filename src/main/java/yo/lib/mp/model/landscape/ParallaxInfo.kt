/*
 * Holds parallax settings read from JSON: quality, focus, speedRps and an optional two-axis
 * radiusFactor. The setters are private, so readJson is the only writer. On every call it sets
 * each field, using the companion defaults for any missing key.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.Point3

class ParallaxInfo {

    var focus: Float = 0f
        private set

    var radiusFactor: Point3? = null
        private set

    var speedRps: Float = 0f
        private set

    var quality: Int = 1
        private set

    fun readJson(json: JsonElement) {
        quality = JsonHelper.getIntOr(json, "quality", QUALITY)
        focus = JsonHelper.getFloatOr(json, "focus", FOCUS)
        val radiusFactor = JsonHelper.getByPath(json, "radiusFactor")
        // Cleared first so that a radiusFactor from an earlier read never survives JSON that lacks
        // one.
        this.radiusFactor = null
        val radiusFactorJo = radiusFactor as? JsonObject
        if (radiusFactorJo != null) {
            val x = JsonHelper.getFloat(radiusFactorJo, "x")
            // A NaN axis aborts the read with the whole JSON in the message, after quality and
            // focus have already been updated.
            if (x.isNaN()) {
                throw NumberFormatException("x is unexpected, json..." + JsonHelper.encodePretty(json))
            }
            val y = JsonHelper.getFloat(radiusFactorJo, "y")
            if (y.isNaN()) {
                throw NumberFormatException("y is unexpected, json..." + JsonHelper.encodePretty(json))
            }
            this.radiusFactor = Point3(x, y)
        } else {
            // a single number applies to both axes
            JsonHelper.getFloatOr(json, "radiusFactor", Float.NaN).let {
                // For example, radiusFactor: 0.5 gives Point3(0.5, 0.5).
                if (!it.isNaN()) this.radiusFactor = Point3(it, it)
            }
        }
        val speedRps = JsonHelper.getFloatOr(json, "speedRps", SPEED_RPS)
        this.speedRps = speedRps
    }

    companion object {

        private const val FOCUS = 0f

        private const val QUALITY = 1

        /**
         * This is a mutable field, so changing it alters the default only for later readJson
         * calls.
         */
        @JvmField
        var SPEED_RPS = 0.25f
    }
}
