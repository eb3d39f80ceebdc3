package yo.lib.mp.model.location.moment

import app.core2.CrashReporter
import app.core2.getWorkerThread
import kotlin.math.abs
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.time.DateTimeUtil
import yo.lib.mp.model.location.weather.CurrentWeather
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.UserWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherManager

class MomentWeatherController(private val momentModel: MomentModel, weather: MomentWeather) {
    private var isDisposed = false
    /**
     * The weather controlled by this class.
     */
    private var weather: MomentWeather
    /**
     * The user weather selection. Is set by the user and used as an overlay when location is a user's
     * home location.
     */
    private val userWeather: UserWeather
    private var lastLiveNowcastingInterval: WeatherInterval? = null

    /**
     * Live weather as given by the providers, before the user weather is applied.
     */
    var providerWeather: MomentWeather? = null
        private set
    private var _debugWeather: MomentWeather? = null
    /**
     * Indicates if weather controller should actively listen for changes
     */
    var isEnabled = false
        private set
    /**
     * moment weather validity
     */
    private var isValid = false
    private var limitedDaysCount = -1

    private val onDebugWeatherChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            momentModel.location.threadController.execute {
                invalidate()
            }
        }
    }

    /**
     * Posts the user weather when the weather manager changes
     */
    private val onWeatherManagerChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            postUserWeather()
        }
    }

    private val onLocationChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            invalidate()
        }
    }

    private val onMomentChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (isDisposed) {
                CrashReporter.recordException(IllegalStateException("MomentWeatherController already disposed"))
                return
            }
            // The delta is flagged before invalidate, which also flags weather, so listeners see
            // both changes.
            momentModel.requestDelta().moment = true
            invalidate()
        }
    }

    private val onLiveTick: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            momentModel.location.threadController.execute {
                if (isDisposed) {
                    return@execute
                }
                val currentWeather = momentModel.location.weather.current
                if (!momentModel.moment.isLive
                    || "foreca-nowcasting" != currentWeather.lastResponseProviderId
                ) {
                    // in this case the foreca-nowcasting was changed by another provider or moment is not live
                    return@execute
                }
                val newInterval = findLiveNowcastingInterval()
                // A live tick only reflects nowcasting when a usable interval exists and it
                // differs from the last one stored.
                if (lastLiveNowcastingInterval != newInterval && newInterval != null) {
                    reflectLiveNowcasting(newInterval)
                }
                // User weather that has expired is dropped once and the moment weather is rebuilt
                // right away, on this worker thread.
                if (!DateTimeUtil.isEmpty(userWeather.gmtObserved)
                    && userWeather.isExpired
                ) {
                    userWeather.clear()
                    invalidate()
                    apply()
                }
                // The user overlay is applied again on each tick because reflecting the provider
                // data above overwrites the sky fields.
                if (momentModel.location.isHome && !userWeather.isExpired) {
                    overrideLiveWeatherFromUser()
                }
            }
        }
    }

    private fun debugOverrideWeather() {
        val debugWeather = _debugWeather ?: return
        val weather = this.weather
        if (debugWeather.have) {
            weather.have = true
        }
        if (debugWeather.temperature.isProvided) {
            weather.temperature.setNumber(debugWeather.temperature)
        }
        if (debugWeather.sky.clouds.value != null) {
            weather.sky.clouds.setString(debugWeather.sky.clouds)
        }
        if (debugWeather.sky.precipitation.isProvided) {
            weather.sky.precipitation.setContent(debugWeather.sky.precipitation)
            // Debug precipitation clears visibility, so the provider's visibility does not linger
            // alongside it.
            weather.visibility.clear()
        }
        if (debugWeather.sky.thunderstorm.isProvided) {
            weather.sky.thunderstorm.setContent(debugWeather.sky.thunderstorm)
            weather.sky.description.value = "Thunderstorm"
            if (debugWeather.sky.thunderstorm.have()) {
                // An active debug thunderstorm also forces overcast clouds.
                weather.sky.clouds.value = "overcast"
            }
        }
        if (debugWeather.wind.speed.isProvided) {
            weather.wind.speed.setNumber(debugWeather.wind.speed)
            weather.wind.speed.calm = debugWeather.wind.speed.calm
            weather.wind.gustsSpeed.setNumber(debugWeather.wind.gustsSpeed)
        }
        if (debugWeather.wind.direction.isProvided) {
            weather.wind.direction.setNumber(debugWeather.wind.direction)
            weather.wind.direction.variable = debugWeather.wind.direction.variable
        }
        if (debugWeather.visibility.isProvided) {
            weather.visibility.set(debugWeather.visibility)
        }
        if (debugWeather.humidity.isProvided) {
            weather.humidity.setNumber(debugWeather.humidity)
        }
    }

    private fun fillOriginal(weather: CurrentWeather) {
        val originalWeather = this.weather.originalWeather
        originalWeather.source = "current"
        originalWeather.error = weather.weather.error
        originalWeather.have = weather.have()
        originalWeather.isExpired = weather.isExpired
        originalWeather.updateTime = weather.updateTime
    }

    /**
     * Finds the forecast interval to show instead of current weather when current weather is older
     * than NOWCASTING_EXPIRATION_AGE_MS and the long-term forecast comes from foreca.
     * This method should be called only from the worker thread.
     * @return null if there is no such interval
     */
    private fun findLiveNowcastingInterval(): WeatherInterval? {
        val locationWeather = momentModel.location.weather
        val current = locationWeather.current
        val now = DateTimeUtil.now()
        // A clock running behind updateTime would give a negative age, so it is clamped to 0 and
        // counts as fresh.
        var age = now - current.updateTime
        if (age < 0) {
            age = 0
        }
        if (age < NOWCASTING_EXPIRATION_AGE_MS) {
            return null
        }
        val forecast = locationWeather.forecast
        if ("foreca" != forecast.lastResponseLongtermProviderId) {
            return null
        }
        val interval = forecast.findForecastIntervalForGmt(now) ?: return null
        val intervalLength = interval.end - interval.start
        // Early on, a long forecast interval is not taken as nowcasting. Between 15 and 60 minutes
        // of age, an interval longer than 30 minutes is ignored, while shorter ones are used
        // straight away.
        if (age < 3600000L && intervalLength > 1800000L) {
            return null
        }
        return interval
    }

    /**
     * Interpolate between current and forecast.
     * Can be used for local time instant.
     * @param phase
     * @param dominantInterval
     * @param durationMs interpolation duration, in minutes
     */
    private fun interpolateBetweenCurrentAndForecast(
        phase: Float,
        dominantInterval: WeatherInterval, durationMs: Long,
    ) {
        updateLiveWeather()
        val targetWeather = dominantInterval.weather!!
        interpolateWeather(phase, weather, targetWeather, durationMs)
    }

    /**
     * Interpolate between current and forecast.
     * Can be used for local time instant.
     * @param phase
     * @param weather to interpolate, can be current weather
     * @param targetWeather target weather
     * @param durationMs interpolation duration, in minutes
     */
    private fun interpolateWeather(
        phase: Float,
        weather: MomentWeather, targetWeather: MomentWeather, durationMs: Long,
    ) {
        weather.temperature.interpolate(targetWeather.temperature, phase)
        val wind = weather.wind
        val targetWind = targetWeather.wind
        wind.speed.interpolate(targetWind.speed, phase)
        wind.gustsSpeed.interpolate(targetWind.gustsSpeed, phase)
        wind.direction.interpolate(targetWind.direction, phase)
        weather.pressure.interpolate(targetWeather.pressure, phase)
        weather.humidity.interpolate(targetWeather.humidity, phase)
        val tailDuration = TAIL_TRANSITION_TIME_MINUTES
        /*
         * Visibility and clouds change only during the last TAIL_TRANSITION_TIME_MINUTES
         * of the interpolation
         */
        var visibilityPhase = ((phase * durationMs).toLong() - (durationMs - tailDuration)) / tailDuration
        if (visibilityPhase > 1f) {
            visibilityPhase = 1f
        }
        // Visibility and clouds keep their current values until the tail window starts.
        if (visibilityPhase >= 0) {
            weather.visibility.interpolate(targetWeather.visibility, visibilityPhase)
            val cloudsExists = weather.sky.clouds.value
            val targetCloudsExists = targetWeather.sky.clouds.value
            // A clouds transition is set up only when the two cloud values differ, so equal clouds
            // never start a cross-fade.
            if (cloudsExists != targetCloudsExists) {
                weather.sky.setCloudsTransitionPhase(visibilityPhase)
                weather.sky.cloudsNext.setString(targetWeather.sky.clouds)
            }
        }
    }

    /**
     * Overrides sky field of live weather with weather, set by the user. This method should be called only from the worker thread.
     */
    private fun overrideLiveWeatherFromUser() {
        val sky = weather.sky
        val rainCondition = sky.precipitation.isRain()
        val userSky = userWeather.weather.sky
        val userClouds = userSky.clouds
        val userDescription = userSky.description
        val userThunderstorm = userSky.thunderstorm
        if (userClouds.isProvided) {
            sky.clouds.value = userClouds.value
            // A user cloud value shows at once, with no cross-fade from the provider clouds.
            sky.setCloudsTransitionPhase(0f)
            sky.clouds.source = "user"
        }
        if (userDescription.isProvided) {
            sky.description.setContent(userDescription)
            sky.description.source = "user"
        }
        if (userThunderstorm.isProvided) {
            sky.thunderstorm.setContent(userThunderstorm)
            sky.thunderstorm.source = "user"
        }
        val userPrecipitation = userSky.precipitation
        if (userPrecipitation.isProvided) {
            sky.precipitation.setContent(userPrecipitation)
            // When the user sets precipitation without an intensity and the provider was not
            // already reporting rain, the intensity is set to "regular".
            if (!rainCondition && userPrecipitation.intensity == null) {
                sky.precipitation.intensity = "regular"
            }
            sky.precipitation.source = "user"
        }
    }

    /**
     * Post the user weather to be visible by the 'user weather' part of this controller.
     * Actually sets the userWeather field on the worker thread.
     */
    private fun postUserWeather() {
        val weather = WeatherManager.userWeather
        val isExpired = weather.isExpired
        // The user weather is copied on the calling thread, and only that copy is handed to the
        // worker thread.
        val md = UserWeather()
        md.setContent(weather)
        momentModel.location.threadController.execute {
            if (isDisposed) {
                return@execute
            }
            // Expired or cleared user weather only replaces a posted copy still in force, so
            // clearing the user weather ends the overlay.
            if (isExpired && userWeather.isExpired) {
                return@execute
            }
            userWeather.setContent(md)
            invalidate()
        }
    }

    private fun reflectCurrent () {
        val locationWeather = momentModel.location.weather
        val currentWeather = locationWeather.current
        weather.setContent(currentWeather.weather)
        weather.setExpired(currentWeather.isExpired)
        weather.setSource("current")
        weather.providerId = currentWeather.lastResponseProviderId
        weather.link = currentWeather.weatherLink
    }

    /**
     * Reflect forecast interval in weather.
     * If there is a next interval, the weather is interpolated towards it.
     * @param time
     * @param interval
     */
    private fun reflectForecast(time: Long, interval: WeatherInterval) {
        val locationWeather = momentModel.location.weather
        val forecast = locationWeather.forecast
        val error = forecast.error
        if (error != null) {
            weather.setError(error)
        }
        weather.setContent(interval.weather)
        weather.apply()
        weather.setExpired(false)
        var updateTime = interval.updateTime
        if (DateTimeUtil.isEmpty(updateTime)) {
            // fall back to the forecast long-term update time
            CrashReporter.recordException(IllegalStateException("updateTime missing"))
            updateTime = forecast.longtermUpdateTime
        }
        weather.updateTime.value = updateTime
        if (interval.requestId == null) {
            CrashReporter.recordException(IllegalStateException("requestId missing"))
        }
        weather.setSource(interval.requestId)
        weather.providerId = forecast.lastResponseLongtermProviderId
        weather.link = forecast.weatherLink

        // interpolate between current and next weather if there is any
        val nextInterval = interval.next ?: return
        val intervalDuration = interval.end - interval.start
        // Fraction of the interval already elapsed at time. For a one hour interval starting at
        // 10:00, a time of 10:15 gives 0.25.
        val intervalInterpolationPhase = (time - interval.start) / intervalDuration.toFloat()
        // interpolateWeather expects its duration in minutes, so a one hour interval becomes 60.
        val tailDuration = (intervalDuration / 60000.0).toLong()
        // The next interval is assumed to always carry weather; a null here throws.
        val targetWeather = nextInterval.weather!!
        interpolateWeather(intervalInterpolationPhase, weather, targetWeather, tailDuration)
    }

    /**
     * Reflect in current weather the fact foreca-nowcasting has replaced current weather.
     * Works only for moment of now.
     * This method should be called only from the worker thread.
     * @param intervalWithLiveWeather
     */
    private fun reflectLiveNowcasting(intervalWithLiveWeather: WeatherInterval) {
        val locationWeather = momentModel.location.weather
        val currentWeather = locationWeather.current
        fillOriginal(currentWeather)
        val time = DateTimeUtil.now()
        val forecast = locationWeather.forecast
        reflectForecast(time, intervalWithLiveWeather)
        // reflectForecast sets the long-term provider, so the nowcasting provider must be written
        // after it.
        weather.providerId = forecast.lastResponseNowcastingProviderId
    }

    private fun updateLiveTimer() {
        val providerId =
            momentModel.location.weather.current.lastResponseProviderId
        // Ticks are needed only for a live moment whose current weather comes from
        // foreca-nowcasting.
        val shouldTick =
            momentModel.moment.isLive && "foreca-nowcasting" == providerId
        getWorkerThread().execute {
            if (isDisposed) {
                return@execute
            }
            // Reaching this line requires a location manager whose live timer is running;
            // otherwise it throws.
            val timer = momentModel.location.locationManager!!.liveTimer
                ?: throw IllegalStateException("LocationManager.start() hasn't been called")
            val hasListener = timer.changeEvent.hasListener(onLiveTick)
            // The listener is added or removed only when its presence differs from shouldTick,
            // which keeps it from being registered twice.
            if ((hasListener == shouldTick)) return@execute
            if (shouldTick) {
                timer.changeEvent.addListener(onLiveTick)
            } else {
                timer.changeEvent.removeListener(onLiveTick)
            }
        }
    }

    private fun updateLiveWeather () {
        updateLiveWeatherFromProviders()
        /*
         * User weather is set only for the home location.
         */
        if (momentModel.location.isHome) {
            if (providerWeather == null) {
                providerWeather = MomentWeather()
            }
            // A copy is taken before the user overlay is applied, so providerWeather keeps the
            // provider-only values.
            providerWeather!!.setContent(this.weather)
            if (!userWeather.isExpired) {
                overrideLiveWeatherFromUser()
            }
        }
    }

    /**
     * Reflects the forecast interval that fits current GMT time.
     * If there is no such interval, current weather is reflected.
     * This method should be called only from the worker thread.
     */
    private fun updateLiveWeatherFromForecast() {
        val time = DateTimeUtil.now()
        val locationWeather = momentModel.location.weather
        val currentWeather = locationWeather.current
        val interval = locationWeather.forecast.findForecastIntervalForGmt(time)
        if (interval == null) {
            reflectCurrent()
            return
        }
        fillOriginal(currentWeather)
        reflectForecast(time, interval)
    }

    private fun updateLiveWeatherFromProviders() {
        val currentWeather = momentModel.location.weather.current
        if (currentWeather.isExpired) {
            /**
             * If current weather is expired do not follow the provider class.
             * Get any available weather from forecast and reflect it.
             */
            updateLiveWeatherFromForecast()
            return
        }
        if ("foreca-nowcasting" == currentWeather.lastResponseProviderId) {
            val ni = findLiveNowcastingInterval()
            if (ni != null) {
                reflectLiveNowcasting(ni)
                return
            }
        }
        reflectCurrent()
    }

    /**
     * This method should be called only from the worker thread.
     */
    private fun updateWeather () {
        weather.originalWeather.clear()
        if (momentModel.moment.isLive) {
            updateLiveWeather()
            return
        }
        val momentModel = momentModel
        val locationWeather = momentModel.location.weather
        val time = momentModel.moment.getTime()
        val now = DateTimeUtil.now()

        // Hours from now to the moment; a moment 90 minutes ahead gives 1.5.
        val timeAhead = (time - now) / 1000f / 60f / 60f
        // Past moments get current weather only within 30 minutes of now; older ones get empty
        // weather.
        if (timeAhead <= 0) {
            /**
             * A moment half an hour or less in the past shows current weather.
             */
            if (abs(timeAhead) < 0.5f) {
                reflectCurrent()
                return
            }

            weather.clear()
            return
        }
        val forecast = locationWeather.forecast
        var lastBeforeIntervalWithLiveWeather =
            forecast.findForecastIntervalForGmt(time)

        // Here timeAhead is in (0, 0.5), so the checks below for timeAhead > 0.5 and timeAhead < 0
        // never hold, and only the branches that set interpolationTo or interpolationFrom run.
        if (abs(timeAhead) < 0.5f) {
            if (lastBeforeIntervalWithLiveWeather == null) {
                updateLiveWeather()
                return
            }
            // interpolate over half an hour from now, computed in double milliseconds
            val nowFloat = now.toDouble()
            val hourMs = 3600000.0
            val roundedNow = (0f * hourMs + nowFloat).toLong()
            var interpolationFrom = now
            var interpolationTo = (hourMs * 0.5f + nowFloat).toLong()
            if (("foreca" == forecast.lastResponseLongtermProviderId)) {
                if (timeAhead > 0.5) {
                    // reflect the first forecast instance
                    reflectForecast(time, lastBeforeIntervalWithLiveWeather)
                    return
                } else {
                    // 1.8E6 ms is 30 minutes, the same end point as the default interpolationTo.
                    interpolationTo = (nowFloat + 1.8E6f).toLong()
                }
            } else if (timeAhead < 0) {
                updateLiveWeather()
                return
            } else {
                interpolationFrom = roundedNow
            }
            val tailDuration = interpolationTo - interpolationFrom
            // Fraction of the half hour covered by the moment; 15 minutes ahead of
            // interpolationFrom gives 0.5.
            val tailInterpolationPhase = (time - interpolationFrom) / tailDuration.toFloat()
            interpolateBetweenCurrentAndForecast(
                tailInterpolationPhase, lastBeforeIntervalWithLiveWeather,
                (tailDuration / 60000.0).toLong()
            )
            return
        }
        var firstAfterIntervalWithLiveWeather: WeatherInterval? =
            null
        if (!forecast.forecastIntervals.isEmpty()) {
            firstAfterIntervalWithLiveWeather = forecast.forecastIntervals[0]
        }
        // A moment before the first forecast interval falls back to live weather, not empty
        // weather.
        if (lastBeforeIntervalWithLiveWeather == null) {
            if ((firstAfterIntervalWithLiveWeather != null
                        ) && (time < firstAfterIntervalWithLiveWeather.start)
            ) {
                // the moment is before the first forecast interval, show live weather
                updateLiveWeather()
                return
            }
        }
        // Without forecast data, or without an interval covering the time, the weather is cleared
        // rather than left stale.
        if (!forecast.have()) {
            weather.clear()
            return
        }
        if (lastBeforeIntervalWithLiveWeather == null) {
            weather.clear()
            return
        }
        reflectForecast(time, lastBeforeIntervalWithLiveWeather)
    }

    /**
     * Updates moment weather.
     * This method should be called only from the worker thread.
     */
    private fun validate () {
        // The timer is updated first so that live ticks follow the moment's current live state and
        // provider.
        updateLiveTimer()
        updateWeather()
        // Debug values are laid over the computed weather, so they must come after updateWeather.
        debugOverrideWeather()
        // apply runs last, once both the provider data and the debug overlay are in place.
        weather.apply()
    }

    /**
     * Make sure moment weather is up to date, or update if necessary.
     */
    fun apply () {
        // Weather is rebuilt at most once per invalidate.
        if (isValid) return
        validate()
        isValid = true
    }

    /**
     * Stops listening for changes and releases the debug weather.
     */
    fun dispose() {
        // The flag is set first so that tasks already queued, and later listener events, stop
        // early.
        isDisposed = true
        setEnabled(false)
        if (_debugWeather != null) {
            _debugWeather!!.onChange.removeListener(onDebugWeatherChange)
            _debugWeather = null
        }
        // The live tick listener is removed on the worker thread, the same thread that added it.
        getWorkerThread().execute {
            val timer = momentModel.location.locationManager!!.liveTimer
                ?: throw IllegalStateException("LocationManager.start() wasn't called")
            if (timer.changeEvent.hasListener(onLiveTick)) {
                timer.changeEvent.removeListener(onLiveTick)
            }
        }
        lastLiveNowcastingInterval = null
    }

    /**
     * Returns the debug weather, creating it on first use.
     * @return
     */
    fun getDebugWeather(): MomentWeather {
        var result = _debugWeather
        if (result == null) {
            result = MomentWeather()
            result.onChange.addListener(onDebugWeatherChange)
            _debugWeather = result
        }
        return result
    }

    /**
     * Trigger updating of moment weather.
     */
    fun invalidate () {
        if (isDisposed) {
            CrashReporter.recordException(IllegalStateException("MomentWeatherController already disposed"))
            return
        }
        momentModel.location.threadController.cancelPending()
        isValid = false
        momentModel.requestDelta().weather = true
    }

    /**
     * Replaces current weather with the debug one.
     * @param weather
     */
    fun setDebugWeather(weather: MomentWeather?) {
        _debugWeather?.onChange?.removeListener(onDebugWeatherChange)
        _debugWeather = weather
        // The listener is moved from the previous debug weather to the new one.
        weather?.onChange?.addListener(onDebugWeatherChange)
        invalidate()
    }

    /**
     * Sets up reacting on the location change by the moment controller.
     */
    fun setEnabled(value: Boolean) {
        if (isEnabled == value) {
            return
        }
        isEnabled = value
        // Listener changes on WeatherManager run on the worker thread. Removing the listener does
        // not check isDisposed, so dispose can still unsubscribe.
        getWorkerThread().execute {
            if (!value) {
                WeatherManager.onChange.removeListener((onWeatherManagerChange))
                return@execute
            }
            if (isDisposed) {
                // the controller might be disposed before this runs
                return@execute
            }
            WeatherManager.onChange.addListener(onWeatherManagerChange)
            postUserWeather()
        }
        if (!value) {
            momentModel.location.onChange.removeListener(onLocationChange)
            momentModel.moment.changeEvent.removeListener(onMomentChange)
            return
        }
        momentModel.location.onChange.addListener(onLocationChange)
        momentModel.moment.changeEvent.addListener(onMomentChange)
        invalidate()
    }

    /**
     * Sets the number of days the weather is limited to.
     */
    fun setLimitedDaysCount(value: Int) {
        if (limitedDaysCount == value) {
            return
        }
        limitedDaysCount = value
        // invalidate is queued on the location thread rather than called directly here.
        momentModel.location.threadController.execute { invalidate() }
    }

    fun getLimitedDaysCount(): Int {
        return limitedDaysCount
    }

    init {
        this.weather = weather
        userWeather = UserWeather()
    }

    companion object {
        const val MAIN_ACTIVITY_MOMENT_MODEL_NAME = "main moment model"

        /**
         * A tail duration to use when a tail interpolation between former weather and a current or forecast weather is performed.
         */
        private const val TAIL_TRANSITION_TIME_MINUTES = 40f // minutes

        /**
         * A period of time current weather should be older (15 min) than for nowcasting interval to have effect
         */
        private const val NOWCASTING_EXPIRATION_AGE_MS = 900000L
    }
}
