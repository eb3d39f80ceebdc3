/*
 * Keeps the per-day data derived from a MomentModel's current moment: the normalized day start,
 * weekday, season id, temperature range, sun and moon rise/set calculators and moon phase. Each
 * value is computed lazily on first read and cached in a private field. validate() clears all of
 * these caches together. It runs from apply() only after invalidate() has marked the day invalid,
 * and invalidate() also resets the moment's day cache and sets the day flag on the model's pending
 * delta. setEnabled() attaches location-change and midnight listeners that call invalidate(), and
 * the season id is derived from the temperature range, which combines forecast intervals with
 * current weather.
 */
package yo.lib.mp.model.location.moment

import astro.riseset.RiseSetCalculator
import app.core2.CrashReporter
import app.core2.logError
import app.core2.logException
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.time.Moment
import app.time.DateTimeUtil
import app.time.DateTimeUtil.addHours
import app.time.DateTimeUtil.daysBetween
import app.time.DateTimeUtil.getStartOfDay
import app.time.DateTimeUtil.isEmpty
import app.time.DateTimeUtil.now
import app.time.DateTimeUtil.nowAtOffset
import app.time.DateTimeUtil.toLocal
import app.time.DateTimeUtil.toUtc
import app.time.MidnightTicker
import app.time.TemperaturePoint as ValuePoint
import app.util2.TextUtils2
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.location.weather.TemperaturePointRange
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.yodata.YoNumber

/**
 * day model - date, sunrise/set, season
 */
