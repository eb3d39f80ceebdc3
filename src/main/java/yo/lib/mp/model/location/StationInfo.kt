/*
 * Holds one weather station's identity, kind, position and distance, and moves it to and from JSON
 * maps. Most setters check the owning thread through assertThread before storing, while fromJson
 * builds an instance with no thread controller. readJson fills the fields from a JsonObject and
 * writeJson puts them back into a mutable map. Aeris-style prefixes are removed from the name on
 * read, and from the id whenever cleanId or simpleId is asked for.
 */
package yo.lib.mp.model.location

import astro.riseset.GeoLocation
import app.core2.CrashReporter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.thread.SealableObject as ThreadBase
import rs.lib.mp.thread.ThreadController
import java.util.Locale

class StationInfo private constructor(threadController: ThreadController?) : ThreadBase(threadController) {
    var earthPosition: GeoLocation? = null
        set(value) {
            assertThread()
            field = value
        }
    var id: String? = null
        set(value) {
            assertThread()
            // When the value contains DEPRECATED_PWS_PREFIX anywhere, the first four characters
            // are dropped, so "pws:KXYZ1" is stored as "KXYZ1"; null stays null.
            field = value?.let {
                if (it.indexOf(DEPRECATED_PWS_PREFIX) == -1) return@let it
                return@let it.substring(4)
            }
        }
    var name: String? = null
        set(value) {
            assertThread()
            field = value
        }
    var type: String = TYPE_METAR

    var distanceKm = Float.NaN
        set(value) {
            assertThread()
            field = value
        }

    val cleanId: String?
        get() {
            return id?.let { simplifyId(it) }
        }

    val simpleId: String?
        get() = cleanId

    /**
     * Copies id, name, type and a copy of the position; distanceKm keeps its NaN default in the
     * new instance, which shares this one's thread controller.
     */
    fun copy(): StationInfo {
        val station = StationInfo(threadController)
        station.id = id
        station.name = name
        station.type = type
        station.earthPosition = earthPosition?.copy()
        return station
    }

    val isPws: Boolean
        get() {
            assertThread()
            // True for both pws and madis types; metar, the default, gives false.
            return type == TYPE_PWS || type == TYPE_MADIS
        }

    fun readJson(json: JsonObject?): Boolean {
        // Returns false and leaves the fields untouched when json is null or has no id; the
        // missing-id case also sends the whole object, pretty-printed, to CrashReporter. A missing
        // type falls back to metar.
        assertThread()
        if (json == null) return false
        val id = JsonHelper.getStringOrNull(json, "id")
        if (id == null) {
            CrashReporter.setString("json", JsonHelper.encodePretty(json))
            CrashReporter.recordException(IllegalArgumentException("id is null"))
            return false
        }
        this.id = id
        this.type = JsonHelper.getStringOrNull(json, "type") ?: TYPE_METAR
        this.name = JsonHelper.getStringOrNull(json, "name")?.let {
            simplifyName(it)
        }
        val latitude = JsonHelper.getFloat(json, "latitude")
        val longitude = JsonHelper.getFloat(json, "longitude")
        // Position is replaced only when both coordinates are numbers; otherwise any earlier
        // position stays.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            earthPosition = GeoLocation(latitude.toDouble(), longitude.toDouble())
        }
        distanceKm = JsonHelper.getFloat(json, "distance")
        return true
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelper.putString(map, "id", id)
        JsonHelper.putString(map, "name", name)
        JsonHelper.putString(map, "type", type)
        // Coordinates are written as strings, and only when a position is set.
        earthPosition?.let {
            JsonHelper.putString(map, "latitude", it.latitude.toString())
            JsonHelper.putString(map, "longitude", it.longitude.toString())
        }
        JsonHelper.putFloat(map, "distance", distanceKm)
    }

    override fun toString(): String {
        return "id=$id, name=$name"
    }

    companion object {
        const val AERIS_PWS_PREFIX = "PWS_"
        const val AERIS_MID_PREFIX = "MID_"

        // deprecated ID prefix format
        const val DEPRECATED_PWS_PREFIX = "pws:"

        const val TYPE_PWS = "pws"
        const val TYPE_METAR = "metar"
        const val TYPE_MADIS = "madis"

        @JvmStatic
        fun fromJson(json: JsonObject?): StationInfo? {
            val pws = StationInfo(null)
            return if (!pws.readJson(json)) null else pws
        }

        fun stripAerisPrefix(input: String): String {
            // Matches prefixes case-insensitively and only at the start, removing PWS_ before
            // MID_. So "pws_MID_123" becomes "123", while "MID_PWS_1" becomes "PWS_1". The rest
            // keeps its case.
            var s = input
            val upper = s.uppercase(Locale.ROOT)
            if (upper.indexOf(AERIS_PWS_PREFIX) == 0) {
                s = s.substring(AERIS_PWS_PREFIX.length)
            }
            val upper2 = s.uppercase(Locale.ROOT)
            if (upper2.indexOf(AERIS_MID_PREFIX) == 0) {
                s = s.substring(AERIS_MID_PREFIX.length)
            }
            return s
        }

        fun simplifyId(input: String): String {
            return stripAerisPrefix(input)
        }

        fun simplifyName(input: String): String {
            return stripAerisPrefix(input)
        }
    }
}
