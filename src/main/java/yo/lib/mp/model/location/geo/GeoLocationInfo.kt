/*
 * Holds the geographic state of one location (coordinates, altitude, accuracy, location id,
 * city-id timestamps, landscape, season and two provider ids) and reports changes in batches. Each
 * mutating setter records its change into one pending GeoLocationInfoDelta through requestDelta(),
 * and most of them also set its all flag. Nothing is dispatched until apply() hands that delta to
 * onChange listeners and clears it. read() copies another instance and applies at once, while
 * readJson() and writeJson() move the same fields to and from JSON maps. When
 * mainThreadProtectionEnabled is set, every accessor checks that it runs on the thread given by
 * getWorkerThread().
 */
package yo.lib.mp.model.location.geo

import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.time.DateTimeUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.location.LocationManager

class GeoLocationInfo {
    var locationId: String? = null
        get() {
        assertThread()
        return field
    }
        set(value) {
        assertThread()
        if (field == value) return
        field = value
        requestDelta().all = true
    }

    var latitude: Double = Double.NaN
        get() {
        assertThread()
        return field
    }
        private set

    var longitude: Double = Double.NaN
        get() {
        assertThread()
        return field
    }
        private set

    /**
     * There is no equality check here, so assigning the same value still sets all on the delta;
     * read() compares first to avoid that.
     */
    var firstCityIdTimestamp: Long = 0L
        get() {
        assertThread()
        return field
    }
        set(value) {
        assertThread()
        field = value
        requestDelta().all = true
    }

    var lastCityIdTimestamp: Long = 0L
        get() {
        assertThread()
        return field
    }
        set(value) {
        assertThread()
        field = value
        requestDelta().all = true
    }

    /**
     * Kotlin compares these Doubles by IEEE rules, so NaN never equals NaN and assigning NaN over
     * NaN still requests a delta; unlike most fields, this one requests a delta without setting
     * all.
     */
    var altitude: Double = Double.NaN
        get() {
        assertThread()
        return field
    }
        set(value) {
            assertThread()
            if (field == value) return
            field = value
            requestDelta()
    }

    var accuracy: Float = Float.NaN
        get() {
        assertThread()
        return field
    }
        set(value) {
            assertThread()
            if (field == value) return
            field = value
            requestDelta()
        }

    var landscape: String? = null
        get() {
            assertThread()
            return field
        }
        set(value){
            assertThread()
            if (field == value) return
            field = value
            requestDelta().all = true
        }

    var seasonId: String? = null
        get() {
            assertThread()
            return field
        }
        set(value){
            assertThread()
            if (field == value) return
            field = value
            requestDelta().all = true
        }

    /**
     * Provider ids live only in these fields and are reached through getProviderId() and
     * setProviderId() with the keys "current" and "forecast".
     */
    private var _currentProviderId: String? = null
    private var _forecastProviderId: String? = null

    var onChange: EventSignal<Event> = EventSignal()
    var mainThreadProtectionEnabled = false

    private var _delta: GeoLocationInfoDelta? = null // delta between last apply() call and next one

    /**
     * Does nothing while mainThreadProtectionEnabled is false; otherwise the object from
     * getWorkerThread() performs the check.
     */
    private fun assertThread() {
        if (!this.mainThreadProtectionEnabled) return
        getWorkerThread().assertThread()
    }

    fun apply() {
        assertThread()
        // With no pending delta, nothing changed since the last apply(), so no event fires.
        _delta?: return
        val event = DeltaEvent(Event.CHANGE, _delta!!)
        // The delta is cleared before dispatch, so setters called by listeners start a fresh delta
        // that the next apply() reports.
        _delta = null
        onChange.dispatch(event)
    }

    /*
    Returns providerId if it was defined
     */
    fun getProviderId(requestId: String): String? {
        assertThread()
        // Any other requestId yields null, the same as an unset id.
        return when(requestId){
            "current" -> _currentProviderId
            "forecast" -> _forecastProviderId
            else -> null
        }
    }

    /*
    Copies information into myself from the source info
    */
    fun read(ob: GeoLocationInfo) {
        assertThread()
        locationId = ob.locationId
        // The timestamp setters lack an equality check, so comparing first keeps an unchanged
        // value from marking the delta.
        if (firstCityIdTimestamp != ob.firstCityIdTimestamp) firstCityIdTimestamp = ob.firstCityIdTimestamp
        if (lastCityIdTimestamp != ob.lastCityIdTimestamp) lastCityIdTimestamp = ob.lastCityIdTimestamp
        setCoordinates(ob.latitude, ob.longitude)
        altitude = ob.altitude
        accuracy = ob.accuracy
        landscape = ob.landscape
        setProviderId("current", ob._currentProviderId)
        setProviderId("forecast", ob._forecastProviderId)
        seasonId = ob.seasonId
        // All copied changes collect in one delta and go out as a single change event.
        apply()
    }

