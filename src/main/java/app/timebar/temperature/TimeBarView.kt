package app.timebar.temperature

import layout.LayoutContainer
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The HUD's time bar: the track over the days of the location's forecast, with a moment of its own
 * that the user moves along it. The day count, the limit of a free licence (-1 for none), whether
 * tomorrow shows and the hours that fill the screen come from its controller.
 */
class TimeBarView(val location: Location, val momentModel: MomentModel) : LayoutContainer() {
    val moment = Moment()
    private val track = TimeBar(momentModel)
    var dayCount = 0
        private set
    var limitedDaysCount = -1
        private set
    var minHoursToFillScreen = 0
        private set

    init {
        name = "timeBar"
        isInteractive = true
        addChild(track)
    }

    fun getTrack(): TimeBar = track

    fun setDayCount(value: Int) {
        dayCount = value
        invalidate()
    }

    fun setLimitedDaysCount(value: Int) {
        limitedDaysCount = value
        invalidate()
    }

    fun setTomorrowVisible(value: Boolean) {
        track.setExtended(value)
        invalidate()
    }

    fun setMinHoursToFillScreen(value: Int) {
        minHoursToFillScreen = value
        invalidate()
    }

    override fun doLayout() {
        track.setSize(width, track.height)
        setSize(width, track.height)
    }
}
