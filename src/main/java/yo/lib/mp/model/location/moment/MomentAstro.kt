/*
 * Keeps the sun and moon state for a MomentModel's location and moment and recomputes it lazily.
 * While isEnabled is true it listens to location and moment changes. Each change calls
 * invalidate(), which clears isValid and flags astro in the model's delta, and the next apply() or
 * isNight() recomputes through SolarTracker. When live tracking is also on, a DelayTimer with a
 * PLANETS_UPDATE_DELAY of 5000 ms is restarted after each computation while the moment is live.
 * Each of its ticks invalidates the state and applies the model.
 */
package yo.lib.mp.model.location.moment

import astro.riseset.SolarInfo
import astro.riseset.SolarTracker
import app.core2.getEventLoop
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import app.util2.TextUtils2
import app.time.DelayTimer

class MomentAstro(private val momentModel: MomentModel) {
    /**
     * Assigned from the tracker's result the first time the class is enabled; reading it before
     * that throws, which toString() guards against.
     */
    lateinit var sunMoonState: SolarInfo
    private val sunMoonStateComputer by lazy { SolarTracker() }
    private var liveTimer: DelayTimer? = null
    private var isValid = false

    /**
     * Debug property. Fixed sunElevation is applied if this property is defined.
     */
    private var debugSunElevation = Float.NaN

    var isEnabled = false
        set(v) {
            if (field == v) return
            field = v
            // Runs before the listeners change, so the timer follows isEnabled && isLiveTracking
            // whether enabling or disabling.
            validateLiveTimer()
            if (!v) {
                momentModel.location.onChange.removeListener(onLocationChange)
                momentModel.moment.changeEvent.removeListener(onMomentChange)
                return
            }
            // Starts invalid, so the first apply() computes for the current location and moment.
            this.sunMoonState = this.sunMoonStateComputer.result
            invalidate()
            momentModel.location.onChange.addListener(onLocationChange)
            momentModel.moment.changeEvent.addListener(onMomentChange)
        }

    var isLiveTracking = false
        set(v) {
            if (field == v) return
            field = v
            validateLiveTimer()
        }

    private val onLocationChange = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            invalidate()
        }
    }
    private val onMomentChange = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            invalidate()
        }
    }

    private fun validate() {
        val locationInfo = momentModel.location.info
        // With no location info nothing is computed, yet apply() still marks the state valid until
        // the next invalidate().
        if (locationInfo == null) return
        val timestamp = momentModel.moment.getGmtValue()
        sunMoonStateComputer.setTime(timestamp)
        sunMoonStateComputer.compute(locationInfo.getEarthPosition())

        // A defined debug elevation overwrites the computed sun elevation after every computation.
        if (!java.lang.Float.isNaN(this.debugSunElevation)) {
            val sunRiseSet = sunMoonState.sun
            sunRiseSet.elevation = debugSunElevation.toDouble()
        }
        val timer = liveTimer
        if (timer != null) {
            timer.stop()
            // The timer is restarted only while the moment is live; for a fixed moment it stays
            // stopped until the next validation.
            if (!momentModel.moment.isLive) return
            timer.start()
        }
    }

    private fun validateLiveTimer() {
        val useLiveTimer = this.isEnabled && this.isLiveTracking
        val liveTimerExists = liveTimer != null
        // Returns early when the timer's existence already matches the wanted state.
        if (liveTimerExists == useLiveTimer){
            return
        }

        if (!useLiveTimer) {
            val timer = checkNotNull(liveTimer)
            timer.changeEvent.removeListener(this.onLiveTick)
            timer.stop()
            liveTimer = null
            return
        }

        val timer= DelayTimer(PLANETS_UPDATE_DELAY)
        timer.changeEvent.addListener(onLiveTick)
        liveTimer = timer
    }

    private val onLiveTick = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            invalidate()
            // A tick invalidates the astro data and applies the model.
            momentModel.apply()
        }
    }

    fun apply() {
        // Repeated calls recompute nothing until invalidate() runs.
        if (isValid) return
        this.validate()
        isValid = true
    }

    fun invalidate() {
        this.isValid = false
        momentModel.requestDelta().astro = true
    }

    fun isNight(): Boolean {
        this.apply()
        // A negative elevation counts as night; for example, -0.5 gives true and 0 gives false.
        return sunMoonState.sun.elevation < 0
    }

    override fun toString(): String {
        if (!::sunMoonState.isInitialized) return "null"
        val sunText = TextUtils2.indentText(sunMoonState.sun.toString())
        val moonText = "${sunMoonState.moon}\nphase ${sunMoonState.moonPhase}\ngrows ${sunMoonState.moonGrows}"
        return "sun \n$sunText\nmoon \n${TextUtils2.indentText(moonText)}"
    }

    fun dispose() {
        // Going through the isEnabled setter removes both listeners and drops the timer.
        isEnabled = false
    }

    companion object {
        private const val PLANETS_UPDATE_DELAY = 5000L
    }

}