    fun readJson(json: JsonObject?, infoJson: JsonObject?): Boolean {
        assertThread()
        // Returns false without touching any field when json is missing, and true otherwise.
        if (json == null) {
            return false
        }
        landscape = JsonHelper.getStringOrNull(json, "landscape")
        // These assign the backing fields directly, so unlike setProviderId() they request no
        // delta and make no CrashReporter report; empty strings become null just below.
        _currentProviderId = JsonHelper.getStringOrNull(json, "currentProviderId")
        _forecastProviderId = JsonHelper.getStringOrNull(json, "forecastProviderId")
        if ("" == _currentProviderId) {
            _currentProviderId = null
        }
        if ("" == _forecastProviderId) {
            _forecastProviderId = null
        }
        // Location fields come from infoJson when it is given, while landscape and provider ids
        // always come from json.
        val o = infoJson ?: json
        var latitude = JsonHelper.getDouble(o, "latitude")
        var longitude = JsonHelper.getDouble(o, "longitude")
        // Coordinates, locationId and both timestamps are read only when neither parsed coordinate
        // is NaN; for example, latitude 10.0 with longitude NaN leaves all four at their current
        // values.
        if (!(latitude.isNaN() || longitude.isNaN())) {
            setCoordinates(latitude, longitude)
            locationId = JsonHelper.getStringOrNull(o, "locationId")
            firstCityIdTimestamp = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(o, "firstCityIdTimestamp"))
            lastCityIdTimestamp = DateTimeUtil.parseDateLocal(JsonHelper.getStringOrNull(o, "lastCityIdTimestamp"))
        }
        // Altitude, accuracy and seasonId are always overwritten, even when the coordinates were
        // skipped.
        altitude = JsonHelper.getDouble(o, "altitude")
        accuracy = JsonHelper.getFloat(o, "accuracy")
        seasonId = JsonHelper.getStringOrNull(o, "seasonId")
        return true
    }

    fun requestDelta(): GeoLocationInfoDelta{
        // delta can be produced only from main thread
        assertThread()

        // The pending delta is created on first use and the same instance is returned until
        // apply() clears it, so callers can set flags such as all on it.
        if (_delta == null) _delta = GeoLocationInfoDelta()
        return _delta!!
    }

    fun setCoordinates(latitude: Double, longitude: Double) {
        assertThread()
        // The comparison is exact, and because NaN never equals NaN, passing NaN coordinates over
        // NaN ones still requests a delta.
        if (this.latitude == latitude && this.longitude == longitude) return
        this.latitude = latitude
        this.longitude = longitude
        requestDelta()
    }

    fun setProviderId(requestId: String, providerId: String?) {
        assertThread()
        @Suppress("NAME_SHADOWING")
        var providerId = providerId
        // An empty id is reported to CrashReporter with the requestId attached, then stored as
        // null.
        if ("" == providerId) {
            CrashReporter.setString("requestId", requestId)
            CrashReporter.recordException(IllegalStateException("LocationInfo.setProviderId(), providerId is empty string"))
            providerId = null
        }
        // An unchanged id returns early without marking the delta; an unknown requestId with a
        // null id also returns here, because getProviderId() yields null for it.
        if (getProviderId(requestId) == providerId) return
        // An unknown requestId with a non-null id reaches error(), which throws
        // IllegalStateException.
        when (requestId) {
            "current" -> _currentProviderId = providerId
            "forecast" -> _forecastProviderId = providerId
            else -> error("Unexpected providerId=$providerId")
        }
        requestDelta().all = true
    }

    override fun toString(): String {
        assertThread()
        return "locatoinId=$locationId latitude=$latitude\nlongitude=$longitude\naltitude=$altitude\naccuracy=$accuracy\nlandscape=$landscape\ncurrentProviderId=$_currentProviderId\nforecastProviderId=$_forecastProviderId\nseasonId=$seasonId"
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        assertThread()
        // Coordinates are written only as a pair, and a NaN altitude or accuracy is left out of
        // the map.
        if (!java.lang.Double.isNaN(latitude) && !java.lang.Double.isNaN(longitude)) {
            JsonHelper.putString(parent, "latitude", LocationManager.formatLatitudeOrNull(latitude))
            JsonHelper.putString(parent, "longitude", LocationManager.formatLongitudeOrNull(longitude))
        }
        if (!java.lang.Double.isNaN(altitude)) {
            JsonHelper.putString(parent, "altitude", LocationManager.formatEarthCoordinateOrNull(altitude))
        }
        if (!java.lang.Float.isNaN(accuracy)) {
            JsonHelper.putString(parent, "accuracy", LocationManager.formatEarthCoordinateOrNull(accuracy.toDouble()))
        }
        // Null strings are passed to JsonHelper as they are, and the timestamps are formatted even
        // when they are 0.
        JsonHelper.putString(parent, "locationId", locationId)
        JsonHelper.putString(parent, "firstCityIdTimestamp", DateTimeUtil.formatDateTime(firstCityIdTimestamp))
        JsonHelper.putString(parent, "lastCityIdTimestamp", DateTimeUtil.formatDateTime(lastCityIdTimestamp))
        JsonHelper.putString(parent, "landscape", landscape)
        JsonHelper.putString(parent, "currentProviderId", _currentProviderId)
        JsonHelper.putString(parent, "forecastProviderId", _forecastProviderId)
        JsonHelper.putString(parent, "seasonId", seasonId)
    }
}
