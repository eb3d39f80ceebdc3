/*
 * Layers a location's own settings over a server-supplied ServerLocationInfo: a user-set name,
 * landscape, season, weather provider choices, demo and auto-detected flags, and station info.
 * Most setters compare with the stored value and, on a change, mark flags on a LocationInfoDelta
 * that requestDelta creates lazily. apply() later sends that delta through onChange and clears it,
 * so several changes reach listeners as one event. A district looks up its parent city through
 * LocationInfoCollection and caches it in cityInfo, which the title and landscape lookups use.
 * Country and region ids are cut from the slash-separated path and feed the weekend, traffic and
 * holiday rules.
 */
package yo.lib.mp.model.location

import app.core2.Config
import app.core2.CrashReporter
import app.core2.logInfo
import app.time.DateTimeUtil
import astro.riseset.GeoLocation
import astro.riseset.SolarTracker
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.thread.SealableObject as ThreadBoundObject
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.location.climate.SeasonMap

class LocationInfo : ThreadBoundObject {

    /**
     * A null info leaves serverInfo unassigned, so isComplete reports false until readJson or a
     * later assignment fills it.
     */
    constructor(info: ServerLocationInfo?) : super(){
        if(info!=null) this.serverInfo = info
    }

    /**
     * Same as the first constructor, but passes the thread controller on to the thread-bound base
     * class.
     */
    constructor(info: ServerLocationInfo?, threadController: ThreadController?): super(threadController){
        if(info!=null) this.serverInfo = info
    }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, and most
     * members read it.
     */
    lateinit var serverInfo: ServerLocationInfo

    @JvmField
    var onChange = EventSignal<Event>()
    /**
     * Pending changes since the last apply(); null means there is nothing to report.
     */
    private var delta: LocationInfoDelta? = null
    /**
     * A user-set name; while it is null, getName falls back to serverInfo.name.
     */
    private var _name: String? = null

    /**
     * The parent city of a district. requestCityInfo fills it from LocationInfoCollection, and
     * setContent copies it from the source.
     */
    var cityInfo: LocationInfo? = null
        private set
    private var isAutoDetected = false
    internal var landscapeId: String? = null

    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null

    internal var seasonId: String? = null
    private var isDemo = false

    /**
     * Created on first use by isDaylight or isNightAtGmt and shared by both, so each call sets the
     * time before it reads the sun position.
     */
    private val sunMoonStateComputer by lazy {
        assertThread()
        SolarTracker()
    }

    internal var stationInfo: StationInfo? = null

    /**
     * The delta is cleared before dispatch, so a listener that changes this object starts a new
     * delta instead of changing the one being delivered.
     */
    fun apply() {
        assertThread()
        val delta = this.delta ?: return
        val e = DeltaEvent(Event.create(), delta)
        this.delta = null
        onChange.dispatch(e)
    }

    /**
     * Starts from an empty ServerLocationInfo so setContent has an assigned serverInfo to copy
     * into; the copy has its own onChange with no listeners.
     */
    fun copy(): LocationInfo {
        assertThread()
        val i = LocationInfo(ServerLocationInfo())
        i.setContent(this)
        return i
    }

    /**
     * For a district, sealing may fetch the city through requestCityInfo at this point, and then
     * seals that city too.
     */
    protected override fun doSeal() {
        serverInfo.seal()
        if(serverInfo.isDistrict) {
            requestCityInfo().seal()
        }
    }

    /**
     * A country id missing from the table gives "us".
     */
    fun findCountryCode(): String {
        val countryId = countryId
        return LocationConstants.geonameIdToCountryCode[countryId] ?: "us"
    }

    fun findLandscapeId(): String? {
        assertThread()
        var result = getLandscapeId()
        // A district takes its city's landscape when the city has one, else keeps its own.
        // The server default is used only when neither is set.
        if (serverInfo.isDistrict) {
            result = requestCityInfo().getLandscapeId() ?: result
        }
        if (result == null) {
            result = serverInfo.findLandscapeId()
        }
        return result
    }

