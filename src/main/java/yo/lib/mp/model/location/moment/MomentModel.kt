/*
 * Owns one Moment together with the weather controller, astro and day models that depend on it,
 * and batches their changes into one onChange event. Any change calls requestDelta(), which reuses
 * or creates the pending MomentModelDelta and schedules a delayed validate. Validate applies the
 * weather controller, astro and day in that order, then dispatches the delta and clears it, so
 * many requests between runs produce one event. Location changes update the moment's time zone and
 * mark delta flags. The constructor enables the model at once, which already requests a full
 * delta.
 */
package yo.lib.mp.model.location.moment

import app.core2.Callback2
import app.core2.getEventLoop
import app.core2.logError
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.DelayedAction
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.weather.MomentWeather

/**
 * Moment = current location state at certain moment.
 */
class MomentModel(
    @JvmField var location: Location,
    val name: String,
) {
    /**
     * The most recently dispatched event; it stays referenced after dispatch.
     */
    private var currentEvent: DeltaEvent? = null
    private var delta: MomentModelDelta? = null
    private var isEnabled = false
    @JvmField
    var onChange = EventSignal<DeltaEvent>()
    /**
     * Current moment
     */
    @JvmField
    val moment: Moment = Moment()


    @JvmField
    val momentController = MomentController(moment)
    /**
     * Weather for the moment. If moment advances, weather gets recalculated.
     */
    @JvmField
    val weather = MomentWeather()

    /**
     * Recalculates moment weather when date in moment changes
     */
    @JvmField
    val weatherController: MomentWeatherController
    @JvmField
    val astro: MomentAstro
    @JvmField
    val day: MomentDay

    /**
     * Thread the model was created on, checked on validation.
     */
    private val threadController = getEventLoop()
    /**
     * Components are applied before the event is built, so listeners see up-to-date weather, astro
     * and day. A missing delta is logged and no event fires.
     */
    private val validate = object: Callback2 {
        override fun run() {
            // A thread mismatch is only logged and validation still proceeds.
            if (threadController != getEventLoop()) logError("Thread mismatch")

            weatherController.apply()
            astro.apply()
            day.apply()
            val delta = this@MomentModel.delta
            if (delta == null) {
                logError("MomentModel.validate(), delta is null, uin=$uin")
                return
            }
            currentEvent = DeltaEvent(Event.create(), delta)
            this@MomentModel.delta = null
            onChange.dispatch(currentEvent)
        }
    }

    private val onLocationChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val e = event as DeltaEvent
            val ld = e.delta as LocationDelta
            // The time zone is refreshed only for full or info changes. A weather change marks the
            // whole delta.
            if (ld.all || ld.info) {
                // Returning here also skips the weather check below when info is missing.
                val info = location.info ?: return
                moment.setTimeZone(info.getTimeZone())
                moment.dispatchChangeIfDirty()
                requestDelta().location = ld
            }
            if (ld.weather != null) {
                requestDelta().all = true
            }
        }
    }
    /**
     * Assigned from a shared counter. It is used in the action name and log messages to tell
     * instances apart.
     */
    private var uin: Long = 0
    /**
     * Delayed validation action.
     */
    private val validateAction: DelayedAction

    /**
     * Sub-models receive this and must exist before setEnabled(true), which enables them and
     * requests a full delta.
     */
    init {
        weatherController = MomentWeatherController(this, weather)
        astro = MomentAstro(this)
        day = MomentDay(this)
        uin = ++ourCounter
        validateAction = DelayedAction(validate, "MomentModel.validate(), name=$name, uin=$uin")
        setEnabled(true)
    }

    val isNight: Boolean
        get() = astro.isNight()

    fun isEnabled(): Boolean {
        return isEnabled
    }

    fun setEnabled(isEnabled: Boolean) {
        if (this.isEnabled == isEnabled) return
        this.isEnabled = isEnabled
        // The time zone is set before the sub-models are enabled, so they read the location's
        // zone.
        if (isEnabled) {
            val info = location.info
            if (info != null) {
                moment.setTimeZone(info.getTimeZone())
                moment.dispatchChangeIfDirty()
            }
        }
        weatherController.setEnabled(isEnabled)
        astro.isEnabled = isEnabled
        day.setEnabled(isEnabled)
        if (!isEnabled) {
            location.onChange.removeListener(onLocationChange)
        } else {
            location.onChange.addListener(onLocationChange)
            requestDelta().all = true
        }
    }

    /**
     * Releases internal resources like listeners.
     */
    fun dispose() {
        // Listeners are cleared and the action is cancelled before the parts are disposed, so a
        // pending validate cannot run on disposed objects.
        onChange.clear2()
        setEnabled(false)

        validateAction.cancel()
        validateAction.dispose()

        momentController.dispose()
        weatherController.dispose()
        weather.dispose()
        astro.dispose()
        day.dispose()
    }

    /**
     * It must be called on the location's thread. Every call reschedules validation and returns
     * the same delta until validate consumes it.
     */
    fun requestDelta(): MomentModelDelta {
        location.threadController.checkThread()
        var current = delta
        if (current == null) {
            current = MomentModelDelta()
            delta = current
        }
        validateAction.schedule()
        return current
    }

    override fun toString(): String {
        var s: String
        s = "Moment...\n" + moment.toString() + "\n"
        s += "MomentWeather...\n" + weather.toString() + "\n"
        return s
    }

    fun apply() {
        // Runs the pending validation immediately instead of waiting for the delayed schedule.
        validateAction.runNow()
    }

    fun invalidateAll() {
        requestDelta().all = true
    }

    companion object {
        const val MAX_ICE_WATER_TEMPERATURE = -2f
        const val MIN_ICE_WATER_TEMPERATURE = -10f
        private var ourCounter = 0.toLong()
    }
}
