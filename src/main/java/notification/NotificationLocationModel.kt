package notification

import rs.lib.mp.time.Moment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.weather.ForecastWeather

/**
 * The ongoing notification's own model of the home location: its live moment model (current
 * weather) and a second moment, the forecast day or time the user picked in the notification.
 */
class NotificationLocationModel {
    val location = Location(YoModel.locationManager, "ongoingNotification")
    val momentModel = MomentModel(location, "ongoing notification moment model")
    val moment = Moment()

    init {
        momentModel.setEnabled(true)
    }

    val forecastModel: ForecastWeather
        get() = location.weather.forecast

    /**
     * The moment model is disposed before the location it was built on.
     */
    fun dispose() {
        momentModel.dispose()
        location.dispose()
    }
}