    /**
     * Only a district has a subtitle, its own name, because formatTitle shows the city's name for
     * it.
     */
    fun formatSubtitle(): String? {
        assertThread()
        if (!serverInfo.isDistrict) return null
        return getName()
    }

    fun formatTitle(): String? {
        assertThread()
        var title = getName()
        if (serverInfo.isDistrict) {
            title = requestCityInfo().getName()
        }
        return title
    }


    /**
     * With a district named D in a city named C this gives "C, D"; for a non-district it is just
     * the name, with no comma.
     */
    fun formatTitleWithSubtitle(): String? {
        assertThread()
        val title = formatTitle()
        val subtitle = formatSubtitle()
        if (subtitle == null) return title
        return title + ", " + subtitle
    }

    /**
     * Fixed fractions for a few country ids, and 0.01 for any other country.
     */
    val blmPercent: Float
        get() {
            if (countryId == "2635167" || countryId == "3175395") return 0.1f
            if (countryId == "6252001" || countryId == "3017382") return 0.3f
            if (countryId == "3562981") return 0.8f
            return 0.01f
        }

    /**
     * Computed once on first read: path "a/b/c" gives "a". A path without a slash throws. Because
     * the value is cached, a later change of path through readJson or setContent does not change
     * it.
     */
    val countryId: String by lazy {
        assertThread()
        val slashIdx = path.indexOf("/")
        if (slashIdx == -1) throw IllegalStateException("LocationInfo.getCountryId(), country id missing")
        path.substring(0, slashIdx)
    }

    /**
     * The second path segment: "a/b/c" gives "b", while "a/b" or "a" gives null because the second
     * slash is missing. Cached like countryId.
     */
    private val regionId: String? by lazy {
        assertThread()
        val slashIdx = path.indexOf("/")
        var slash2Idx = -1
        if (slashIdx != -1) slash2Idx = path.indexOf("/", slashIdx + 1)
        var result: String? = null
        if (slashIdx != -1 && slash2Idx != -1) result = path.substring(slashIdx + 1, slash2Idx)
        result
    }

    val trafficSide: Int by lazy {
        assertThread()
        // The country id is passed through LocationId.stripGn before the lookup, so the list holds
        // stripped ids.
        val strippedId = LocationId.stripGn(countryId)
        // 1 for a country that drives on the left, else 2
        if (listOf(*LEFT_HAND_TRAFFIC_COUNTRIES).contains(strippedId)) 1 else 2
    }


    /**
     * The explicit JVM name keeps this getter from clashing with getEarthPosition() on the JVM.
     */
    @get:JvmName("earthPosition")
    val earthPosition: GeoLocation get() = getEarthPosition()

    fun getEarthPosition(): GeoLocation {
        assertThread()
        return serverInfo.earthPosition
    }


    /**
     * Returns location ID
     */
    val id: String
        get() {
            assertThread()
            return serverInfo.id
        }


    fun getLandscapeId(): String? {
        assertThread()
        return landscapeId
    }

    fun getName(): String? {
        assertThread()
        return if (_name != null) _name else serverInfo.name
    }

    /**
     * Geographical path like <country>/<region>/...
     */
    val path: String
        get() {
            assertThread()
            return serverInfo.path
        }

    /**
     * Only "current" and "forecast" are stored; null there means no explicit choice, since
     * setProviderId maps "default" and "" to null. "nowcasting" always gives a fixed id, and any
     * other request id throws.
     */
    fun getProviderId(requestId: String): String? {
        assertThread()
        return when (requestId) {
            "current" -> currentProviderId
            "forecast" -> forecastProviderId
            "nowcasting" -> "foreca-nowcasting"
            else -> throw IllegalStateException("Unexpected requestId=${requestId}")
        }
    }


