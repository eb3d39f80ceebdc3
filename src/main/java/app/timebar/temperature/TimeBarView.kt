package app.timebar.temperature

import app.time.DateTimeUtil
import kotlin.math.abs
import layout.LayoutContainer
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.Point3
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
    private var press = Point3(Float.NaN, Float.NaN)

    /**
     * A drag mainly along the bar moves its moment to the local time under the finger, within the
     * moment's day; a drag mainly upwards is the fold's (InspectorController).
     */
    private val dragListener = EventListener<DisplayEvent> { e ->
        val p = track.globalToLocal(Point3(e.x, e.y))
        if (e.isPress()) press = p
        if (e.isMove() && abs(p.x - press.x) > abs(p.y - press.y)) {
            val day = moment.getDayStartLocal()
            moment.setLocalTime(track.xToTime(track.toLocalX(p.x)).coerceIn(day, day + DateTimeUtil.MILLISECONDS_PER_DAY - 1))
            moment.dispatchChangeIfDirty()
        }
    }

    init {
        name = "timeBar"
        isInteractive = true
        addChild(track)
        onMotion.add(dragListener)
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
        track.setSize(width - 2 * track.x, track.height)
        setSize(width, track.height)
    }
}
