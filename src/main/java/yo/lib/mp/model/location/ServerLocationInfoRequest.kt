/*
 * Describes a request for location info, made either by location id or by coordinates, with flags
 * for background and forced updates. The id constructor strips a leading "gn " prefix and rejects
 * "#home", while the coordinate constructor stores latitude and longitude. isValid records that an
 * id or coordinates were supplied. toString shows the id first, otherwise the coordinates, and
 * otherwise the validity flag.
 */
package yo.lib.mp.model.location

import app.core2.logError
import text.StringUtils

class ServerLocationInfoRequest {
    @JvmField
    var clientItem: String? = null
    var id: String? = null

    /**
     * True if latitude or longitude were defined with "setCoordinates()" call or if location id is defined
     */
    private var isValid = false
    /**
     * Defaults to 0; only the coordinate constructor and setCoordinates write these.
     */
    var latitude = 0f
        private set
    var longitude = 0f
        private set

    @JvmField
    var isBackground = false
    var isForceUpdate = false

    constructor(id: String) {
        // The id is stored first, so the "gn " prefix is stripped and "#home" is rejected.
        this.id = id
        this.id?.let {
            // An index of 0 means the prefix starts the id, so "gn 123" becomes "123".
            if (StringUtils.indexOf(it, "gn ") == 0) {
                this.id = it.substring(3)
            }
        }
        if ("#home" == this.id) {
            throw RuntimeException("Unexpected locationId: ${this.id}")
        }
        isValid = true
    }

    constructor(latitude: Float, longitude: Float) {
        id?.let {
            if (StringUtils.indexOf(it, "gn ") == 0) {
                this.id = it.substring(3)
            }
        }
        if ("#home" == this.id) {
            throw RuntimeException("Unexpected locationId: ${this.id}")
        }
        isValid = true
        this.latitude = latitude
        this.longitude = longitude
    }

    fun setCoordinates(latitude: Float, longitude: Float) {
        // If either value is NaN, the call is logged and changes nothing, so the earlier
        // coordinates and isValid stay as they were.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            this.latitude = latitude
            this.longitude = longitude
            isValid = true
            return
        }
        logError("setCoordinates(), unexpected params, lat=$latitude, lon=$longitude")
    }

    override fun toString(): String {
        val t = StringBuilder()
        id?.let {
            t.append("id=\"").append(it).append("\"")
        } ?: {
            // With no id, the coordinates are shown unless both are NaN; in that case only the
            // validity flag appears.
            if (!latitude.isNaN() || !longitude.isNaN()) {
                t.append("lat=").append(latitude).append(", lon=").append(longitude)
            } else {
                t.append("valid=").append(isValid)
            }
        }.invoke()
        return t.toString()
    }

    fun haveCoordinates(): Boolean {
        return !latitude.isNaN() && !longitude.isNaN()
    }

    companion object {
        const val AUTO = "auto"
    }
}