    fun getSeasonId(): String? {
        assertThread()
        return seasonId
    }

    val seasonMap: SeasonMap?
        get() {
            assertThread()
            return serverInfo.getSeasonMap()
        }

    /**
     * A NaN offset from the server gives 0L instead of a clock time.
     */
    val time: Long
        get() {
            assertThread()
            val shift: Float = serverInfo.timeZone
            if(shift.isNaN()) return 0L
            return DateTimeUtil.nowAtOffset(shift)
        }

    fun getTimeZone(): Float {
        assertThread()
        return serverInfo.timeZone
    }

    /** The same offset, for Kotlin callers that read it as a property. */
    @get:JvmName("timeZoneValue")
    val timeZone: Float
        get() = getTimeZone()

    fun hasName(): Boolean {
        assertThread()
        return _name != null
    }

    fun isAutoDetected(): Boolean {
        assertThread()
        return isAutoDetected
    }

    val isCis: Boolean
        get() {
            assertThread()
            val id = countryId
            return isRussia || isUkraine ||
                    id == "630336" ||
                    id == "617790" ||
                    id == "1522867" ||
                    id == "1512440" ||
                    id == "1527747" ||
                    id == "1218197" ||
                    id == "1220409" ||
                    id == "614540" ||
                    id == "174982" ||
                    id == "587116" ||
                    id == "614540"
        }

    fun getStationInfo(): StationInfo? {
        assertThread()
        return stationInfo
    }

    /**
     * False only when a constructor got a null info and nothing has assigned serverInfo since.
     */
    val isComplete: Boolean
        get() {
            assertThread()
            return this::serverInfo.isInitialized
        }

    /**
     * True only when angHeight is above 10, which is stricter than isNightAtGmt's below 0. With
     * angHeight 5, both isDaylight and isNightAtGmt return false.
     */
    fun isDaylight(gmt: Long): Boolean {
        assertThread()
        sunMoonStateComputer.setTime(gmt)
        return sunMoonStateComputer.horizontalPosition(getEarthPosition()).angHeight > 10
    }

    fun isDemo(): Boolean {
        assertThread()
        return isDemo
    }

    fun isNightAtGmt(gmt: Long): Boolean {
        assertThread()
        sunMoonStateComputer.setTime(gmt)
        return sunMoonStateComputer.horizontalPosition(getEarthPosition()).angHeight < 0
    }

    /**
     * Months are zero-based, so HALLOWEEN covers October 29–31 plus November 1, VALENTINE February
     * 12–14, and FOOL_DAY April 1. An unknown kind gives false.
     */
    fun isNotableDate(moment: Long, `when`: Int): Boolean {
        assertThread()
        val day = DateTimeUtil.getDayOfMonth(moment)
        val month = DateTimeUtil.getMonth(moment) //Jan - 0
        when (`when`) {
            HALLOWEEN -> return month == 9 && day >= 29 || month == 10 && day == 1
            VALENTINE -> return month == 1 && day >= 12 && day <= 14
            FOOL_DAY -> return month == 3 && day == 1
            // Countries in isOrthodoxCountry use the non-western Easter date. With Easter on day
            // N, the result is true from day N-3 through day N+1, counted in whole days from
            // DateTimeUtil.toDays.
            EASTER -> {
                val days = DateTimeUtil.toDays(moment)
                val isWestern = !isOrthodoxCountry
                val easter = EasterDateFinder.find(DateTimeUtil.getYear(moment), isWestern)
                val easterDays = DateTimeUtil.toDays(easter)
                return days <= easterDays + 1 && days >= easterDays - 3
            }
            // Only month and day are compared, so the fixed year used by getIndependenceDate does
            // not matter; countries without a date get 0L, which is checked with isEmpty.
            INDEPENDENCE_DAY -> {
                val date = getIndependenceDate()
                return !DateTimeUtil.isEmpty(date) && month == DateTimeUtil.getMonth(date) && day == DateTimeUtil.getDayOfMonth(date)
            }
            else -> return false
        }
    }

