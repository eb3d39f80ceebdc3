/*
 * Holds one location's server-side description (id, name, path, coordinates, time zone, season
 * map, provider ids, weather station and landscape items), read from and written back to JSON.
 * readServerNode fills the core fields and is called both by a constructor and by readJson, which
 * adds provider ids and the station. writeJson emits the same keys, so its output can be read
 * back. Almost every accessor calls assertThread, so use must stay on the thread that
 * SealableObject checks. Changing provider ids or the station sets isInvalid, and apply() clears
 * it.
 */
package yo.lib.mp.model.location

import app.core2.CrashReporter
import app.core2.logError
import app.time.TimeText
import astro.riseset.GeoLocation
import json.JsonCasts
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.SealableObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.climate.SeasonMap

class ServerLocationInfo : SealableObject {
    private var seasonMap: SeasonMap? = null
    /**
     * Offset as parsed by TimeText.parseTime; it stays 0 unless a non-NaN e_time_zone is read or
     * setContent copies a value.
     */
    var timeZone = 0f
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
        }
    /**
     * Comes from e_digest; discardDigest sets it to an empty string, not null.
     */
    var digest: String? = null
        get() {
            assertThread()
            return field
        }
        private set
    /**
     * Set only when the server's city differs from the location's own id; readServerNode drops a
     * city equal to the id.
     */
    var cityId: String? = null
        private set
    var cityDigest: String? = null
        private set
    /**
     * _id, _name, _path and _earthPosition are lateinit, so reading id, name, path or
     * earthPosition before readServerNode or setContent assigns them throws.
     */
    private lateinit var _id: String
    private lateinit var _name: String
    private lateinit var _path: String
    /**
     * Set to true by setProviderId, setStationInfo and discardDigest; only apply() sets it back to
     * false.
     */
    var isInvalid = false
        get() {
            assertThread()
            return field
        }
        private set
    private lateinit var _earthPosition: GeoLocation
    /**
     * NaN means no elevation; writeJson leaves the key out in that case.
     */
    var elevation = Double.NaN
    var featureCode: String? = null
        get() {
            assertThread()
            return field
        }
        private set
    private var _currentProviderId: String? = null
    private var _forecastProviderId: String? = null
    /**
     * Short id of the first landscape item whose geonameId equals this location's id; it stays
     * null when no item matches.
     */
    var landscapeId: String? = null
        get() {
            assertThread()
            return field
        }
        private set

    /**
     * Landscape items for the location.
     */
    var landscapeItems: Array<LandscapeItem>? = null
        get() {
            assertThread()
            return field
        }
    private var stationInfo: StationInfo? = null

    /**
     * When obj is given it is parsed immediately, so a missing id, name or path throws from the
     * constructor.
     */
    constructor(obj: JsonObject? = null): super() {
        if (obj != null) {
            readServerNode(obj)
        }
    }

    /**
     * Same as above, but the controller is passed to SealableObject.
     */
    constructor(obj: JsonObject? = null, e: ThreadController?): super(e) {
        if (obj != null) {
            readServerNode(obj)
        }
    }

    /**
     * Copies the items array, the items themselves are shared.
     */
    private fun cloneItems(items: Array<LandscapeItem>?): Array<LandscapeItem>? {
        if (items == null) return null
        val result = items.copyOf()
        var i = 0
        items.forEach {
            result[i] = items[i]
            i++
        }
        return result
    }

    /**
     * Picks the season layout by hemisphere: a latitude of 0 or more gets the first string and a
     * negative latitude the southern one. It reads earthPosition, so _earthPosition must already
     * be assigned.
     */
    private fun getDefaultSeasonMapText(): String {
        assertThread()
        return if (earthPosition.latitude >= 0) {
            "03.10:spring/06.01:summer/10.01:autumn/11.05:winter"
        } else "03.10:autumn/06.01:winter/08.01:spring/11.05:summer"
    }

    /**
     * Reads the "l" node of the landscapes object; it returns null and reports when "l" is
     * missing. Items without an id are reported with the location id and skipped, so the result
     * can be shorter than the input.
     */
    private fun readJsonLandscapes(obj: JsonObject): Array<LandscapeItem>? {
        assertThread()
        val node = JsonHelper.getByPath(obj, "l")
        if (node == null) {
            CrashReporter.recordException(IllegalArgumentException("\"l\" node missing"))
            return null
        }
        // A single landscape may come as an object instead of an array
        val array: JsonArray = if (node is JsonArray) {
            node
        } else {
            // A node that is neither an array nor an object makes this cast throw.
            JsonArray(arrayListOf(node as JsonObject))
        }
        val list = ArrayList<LandscapeItem>()
        for (element in array) {
            val itemObject = JsonCasts.toJsonObject(element)
            val info = LandscapeItem()
            val shortId = JsonHelper.getStringOrNull(itemObject, "id")
            if (shortId == null) {
                val name = "locationId"
                // this.id is readable here because readServerNode assigns _id before it reads
                // landscapes.
                CrashReporter.setString(name, this.id)
                CrashReporter.recordException(IllegalStateException("shortId is null"))
                continue
            }
            info.shortId = shortId
            info.name = JsonHelper.getStringOrNull(itemObject, "name")
            // geoname_id is normalized so readServerNode can compare it with the normalized
            // location id.
            info.geonameId = LocationId.normalizeIdOrNull(JsonHelper.getStringOrNull(itemObject, "geoname_id"))
            // A missing "v" gives version 1.
            info.version = JsonHelper.getIntOr(itemObject, "v", 1)
            val viewsArray = JsonHelper.getArray(itemObject, "views")
            if (viewsArray != null) {
                val viewsResult = Array<String>(viewsArray.size, {""})
                var i = 0
                viewsArray.forEach {
                    // Each view must be a JSON primitive; its content fills the next slot in
                    // order.
                    viewsResult[i] = JsonCasts.toJsonPrimitive(it).content
                    i++
                }

                info.views = viewsResult
            }
            list.add(info)
        }
        return list.toTypedArray()
    }

    /**
     * Writes landscapeItems under landscapes.l, the shape readJsonLandscapes reads, and writes
     * nothing when the items are null. The empty map and list are attached before they are filled,
     * so the output depends on JsonObject and JsonArray keeping the passed collections.
     */
    private fun writeJsonLandscapes(map: MutableMap<String, JsonElement>) {
        assertThread()
        val items = landscapeItems?: return
        val lMap = LinkedHashMap<String, JsonElement>()
        val name = "landscapes"
        map.put(name, JsonObject(lMap))
        val itemList = ArrayList<JsonElement>()
        lMap.put("l", JsonArray(itemList))
        for (item in items) {
            // An item that fails, for example one with an unassigned shortId, is reported and left
            // out, and the remaining items are still written.
            try {
                val itemMap = LinkedHashMap<String, JsonElement>()
                JsonHelper.putString(itemMap,"id", item.shortId)
                JsonHelper.putString(itemMap,"name", item.name)
                JsonHelper.putString(itemMap, "geoname_id", item.geonameId)
                JsonHelper.putInt(itemMap, "v", item.version)

                val itemViews = item.views
                if (itemViews != null) {
                    val viewsList = ArrayList<JsonElement>()
                    for (viewId in itemViews) {
                        val viewItem = JsonCasts.createPrimitive(viewId)
                        viewsList.add(viewItem)
                    }

                    val viewsArray = JsonArray(viewsList)
                    JsonHelper.putArray(itemMap, "views", viewsArray)
                }
                itemList.add(JsonObject(itemMap))
            } catch (e: Exception) {
                CrashReporter.recordException(e)
            }
        }
    }

    fun apply() {
        assertThread()
        isInvalid = false
    }

    /**
     * The copy is built with the constructor that takes no controller; setContent copies the
     * station, position and season map but shares the landscape items.
     */
    fun copy(): ServerLocationInfo {
        assertThread()
        val copy = ServerLocationInfo()
        copy.setContent(this)
        return copy
    }

    fun discardDigest() {
        assertThread()
        digest = ""
        isInvalid = true
    }

    /**
     * Finds corresponding landscape id
     */
    fun findLandscapeId(): String? {
        assertThread()
        val landscapeId = landscapeId
        // With no matched landscape, the airport feature code yields a fixed airport landscape id
        // and any other code gives null; a matched id is resolved through LandscapeServer.
        if (landscapeId == null) {
            return if ("AIRP" == featureCode) "com.yowindow.airport" else null
        }
        return LandscapeServer.resolveFenneRenUrl(landscapeId)
    }

    val earthPosition: GeoLocation
        get() {
            assertThread()
            return _earthPosition
        }

    val id: String
        get() {
            assertThread()
            return  _id
        }

    val name: String
        get() {
            assertThread()
            return  _name
        }

    val path: String
        get() {
            assertThread()
            return _path
        }

    fun getProviderId(requestId: String): String? {
        assertThread()
        // "current" and "forecast" come from the stored fields, "nowcasting" always returns a
        // fixed value, and any other request id is recorded and throws.
        return when (requestId) {
            "current" -> _currentProviderId
            "forecast" -> _forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> {
                CrashReporter.setString("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    val isDistrict: Boolean
        get() {
            assertThread()
            return cityId != null
        }

    /**
     * Returns readServerNode's result. When coordinates are missing that call returns false early,
     * but provider ids and the station are still read.
     */
    fun readJson(obj: JsonObject): Boolean {
        assertThread()
        val result = readServerNode(obj)
        _currentProviderId = JsonHelper.getStringOrNull(obj, "currentProviderId")
        _forecastProviderId = JsonHelper.getStringOrNull(obj, "forecastProviderId")

        val station = JsonHelper.getObject(obj, "station")
        // fromJson receives the station node, which may be null; setStationInfo sets isInvalid
        // only if the station really changed.
        setStationInfo(StationInfo.fromJson(station))
        val stationInfo = getStationInfo()
        // A station parsed without an id is kept, but it is reported together with this location's
        // id.
        if (stationInfo != null && stationInfo.id == null) {
            CrashReporter.setString("serverLocationId", id)
            CrashReporter.recordException(IllegalStateException("Station parse error, id is null"))
        }
        return result
    }

    /**
     * Fills data specific to server with parsed json properties.
     */
    fun readServerNode(obj: JsonObject): Boolean {
        assertThread()

        // The id is required: checkNotNull throws IllegalStateException when it is missing or does
        // not normalize.
        _id = checkNotNull(LocationId.normalizeIdOrNull(JsonHelper.getStringOrNull(obj, "id")))

        _name = JsonHelper.getStringOrNull(obj, "name") ?: throw IllegalStateException("name is null")

        _path = JsonHelper.getStringOrNull(obj, "path") ?: throw IllegalStateException("path is null")

        cityId = JsonHelper.getStringOrNull(obj, "city")
        // A city that equals the location itself is reported and dropped, so isDistrict stays
        // false for that location.
        if (LocationId.normalizeIdOrNull(id) == LocationId.normalizeIdOrNull(cityId)) {
            CrashReporter.setString("cityId", cityId)
            CrashReporter.recordException(IllegalStateException("cityId matches regionId"))
            cityId = null
        }

        cityDigest = JsonHelper.getStringOrNull(obj, "e_city_digest")
        val lat = JsonHelper.getFloat(obj, "latitude")
        val lon = JsonHelper.getFloat(obj, "longitude")
        // Missing coordinates end parsing with false. Position, elevation, time zone, season map,
        // digest, feature code and landscapes keep their earlier values, and on a first read
        // earthPosition stays unassigned.
        if (lat.isNaN() || lon.isNaN()) return false
        _earthPosition = GeoLocation(lat.toDouble(), lon.toDouble())

        elevation = JsonHelper.getFloat(obj, "elevation").toDouble()

        val tzString = JsonHelper.getStringOrNull(obj, "e_time_zone")
        val timeZone = TimeText.parseTime(tzString)
        // An unparseable time zone keeps the previous value, which is 0 on a fresh object.
        if (!timeZone.isNaN()) this.timeZone = timeZone

        var seasonText = JsonHelper.getStringOrNull(obj, "season_map")
        // The default depends on the hemisphere and needs the _earthPosition assigned above.
        if (seasonText == null) seasonText = getDefaultSeasonMapText()
        seasonMap = SeasonMap(seasonText)
        digest = JsonHelper.getStringOrNull(obj, "e_digest")
        featureCode = JsonHelper.getStringOrNull(obj, "feature_code")
        val landscapesObject = JsonHelper.getObject(obj, "landscapes")
        if (landscapesObject != null) {
            // Items are replaced only when the node exists. landscapeId is never cleared here, so
            // an earlier match survives when no new item matches.
            landscapeItems = this.readJsonLandscapes(landscapesObject)
            val items = landscapeItems
            if (items != null) {
                for (item in items) {
                    // The first item whose normalized geoname_id equals id wins; later matches are
                    // ignored.
                    if (id == item.geonameId) {
                        landscapeId = item.shortId
                        break
                    }
                }
            }
        }
        return true
    }

    /**
     * Copies every field from ob except isInvalid, although setStationInfo can still set it. ob
     * must be fully read, because reading its id, name, path or position throws otherwise.
     */
    fun setContent(ob: ServerLocationInfo) {
        assertThread()
        val that = ob
        _id = that.id
        _name = that.name
        _path = that.path
        cityId = that.cityId
        cityDigest = that.cityDigest
        timeZone = that.timeZone
        digest = that.digest
        featureCode = that.featureCode
        _currentProviderId = that._currentProviderId
        _forecastProviderId = that._forecastProviderId
        landscapeId = that.landscapeId
        // Only the array is copied; the LandscapeItem objects are shared with ob, so editing an
        // item's fields affects both.
        landscapeItems = cloneItems(that.landscapeItems)
        setStationInfo(that.getStationInfo()?.copy())
        _earthPosition = that._earthPosition.copy()
        elevation = that.elevation
        seasonMap = that.getSeasonMap()?.copy()
    }

    /**
     * Sets the provider id for the "current" or "forecast" request,
     * the info becomes invalid when the value changes.
     */
    fun setProviderId(requestId: String, v: String?) {
        assertThread()
        // An unchanged value returns without invalidating. getProviderId rejects unknown ids
        // first, and "nowcasting" with a different value reaches the else branch and throws.
        if (getProviderId(requestId) == v) return
        when (requestId) {
            "current" -> _currentProviderId = v
            "forecast" -> _forecastProviderId = v
            else -> {
                CrashReporter.setString("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
        isInvalid = true
    }

    /**
     * Writes keys that readServerNode and readJson read back; coordinates and elevation are
     * written as strings, and the time zone goes through TimeText.formatHoursMinutes.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelper.putString(map, "id", id)
        JsonHelper.putString(map, "name", name)
        JsonHelper.putString(map, "path", path)
        JsonHelper.putString(map, "city", cityId)
        JsonHelper.putString(map, "e_city_digest", cityDigest)
        JsonHelper.putString(map, "latitude", "" + _earthPosition.latitude)
        JsonHelper.putString(map, "longitude", "" + _earthPosition.longitude)
        if (!elevation.isNaN()) {
            JsonHelper.putString(map, "elevation", elevation.toString())
        }
        JsonHelper.putString(map, "e_time_zone", TimeText.formatHoursMinutes(timeZone))
        if (seasonMap == null) logError("seasonMap is null")
        // A null map is logged first and then written as the text "null".
        JsonHelper.putString(map, "season_map", seasonMap.toString())
        JsonHelper.putString(map, "e_digest", digest)
        JsonHelper.putString(map, "feature_code", featureCode)
        JsonHelper.putString(map, "currentProviderId", _currentProviderId)
        JsonHelper.putString(map, "forecastProviderId", _forecastProviderId)

        stationInfo?.let {
            val stationMap = LinkedHashMap<String, JsonElement>()
            // The station map is attached before StationInfo.writeJson fills it, as in
            // writeJsonLandscapes.
            JsonHelper.putObject(map, "station", JsonObject(stationMap))
            it.writeJson(stationMap)
        }
        writeJsonLandscapes(map)
    }

    /**
     * Sealing reaches the station info; no other field is sealed here.
     */
    override fun doSeal() {
        getStationInfo()?.seal()
    }

    fun getSeasonMap(): SeasonMap? {
        assertThread()
        return seasonMap
    }

    fun getStationInfo(): StationInfo? {
        assertThread()
        return stationInfo
    }

    /**
     * The same instance, or a station with the same id, is ignored. For example, replacing station
     * "A" with another object with id "A" keeps the old object and leaves isInvalid alone. Any
     * other change, including to or from null, marks the info invalid.
     */
    fun setStationInfo(value: StationInfo?) {
        assertThread()
        val current = this.stationInfo
        if (current === value) return
        
        if (value != null && current != null && current.id == value.id) return

        stationInfo = value
        isInvalid = true
    }

    /**
     * Equality and hash use shortId alone, so items that differ in version or views still compare
     * equal.
     */
    class LandscapeItem {
        /**
         * Landscape identification string used by landscape loader (on device).
         */
        lateinit var shortId : String

        /**
         * User-friendly landscape title
         */
        @JvmField
        var name: String? = null

        /**
         * Geoname id of the location the landscape belongs to
         */
        var geonameId: String? = null

        /**
         * Landscape version
         */
        @JvmField
        var version: Int = 1

        /**
         *  List of view identifiers.
         */
        @JvmField
        var views: Array<String>? = null

        /**
         * New landscape
         */
        var isNew: Boolean = false

        var isReloadRequired: Boolean = false

        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (this === other) return true
            return shortId == (other as LandscapeItem).shortId
        }

        override fun hashCode(): Int {
            return shortId.hashCode()
        }

        fun hasView(viewId: String): Boolean {
            // True only when views is set and contains viewId.
            return views?.firstOrNull { it == viewId } != null
        }
    }

    companion object {
        const val FEATURE_CODE_ADM = "ADM"
        const val FEATURE_CODE_AIRP = "AIRP"
        const val FEATURE_CODE_PPLX = "PPLX"
    }
}
