package app.weather

import app.core.MomentChangeEvent
import app.event.Signal
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.time.Moment

/**
 * The location and moment the app's weather is shown for, as the widgets and the wallpaper share
 * it: a widget that selects a day or hour while the app is paused switches it.
 */
class WeatherDataSource {
    /**
     * Told when the widgets' settings change.
     */
    @JvmField
    val listeners = Signal<Event>()

    @JvmField
    val onChange = EventSignal<Event>()

    @JvmField
    val onMomentChange = EventSignal<Event>()

    private var locationId: String? = null
    private var moment = Moment()

    fun getLocationId(): String? = locationId

    fun getMoment(): Moment = moment

    /**
     * Follows the given moment of the location (the home screen's).
     */
    fun attachMoment(locationId: String, moment: Moment) {
        this.locationId = locationId
        this.moment = moment
    }

    fun setLocation(locationId: String, moment: Moment) {
        this.locationId = locationId
        this.moment.assign(moment)
        val event = MomentChangeEvent(locationId, this.moment)
        onMomentChange.dispatch(event)
        onChange.dispatch(event)
    }
}
