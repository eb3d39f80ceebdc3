package widgets

import app.widget.WidgetState
import widget.WidgetInfo
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The model one home-screen widget shows: its own location, selected from the widget info, and
 * the moment model (time and weather) of that location.
 */
class WidgetData(private val info: WidgetInfo) {
    private val location = Location(YoModel.locationManager, "widget")
    private val momentModel = MomentModel(location, "widget moment model")
    private val state = WidgetState()

    init {
        momentModel.setEnabled(true)
        location.select(info.locationId)
    }

    fun getInfo(): WidgetInfo = info

    fun getLocation(): Location = location

    fun getData(): Location = location

    fun getMomentModel(): MomentModel = momentModel

    fun getWeatherHolder(): MomentModel = momentModel

    fun getWeatherInfo(): MomentModel = momentModel

    /**
     * The state the background is drawn in, taken from the moment model.
     */
    fun getStyle(): WidgetState {
        state.night = momentModel.isNight
        return state
    }

    fun getSettings(): WidgetState = getStyle()

    fun getBackgroundParams(): WidgetState = getStyle()

    fun getButtonsState(): WidgetInfo = info

    /**
     * The moment model is disposed before the location it was built on.
     */
    fun dispose() {
        momentModel.dispose()
        location.dispose()
    }
}
