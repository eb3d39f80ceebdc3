/*
 * Describes a single weather fetch: which location, which kind of data (current, forecast or
 * nowcasting), an optional provider, and options for caching, delay and extra parameters. The
 * constructor must run on the worker thread. It normalizes the location id and rejects unresolved
 * or empty ids. A null provider is resolved later through the location manager. The companion
 * holds the provider ids and request kinds that WeatherManager uses.
 */
package yo.lib.mp.model.weather

import app.core2.formatMap
import app.core2.getWorkerThread
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId

class WeatherRequest(locationId: String, requestId: String, providerId: String?) {

    var locationId: String
    var requestId: String
    /**
     * @return Provider Id. Null means ask YoModel.
     */
    val providerId: String?
    @JvmField
    var background: Boolean = false
    /**
     * This is not the server cache, it is local forecast cache.
     * -1 means dont check expiration date. 0 means explicitly ignore local cache
     */
    var localCacheExpiresMs: Long = -1

    /**
     * Tied to localCacheExpiresMs: setting false resets it to -1, so any positive expiry set
     * earlier is lost.
     */
    var ignoreLocalCache: Boolean
        get() = localCacheExpiresMs == 0L
        set(value) {
            localCacheExpiresMs = if (value) 0 else -1
        }

    @JvmField
    var manual: Boolean = false
    var ignoreServerCache: Boolean = false
    @JvmField
    var clientItem: String? = null
    var ignoreHttpCache: Boolean = true
    var stationId: String? = null
    @JvmField
    var downloadDelay: Long = 0
    @JvmField
    var params: Map<String, String> = HashMap()

    init {
        getWorkerThread().checkThread()
        // Normalized before the checks below, so they test the normalized id.
        this.locationId = LocationId.normalizeIdNotNull(locationId)
        this.requestId = requestId
        this.providerId = providerId

        // "#home" must be turned into a real location id first, and an id that is empty once
        // stripGn has removed its prefix is rejected.
        if (this.locationId == "#home") throw IllegalArgumentException("locationId must be resolved")
        if (LocationId.stripGn(this.locationId) == "") throw IllegalArgumentException("locationId is an empty string")
    }

    /**
     * The location manager decides when no provider was given, so the answer can depend on the
     * location.
     */
    fun resolveProviderId(): String {
        return providerId ?: YoModel.locationManager.resolveProviderId(locationId, requestId)
    }

    /**
     * Example: "abc/current/null, stationId=X"; params are appended on new lines only when
     * formatting them gives a non-empty string.
     */
    override fun toString(): String {
        var result = "$locationId/$requestId/$providerId"
        if (stationId != null) result += ", stationId=$stationId"
        if (ignoreServerCache) result += ", ignoreServerCache=$ignoreServerCache"
        if (clientItem != null) result += ", clientItem=$clientItem"
        val paramsString = formatMap(params)
        if (paramsString != null && "" != paramsString) result += "\nparams...\n$paramsString"
        return result
    }

    companion object {
        const val PROVIDER_EMPTY: String = ""

        const val PROVIDER_DEFAULT: String = "default"

        /**
         * Aeris url
         */
        const val PROVIDER_AERIS: String = "aeris"

        /**
         * Foreca url
         */
        const val PROVIDER_FORECA: String = "foreca"

        /**
         * Foreca/Nowcasting url
         */
        const val PROVIDER_FORECA_NOWCASTING: String = "foreca-nowcasting"

        const val PROVIDER_METAR: String = "metar"

        /**
         * Met.no url
         */
        const val PROVIDER_METNO: String = "yrno"

        /**
         * National Weather Service
         */
        const val PROVIDER_NWS: String = "nws"

        /**
         * Open Weather Map url
         */
        const val PROVIDER_OWM: String = "owm"

        const val PROVIDER_PWS: String = "pws"

        const val ALL: String = "*"

        const val CURRENT: String = "current"

        const val FORECAST: String = "forecast"

        const val NOWCASTING: String = "nowcasting"

        /**
         * Only current and forecast are listed; nowcasting is not included.
         */
        @JvmField
        val WEATHER_REQUESTS: MutableList<String> = mutableListOf<String>(CURRENT, FORECAST)
    }
}