class MomentDay(private val momentModel: MomentModel) {
    /**
     * Normalized date.
     */
    var date: Long = 0
        private set
    var weekDay = 0
        private set
    @JvmField
    var onChange = EventSignal<Event>()
    private var debugSeasonId: String? = null
    private var isEnabled = false
    private var isDisposed = false
    private var dateChangeMonitor: MidnightTicker? = null
    private var isValid = false
    private var _seasonId: String? = null
    private var _sunRiseSetTime: RiseSetCalculator? = null
    private var _sunHumanDarkTime: RiseSetCalculator? = null
    private var _moonRiseSetTime: RiseSetCalculator? = null
    private var _isMoonGrowing = false
    private var _temperatureRange: TemperaturePointRange? = null
    /**
     * NaN marks the moon phase as not yet computed; validate() resets it to NaN.
     */
    private var moonPhase = Double.NaN
    private var isTemperatureRangeValid = false
    private val onLocationChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            invalidate()
        }
    }

    /**
     * Called when new day happens.
     */
    private val onDateChange: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            invalidate()
        }
    }
    private val location: Location
        get() = momentModel.location
    private val moment: Moment
        get() = momentModel.moment

    fun isEnabled(): Boolean {
        return isEnabled
    }

    /**
     * Interpolates linearly between interval p and the interval after it, and returns p's own
     * temperature when p has no successor; a null p yields NaN. A factor outside 0..1 is reported
     * and clamped. Example: p.start=0h, next.start=3h, gmt=1h gives a factor of 1/3, so
     * temperatures 6 and 9 give 7.
     */
    private fun findForecastTemperatureAt(gmt: Long, p: WeatherInterval?): Float {
        if (p == null) return Float.NaN
        val next = p.next
        return if (next == null) {
            p.weather.temperature.value
        } else {
            val gmtStart = p.start
            var interpolator: Float = (gmt - gmtStart).toFloat() / (next.start - gmtStart).toFloat()
            if (interpolator < 0) {
                CrashReporter.recordException(IllegalStateException("findForecastTemperatureAt() gmt < gmtStart"))
                interpolator = 0f
            } else if (interpolator > 1) {
                CrashReporter.recordException(IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd"))
                interpolator = 1f
            }
            interpolateNumber(p.weather.temperature, next.weather.temperature, interpolator)
        }
    }

    private fun interpolateNumber(n1: YoNumber, n2: YoNumber, interpolator: Float): Float {
        val v1 = n1.value
        val v2 = n2.value
        // If either end is NaN the result is NaN instead of a partial blend.
        return if (v1.isNaN() || v2.isNaN()) Float.NaN else v1 + interpolator * (v2 - v1)
    }

    /**
     * Computes available snow level for the date. Relies on current weather.
     */
    private fun findDateSnowLevel(dayGmt: Long): Float {
        val lo = location
        val timeZone = location.requireInfo().getTimeZone()
        val gmt = nowAtOffset(timeZone)
        val currentWeather: CurrentWeather = lo.weather.current
        return if (currentWeather.have() && getStartOfDay(gmt) == getStartOfDay(dayGmt)) {
            currentWeather.weather.sky.precipitation.snow.level
        } else Float.NaN
    }

    /**
     * Returns season id for the given date.
     */
    private fun findSeasonId(date: Long): String {
        val location = momentModel.location
        val temperatureRange = temperatureRange
        // Without location info the default season is used; a seasonId set on the location
        // overrides the season map.
        val info = location.info ?: return DEFAULT_SEASON_ID
        location.seasonId?.let { return it }
        // Once info exists, the season map is required, and error() throws IllegalStateException
        // if it is missing.
        val seasonMap = info.seasonMap ?: error("Required value was null.")
        val seq = seasonMap.sequence
        if (seq.size == 0) {
            logException(RuntimeException("seq.size()=0, seasonMap=$seasonMap"))
            return DEFAULT_SEASON_ID
        }
        val seasonIndex = seasonMap.findSeasonIndex(date)
        var result: String = seq[seasonIndex].seasonId
        val snowLevel = findDateSnowLevel(date)
        // Any positive current snow level forces winter, whatever the map says.
        if (snowLevel > 0) {
            return "winter"
        }

        if ("winter" == result) {
            // A map winter becomes the closest season in the map when the snow level is exactly 0
            // or the forecast maximum is at least 5. If that closest season is also winter,
            // "naked" is used. A NaN snow level can only trigger this through the temperature
            // test.
            if (snowLevel == 0f || temperatureRange != null && checkNotNull(temperatureRange.max).value >= 5) {
                val closest = checkNotNull(seasonMap.findClosestSeasonToDate(seasonIndex, date))
                return if ("winter" == closest.seasonId) "naked" else closest.seasonId
            }
        }
        if (temperatureRange != null) {
            val max = checkNotNull(temperatureRange.max).value
            // Winter if the maximum is at most -5, or if (the maximum is at most -2 or the minimum
            // is below -5) and snow is found. Example: max -3, min -4 gives winter only with snow,
            // otherwise the map result stays. findSkySnow() runs only when the first test fails
            // and the cold test passes.
            if (max <= -5 || (max <= -2 || checkNotNull(temperatureRange.min).value < -5) && findSkySnow()) {
                result = "winter"
            }
        }
        return result
    }

    /**
     * Check for the snow in current weather and forecast at the date.
     */
    private fun findSkySnow(): Boolean {
        val location = location
        val timeZone = location.requireInfo().getTimeZone()
        val forecastWeather = location.weather.forecast
        val now = nowAtOffset(timeZone)
        // Snow in current weather counts only when the day is today in the location's zone.
        if (daysBetween(now, date) == 0L) {
            val currentWeather: CurrentWeather = location.weather.current
            if (currentWeather.have() && currentWeather.weather.sky.precipitation.isSnow()) {
                return true
            }
        }
        val startGmt = toUtc(date, timeZone)
        // The day window is 24 hours starting at the local day start converted to UTC.
        val endGmt = startGmt + 86400000L
        var indexStart = forecastWeather.findForecastPointIndexForGmt(startGmt)
        val indexEnd = forecastWeather.findForecastPointIndexForGmt(endGmt)
        // The forecast may begin after the day start, for example later today; the day then
        // starts at the first forecast point.
        if (indexStart == -1 && indexEnd != -1) indexStart = 0
        // If the end of the day is outside the forecast, no forecast snow is reported.
        if (indexStart == -1 || indexEnd == -1) return false
        val pp = forecastWeather.forecastIntervals
        // indexEnd itself is excluded, so only intervals starting before the one that holds the
        // day end are checked.
        for (i in indexStart until indexEnd) {
            if (pp[i].weather.sky.precipitation.isSnow()) {
                return true
            }
        }
        return false
    }

    /**
     * For today, with a non-empty forecast, the range starts at the interval after the one
     * containing now; if now is outside the forecast, the -1 index becomes 0. For any other day it
     * starts at local midnight in UTC. The forecast part covers up to 23:59 local and is shifted
     * to local time. Current weather from the same local day is then added as a single-point range
     * or used to expand the range.
     */
    private fun findTemperatureRange(date: Long): TemperaturePointRange? {
        if (date == 0L) {
            error("date is NaN")
        }
        val info: LocationInfo? = location.info
        if (info == null) {
            logError("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=" + location.resolvedId)
            return null
        }
        val timeZone = info.getTimeZone()
        val nowGmt: Long = now()
        var result: TemperaturePointRange? = null
        val momentWeather = location.weather
        val forecastWeather = momentWeather.forecast
        val forecast: List<WeatherInterval> = forecastWeather.forecastIntervals
        var startGmt: Long
        if (daysBetween(nowAtOffset(timeZone), date) == 0L && forecast.isNotEmpty()) {
            val indexStart = forecastWeather.findForecastPointIndexForGmt(nowGmt) + 1
            // If now falls in the last interval, no later interval exists and the method returns
            // null without using current weather.
            if (indexStart >= forecast.size) {
                logError("indexStart is out of bounds, indexStart=" + indexStart + ", forecastIntervals.size()=" + forecast.size + ", gmtNow=" + nowGmt)
                return null
            }
            startGmt = forecast[indexStart].start
        } else {
            startGmt = toUtc(addHours(date, 0f), timeZone)
        }
        // timeZone is an hour offset here, so this converts the start back to local time and keeps
        // it within the day. Example: offset +3 and local midnight D give startGmt = D-3h, and
        // startGmt+3h = D <= D+24h, so the forecast is used.
        if (startGmt + (3600000L * timeZone).toLong() <= date + 86400000L) {
            val endGmt: Long = toUtc(addHours(date, 23.983334f /* 24h-1m */), timeZone)
            result = findForecastTemperatureRangeGmtForGmtRange(startGmt, endGmt)
            result?.toLocalTime(timeZone)
        }
        val currentWeather: CurrentWeather = momentWeather.current
        if (currentWeather.have()) {
            val currentWeatherGmt = currentWeather.weather.updateTime.value
            check(!isEmpty(currentWeatherGmt)) { "currentWeatherGmt is NaN" }
            val currentWeatherDate: Long = toLocal(currentWeatherGmt, timeZone)
            if (daysBetween(currentWeatherDate, date) == 0L) {
                val t: Float = currentWeather.weather.temperature.value
                if (result == null) {
                    val p = ValuePoint(currentWeatherDate, t)
                    result = TemperaturePointRange(p, p)
                } else {
                    result!!.expand(currentWeatherDate, t)
                }
            }
        }
        return result
    }

    /**
     * Returns sunrise set time calculator.
     */
    val sunRiseSetTime: RiseSetCalculator
        get() {
            // Requires location info. The calculator is created once per validation cycle for the
            // local day start in UTC.
            val info = location.requireInfo()
            var result = _sunRiseSetTime
            if (result == null) {
                val timeZone = info.getTimeZone()
                val startGmt = toUtc(date, timeZone)
                result = RiseSetCalculator(info.getEarthPosition(), startGmt, info.getTimeZone().toDouble(), "sunRiseSet")
                _sunRiseSetTime = result
            }
            return result
        }

    /**
     * Returns time when human eye perceives darkness during the night.
     */
    val sunHumanDarkTime: RiseSetCalculator?
        get() {
            // Unlike sunRiseSetTime, this returns null when the location has no info.
            val info = location.info ?: return null
            if (_sunHumanDarkTime == null) {
                val timeZone = info.getTimeZone()
                val startGmt = toUtc(date, timeZone)
                _sunHumanDarkTime = RiseSetCalculator(info.getEarthPosition(), startGmt, info.getTimeZone().toDouble(), "humanDark")
            }
            return _sunHumanDarkTime
        }

    /**
     * Returns moon rise/set time calculator.
     */
    private val moonRiseSetTime: RiseSetCalculator?
        private get() {
            val info = location.info ?: return null
            if (_moonRiseSetTime == null) {
                _moonRiseSetTime = RiseSetCalculator(info.getEarthPosition(), date, info.getTimeZone().toDouble(), "moonRiseSet")
            }
            return _moonRiseSetTime
        }

    private val temperatureRange: TemperaturePointRange?
        get() {
            if (!isTemperatureRangeValid) {
                // The flag is set before computing, so a null result is also cached until
                // validate() clears the flag.
                isTemperatureRangeValid = true
                _temperatureRange = findTemperatureRange(date)
            }
            return _temperatureRange
        }

    /**
     * Returns true if moon is in a growing phase.
     */
    val isMoonGrowing: Boolean
        get() {
            // With no location info, updateMoonPhase() returns early and leaves NaN, so each read
            // retries and _isMoonGrowing keeps its last value.
            if (moonPhase.isNaN()) {
                updateMoonPhase()
            }
            return _isMoonGrowing
        }

    private fun updateMoonPhase() {
        val info = location.info ?: return
        val dayStartUtc = toUtc(getStartOfDay(date), info.getTimeZone())
        val computer = location.sunMoonStateComputer
        // The computer belongs to the location and is shared, so its time must be set immediately
        // before compute().
        computer.setTime(dayStartUtc)
        val result = computer.compute(info.getEarthPosition())
        moonPhase = result.moonPhase
        _isMoonGrowing = result.moonGrows
    }

    /**
     * Whether the date belongs to weekend.
     */
    val isWeekend: Boolean
        get() = weekDay == 7 || weekDay == 1

    /**
     * Returns true if date is one of notable dates.
     */
    fun isNotableDate(notableType: Int): Boolean {
        val info = momentModel.location.info ?: error("Required value was null.")
        return info.isNotableDate(date, notableType)
    }

    fun isWinter(): Boolean = seasonId == "winter"

    /**
     * A debug season id wins over the cache. On a cache miss with an empty date, it records
     * isEnabled and isDisposed for crash reports before throwing.
     */
    val seasonId: String
        get() {
            val id = debugSeasonId
            if (id != null) return id
            var result = _seasonId
            if (result == null) {
                if (isEmpty(date)) {
                    CrashReporter.setBoolean("isEnabled", isEnabled)
                    CrashReporter.setBoolean("isDisposed", isDisposed)
                    error("date is NaN")
                }
                result = findSeasonId(date)
                _seasonId = result
            }
            return result
        }

    fun setDebugSeasonId(id: String?) {
        // Compares by reference and invalidates only on change, so the next apply() recomputes
        // every cached value.
        if (this.debugSeasonId === id) return
        this.debugSeasonId = id
        invalidate()
    }

    /**
     * Clears every cache even when the day is unchanged, so the next reads pick up new location or
     * weather data. With no location info it stops there and leaves date as it is. onChange fires
     * only when the moment moves to a different day, while weekDay is refreshed whenever the day
     * start is non-empty.
     */
    private fun validate() {
        var isDateChange = false
        isTemperatureRangeValid = false
        _seasonId = null
        _sunRiseSetTime = null
        _sunHumanDarkTime = null
        _moonRiseSetTime = null
        moonPhase = Double.NaN
        if (location.info == null) return
        val d: Long = moment.dayStartGmt
        if (daysBetween(this.date, d) != 0L) {
            this.date = d
            isDateChange = true
        }
        if (isEmpty(d)) {
            CrashReporter.setString("moment", "" + moment)
            CrashReporter.recordException(IllegalStateException("moment.date is NaN"))
        } else {
            this.weekDay = DateTimeUtil.getDayOfWeek(d)
        }
        if (!isDateChange) return
        onChange.dispatch(null)
    }

    fun apply() {
        // isValid pairs with invalidate(): repeated invalidations between two apply() calls lead
        // to a single validate().
        if (isValid) return
        validate()
        isValid = true
    }

    fun invalidate() {
        // Already invalid means a delta is already requested, so nothing is repeated.
        if (!isValid) return
        isValid = false
        momentModel.moment.resetDayCache()
        momentModel.requestDelta().day = true
    }

    /**
     * The first call creates the MidnightTicker and seeds date from the moment, so date is set
     * before any validation. The ticker is kept across later disable and enable calls, and only
     * listeners are added or removed.
     */
    fun setEnabled(value: Boolean) {
        if (isEnabled == value) return
        isEnabled = value
        var dcm = dateChangeMonitor
        if (dcm == null) {
            dcm = MidnightTicker(momentModel.moment)
            this.date = momentModel.moment.dayStartGmt
            dateChangeMonitor = dcm
        }
        if (!value) {
            momentModel.location.onChange.removeListener(onLocationChange)
            dcm.changed.removeListener(onDateChange)
        } else {
            momentModel.location.onChange.addListener(onLocationChange)
            dcm.changed.addListener(onDateChange)
        }
    }

    /**
     * Resetting date to 0 makes later seasonId or temperature-range reads throw instead of using a
     * stale day.
     */
    fun dispose() {
        isDisposed = true
        setEnabled(false)
        val dcm = dateChangeMonitor
        dcm?.dispose()
        date = 0L
    }

    /**
     * Find temperature range, requires "from" and "to" dates to be in one day
     */
    fun findForecastTemperatureRangeGmtForGmtRange(gmt1: Long, gmt2: Long): TemperaturePointRange? {
        val result = TemperaturePointRange(null, null)
        val momentWeather = location.weather
        val forecastWeather = momentWeather.forecast
        val intervals: List<WeatherInterval> = forecastWeather.forecastIntervals
        val i1 = forecastWeather.findForecastPointIndexForGmt(gmt1)
        var i2 = forecastWeather.findForecastPointIndexForGmt(gmt2)
        if (i1 == -1 && i2 == -1) {
            return null
        }
        var i = 0
        if (i1 != -1) {
            val t = findForecastTemperatureAt(gmt1, intervals[i1])
            result.expand(gmt1, t)
            i = i1 + 1
            // gmt1 lies in the last interval, so the range holds only its interpolated point.
            if (i == intervals.size) {
                // no forecast points after gmt1
                return result
            }
        }
        if (i2 == -1) {
            // gmt2 is beyond the forecast, use the last point
            i2 = intervals.size - 1
        } else {
            val t = findForecastTemperatureAt(gmt2, intervals[i2])
            result.expand(gmt2, t)
        }
        while (i <= i2) {
            val p: WeatherInterval = intervals[i]
            val t: Float = p.weather.temperature.value
            result.expand(p.start, t)
            if (i == i2) break
            i++
        }
        // If the collected points set no minimum or maximum, the method logs and returns null.
        if (result.min == null || result.max == null) {
            logError("range.min or range.max is null, range=$result")
            return null
        }
        return result
    }

    /**
     * Reading temperatureRange and seasonId here computes and caches them. sunRiseSetTime throws
     * when the location has no info.
     */
    override fun toString(): String {
        val b = StringBuilder()
        b.append("temperature range  ")
        b.append(temperatureRange)
        b.append("\nseasonId=")
        b.append(seasonId)
        b.append("\n")
        b.append("Sun...\n")
        b.append(TextUtils2.indentText(sunRiseSetTime.toString()))
        if (moonRiseSetTime != null) {
            b.append("\n")
            b.append("Moon...\n")
            b.append(TextUtils2.indentText(moonRiseSetTime.toString()))
        }
        return b.toString()
    }

    companion object {
        /**
         * Used when the location has no info or its season sequence is empty.
         */
        private val DEFAULT_SEASON_ID = "summer"
    }
}