    /**
     * Compares the second path segment with the four region constants; a path without a region
     * gives false.
     */
    val isQuestionableCountry: Boolean
        get() = regionId == SEVASTOPOL_REGION_ID || regionId == DONETSKA_OBLAST || regionId == LUHANSKA_OBLAST || regionId == CRIMEA_ID

    /**
     * Returns true if the location is in the Russian federation
     */
    val isRussia: Boolean
        get() = countryId == "2017370"

    /**
     * Returns true if the location is in Ukraine
     */
    val isUkraine: Boolean
        get() {
            assertThread()
            return countryId == "690791"
        }

    val isUsa: Boolean
        get() {
            assertThread()
            return countryId == "6252001"
        }

    /**
     * Returns true if the given date is weekend day
     */
    fun isWeekend(date: Long): Boolean {
        assertThread()
        val week = DateTimeUtil.getDayOfWeek(date)
        // Countries in FRI_SAT_WEEKEND_COUNTRIES_SET count days 6 and 7 as the weekend, others
        // count 7 and 1, as DateTimeUtil.getDayOfWeek numbers them.
        val fridaySaturdayWeekend = FRI_SAT_WEEKEND_COUNTRIES_SET.contains(countryId)
        val weekend = if (fridaySaturdayWeekend) week == 6 || week == 7 else week == 7 || week == 1
        return weekend
    }


    /**
     * Loads information from JSON.
     */
    fun readJson(jo: JsonElement): Boolean {
        assertThread()
        // Lets readJson run on an object made with a null info.
        if (!this::serverInfo.isInitialized) {
            serverInfo = ServerLocationInfo(null, null)
        }
        val serverObject = JsonHelper.getObject(jo, "server")
        // A missing or unreadable "server" node returns false before any other field is touched.
        if (serverObject == null || !serverInfo.readJson(serverObject)) return false
        setAutoDetected(JsonHelper.getBooleanOr(jo, "auto", false))
        _name = JsonHelper.getStringOrNull(jo, "name")

        setLandscapeId(JsonHelper.getStringOrNull(jo, "landscape"))
        currentProviderId = JsonHelper.getStringOrNull(jo, "currentProviderId")
        forecastProviderId = JsonHelper.getStringOrNull(jo, "forecastProviderId")
        // Empty provider strings become null, the same value setProviderId stores for "" and
        // "default".
        if ("" == currentProviderId) {
            currentProviderId = null
        }
        if ("" == forecastProviderId) {
            forecastProviderId = null
        }
        setSeasonId(JsonHelper.getStringOrNull(jo, "seasonId"))
        setDemo(JsonHelper.getBooleanOr(jo, "demo", false))
        val stationJo = JsonHelper.getObject(jo, "station")
        // An empty station node is only logged; StationInfo.fromJson still decides the result.
        if (Config.crashReportingEnabled) {
            if (stationJo != null && stationJo.isEmpty()) {
                logInfo("readJson: empty station node for ${id}")
            }
        }
        setStationInfo(StationInfo.fromJson(stationJo))
        // Marks the whole location as changed even when the setters found nothing new; listeners
        // hear of it on the next apply().
        requestDelta().all = true
        return true
    }

    fun setContent(ob: LocationInfo) {
        assertThread()
        serverInfo.setContent(ob.serverInfo)
        _name = ob._name
        setAutoDetected(ob.isAutoDetected())
        setLandscapeId(ob.getLandscapeId())
        currentProviderId = ob.currentProviderId
        forecastProviderId = ob.forecastProviderId
        setSeasonId(ob.getSeasonId())
        setDemo(ob.isDemo())
        // The city is copied only when the source is a district that has already cached it;
        // otherwise it is cleared, and requestCityInfo fetches it again when needed.
        cityInfo = if (ob.serverInfo.isDistrict && ob.cityInfo != null) ob.cityInfo!!.copy() else null
        setStationInfo(ob.getStationInfo()?.copy())
    }

    /**
     * Like setAutoDetected, this does not mark the delta, so the change alone produces no onChange
     * event.
     */
    fun setDemo(isDemo: Boolean) {
        assertThread()
        if (this.isDemo == isDemo) return
        this.isDemo = isDemo
    }

    /**
     * Sets location's landscape ID
     */
    fun setLandscapeId(value: String?) {
        assertThread()
        // The literal text "null" is reported and ignored, keeping the old value; writeJson throws
        // on the same text.
        if (value == "null") {
            CrashReporter.recordException(IllegalStateException("landscape id is null string"))
            return
        }
        if (this.landscapeId == value) return
        this.landscapeId = value
        requestDelta().all = true
    }

    fun setName(name: String) {
        assertThread()
        if (this._name == name) return
        this._name = name
        requestDelta().all = true
    }

    fun setProviderId(requestId: String, providerId: String?) {
        // "default" and "" both mean no explicit provider and are stored as null.
        var providerId = providerId
        if (providerId == "default" || providerId == "") providerId = null

        assertThread()
        if (providerId == "") throw IllegalStateException("LocationInfo.setProviderId(), providerId is empty string, requestId=${requestId}")
        // Only "current" and "forecast" can be set; other request ids throw, either in
        // getProviderId or in the branch below.
        val current = getProviderId(requestId)
        if (current == providerId) return
        when (requestId) {
            "current" -> currentProviderId = providerId
            "forecast" -> forecastProviderId = providerId
            else -> throw IllegalStateException("Unexpected providerId=${providerId}")
        }
        requestDelta().all = true
    }


    fun setSeasonId(seasonId: String?) {
        assertThread()
        if (this.seasonId == seasonId) return
        this.seasonId = seasonId
        requestDelta().all = true
    }


    fun setStationInfo(value: StationInfo?) {
        assertThread()
        // The check is by reference, so an equal but distinct StationInfo still counts as a
        // change. It sets only the stationInfo flag, not all.
        if (stationInfo === value) return
        stationInfo = value
        requestDelta().stationInfo = true
    }

    fun toJsonString(): String {
        val jo: MutableMap<String, JsonElement> = mutableMapOf()
        writeJson(jo)
        return JsonHelper.encodeJson(JsonObject(jo))
    }

    /**
     * Pretty-prints the stored JSON and adds values that are derived, not stored: the resolved
     * landscape, the district flag and the normalized city id.
     */
    override fun toString(): String {
        assertThread()
        val jo: MutableMap<String, JsonElement> = mutableMapOf<String, JsonElement>()
        writeJson(jo)
        var result = JsonHelper.encodePretty(JsonObject(jo))
        result += "\nresolvedLandscapeId=" + findLandscapeId()
        result += "\nisDistrict()=" + serverInfo.isDistrict
        result += "\ncityId=" + LocationId.normalizeIdOrNull(serverInfo.cityId)
        return result
    }


    fun writeJson(jo: MutableMap<String, JsonElement>) {
        assertThread()
        val serverJO = mutableMapOf<String, JsonElement>()
        JsonHelper.putObject(jo, "server", JsonObject(serverJO))
        serverInfo.writeJson(serverJO)
        // Written only when set, so a missing "auto" reads back as false through readJson's
        // default.
        if (isAutoDetected()) JsonHelper.putString(jo, "auto", "true")
        // Stops the text "null" from being saved as a landscape id; setLandscapeId already refuses
        // to store it.
        if(getLandscapeId() == "null") {
            throw IllegalStateException("myLandscapeId is null string")
        }

        JsonHelper.putString(jo, "name", _name)
        JsonHelper.putString(jo, "landscape", getLandscapeId())
        JsonHelper.putString(jo, "currentProviderId", currentProviderId)
        JsonHelper.putString(jo, "forecastProviderId", forecastProviderId)
        JsonHelper.putString(jo, "seasonId", getSeasonId())
        JsonHelper.putBooleanIfChanged(jo, "demo", isDemo(), false)
        getStationInfo()?.let {
            val stationJo = mutableMapOf<String, JsonElement>()
            JsonHelper.putObject(jo, "station", JsonObject(stationJo))
            it.writeJson(stationJo)
        }
    }

    fun setAutoDetected(value: Boolean) {
        assertThread()
        if (isAutoDetected == value) return
        val isAutoDetected = value
        this.isAutoDetected = isAutoDetected
    }

    /**
     * Returns 0L for a country without a listed date, which isNotableDate treats as empty.
     */
    private fun getIndependenceDate(): Long {
        assertThread()
        when (countryId) {
            "6251999" -> return DateTimeUtil.makeDate(2000, 7, 1)
            "6252001" -> return DateTimeUtil.makeDate(2000, 7, 4)
            "2017370" -> return DateTimeUtil.makeDate(2000, 6, 12)
        }
        return 0L
    }

    private val isOrthodoxCountry: Boolean
        get() {
            assertThread()
            return countryId == "2017370" || // Russia
                countryId == "690791" || // Ukraine
                countryId == "630336" ||
                countryId == "3194884" ||
                countryId == "6290252"
        }

    /**
     * Throws for a non-district or a district without a cityId. The fetched city must not be a
     * district itself, so districts nest only one level; the result is cached in cityInfo.
     */
    private fun requestCityInfo(): LocationInfo {
        assertThread()
        check(serverInfo.isDistrict) { "Not a district" }
        if (cityInfo != null) return cityInfo!!

        val locationId = LocationId.normalizeId(checkNotNull(serverInfo.cityId))
        val info = LocationInfoCollection.get(locationId)
        check(!info.serverInfo.isDistrict) { "city must not be a district" }
        cityInfo = info
        return info
    }

    /**
     * After this getName falls back to serverInfo.name. No delta flag is set, so apply() reports
     * nothing for this change.
     */
    fun resetName() {
        _name = null
    }

    /**
     * A location without a cityId, such as a city, resolves to its own id.
     */
    fun resolveCityId(): String {
        assertThread()
        return serverInfo.cityId ?: id
    }

    /**
     * Returns only a city that is already cached, so a district whose city was never requested
     * returns itself.
     */
    fun resolveCityInfo(): LocationInfo {
        assertThread()
        return cityInfo ?: this
    }

    /**
     * The new delta is keyed by id, which needs serverInfo to be assigned.
     */
    fun requestDelta(): LocationInfoDelta {
        assertThread()
        var delta = delta
        if (delta == null) {
            delta = LocationInfoDelta(id)
            this.delta = delta
        }
        return delta
    }

    companion object {

        // Kinds of notable dates for isNotableDate()
        const val HALLOWEEN = 1
        const val VALENTINE = 2
        const val FOOL_DAY = 3
        const val EASTER = 4
        const val INDEPENDENCE_DAY = 5

        /**
         * The boolean from readJson is not checked. If the "server" node is missing or unreadable,
         * the result keeps a fresh ServerLocationInfo(null, null) and none of the other fields are
         * read.
         */
        fun parseJsonString(s: String): LocationInfo {
            val jo = JsonHelper.parseElement(s).jsonObject
            val result = LocationInfo(null, null)
            result.readJson(jo)
            return result
        }

        /**
         * These are region ids compared with the second path segment in isQuestionableCountry.
         */
        const val CRIMEA_ID = "703883"
        const val SEVASTOPOL_REGION_ID = "694422"
        const val DONETSKA_OBLAST = "709716"
        const val LUHANSKA_OBLAST = "702657"
    }
}
