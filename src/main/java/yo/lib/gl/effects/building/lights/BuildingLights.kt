/*
 * Decides how many windows of its BuildingWindowSheet are lit, and rotates which ones. The lit
 * count is the sheet's room count times a darkness share times a schedule share. The darkness
 * share comes from civilian-twilight set and rise for the location, and the schedule share from
 * average wake and sleep hours. Counts are refreshed when the moment changes, on the live timer,
 * on static render events while on stage, and on the update timer. The update timer also shifts
 * the lit rooms by one and reschedules itself with a random delay. No lit count is computed until
 * both a location and a moment are set.
 */
package yo.lib.gl.effects.building.lights

import astro.riseset.RiseSetCalculator
import app.core2.CrashReporter
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.time.Moment
import app.time.DateTimeUtil
import app.time.DelayTimer
import yo.lib.mp.model.location.LocationInfo

class BuildingLights(sheetParameter: Int) : DisplayObjectContainer() {
    @JvmField
    var type = TYPE_DWELLING
    private var isPlay = false
    @JvmField
    val windowSheet: BuildingWindowSheet = BuildingWindowSheet(sheetParameter)

    private var locationInfo: LocationInfo? = null
    private var date = 0L
    private var civilianRiseSet: RiseSetCalculator? = null
    private var day = Float.NaN
    private var timeAverageSleep = Float.NaN
    private var timeAverageWake = Float.NaN
    /**
     * Assigning the same instance is ignored. Otherwise the change listener moves to the new
     * moment and the lights refresh at once; the refresh does nothing while moment is null.
     */
    var moment: Moment? = null
        set(value) {
            if (field === value) {
                return
            }
            field?.changeEvent?.removeListener(onMomentChange)
            field = value
            value?.changeEvent?.addListener(onMomentChange)
            onMomentChange()
        }
    private val timer = DelayTimer(1000, 1)

    private val liveTimer = DelayTimer(60000, 1)

    private fun getRealHour(): Float {
        return DateTimeUtil.getFractionalHours(checkNotNull(moment).getCurrentLocalTime())
    }

    /**
     * Dwelling: 22.5. Business: 18, or 17 when the day of week equals 1.
     */
    private fun getTimeAverageSleep(): Float {
        if (!timeAverageSleep.isNaN()) return timeAverageSleep
        var timeAverageSleep = TIME_AVERAGE_SLEEP
        if (type == TYPE_BUSINESS) {
            timeAverageSleep = TIME_BUSINESS_AVERAGE_END
            if (day == 1f) {
                timeAverageSleep = TIME_BUSINESS_AVERAGE_END - 1
            }
        }
        return timeAverageSleep
    }

    /**
     * Dwelling: 8. Business: 9, or 11 when the day of week equals 1.
     */
    private fun getTimeAverageWake(): Float {
        if (!timeAverageWake.isNaN()) return timeAverageWake
        var timeAverageWake = TIME_AVERAGE_WAKE
        if (type == TYPE_BUSINESS) {
            timeAverageWake = TIME_BUSINESS_AVERAGE_START
            if (day == 1f) {
                timeAverageWake = TIME_BUSINESS_AVERAGE_START + 2
            }
        }
        return timeAverageWake
    }

    private fun reflectMoment() {
        if (locationInfo == null) {
            // location info not set yet
            return
        }
        if (moment == null) return
        val date = checkNotNull(moment).getCurrentLocalTime()
        // A zero local time is logged as an exception, and the update is skipped.
        if (date == 0L) {
            CrashReporter.logException(IllegalStateException("date is NaN"))
            return
        }
        // Day of week and the twilight calculator are rebuilt only when the calendar day differs
        // from the stored date.
        if (DateTimeUtil.toDayCount(this.date) != DateTimeUtil.toDayCount(date)) {
            this.date = date
            day = DateTimeUtil.getDayOfWeek(date).toFloat()
            updateCivilianRiseSet()
        }
        updateRooms()
        scheduleTick()
    }

    private fun scheduleTick() {
        var delay = 0L
        val count = windowSheet.roomLitCount
        if (count != 0) {
            // Delay is random below 600000 / count, so more lit rooms switch more often: 10 lit
            // rooms give a delay under 60000.
            delay = (Random.nextDouble() * (600000f / count).toLong()).toLong()
        }
        // No lit rooms, or a random draw of 0, falls back to 300000.
        if (delay == 0L) {
            delay = 300000
        }
        timer.setDelay(delay)
        // Cancelling before starting makes a running timer restart with the new delay.
        timer.cancel()
        timer.start()
    }

    private fun updateCivilianRiseSet() {
        val locationInfo = this.locationInfo ?: return
        civilianRiseSet = RiseSetCalculator(locationInfo.earthPosition, date, locationInfo.timeZone.toDouble(), "civilianTwilight")
    }

    private fun updateRooms() {
        val riseSet = civilianRiseSet ?: return
        if (moment == null) return
        val lightPercent = computeLightPercent(
            getRealHour(),
            riseSet.dSet.toFloat(),
            riseSet.dRise.toFloat(),
            getRiseSetRadius()
        )
        // Passes wake as the interval start and sleep as its end, each widened by
        // SLEEP_WAKE_RADIUS. The result is floored at 0.1.
        val avgPercent = Math.max(
            0.1f,
            computeLightPercent(
                getRealHour(),
                getTimeAverageWake(),
                getTimeAverageSleep(),
                SLEEP_WAKE_RADIUS
            )
        )
        // Dwellings cap the schedule share at 0.4; business buildings use it as is.
        var percent = if (type == TYPE_DWELLING) {
            min(avgPercent, 0.4f)
        } else {
            avgPercent
        }
        // Final share is the schedule share times darkness, e.g. 0.4 times 0.5 over 20 rooms
        // lights 4.
        percent *= lightPercent
        val count = (windowSheet.currentRoomCount * percent).roundToInt()
        windowSheet.roomLitCount = count
    }

    private fun validateTimer() {
        timer.setRunning(isPlay)
        liveTimer.setRunning(isPlay)
    }

    /**
     * Detaches the moment listener and both timer listeners, so no callback runs after disposal.
     */
    override fun doDispose() {
        moment?.changeEvent?.removeListener(onMomentChange)
        moment = null
        timer.stop()
        timer.changeEvent.removeListener(tickUpdate)
        liveTimer.stop()
        liveTimer.changeEvent.removeListener(tickLive)
    }

    var play: Boolean
        get() = isPlay
        set(value) {
            if (isPlay == value) {
                return
            }
            isPlay = value
            validateTimer()
        }

    fun getLocationInfo(): LocationInfo? {
        return locationInfo
    }

    fun setLocationInfo(value: LocationInfo?) {
        // A value with the same id, including both being null, is ignored.
        if (locationInfo?.id == value?.id) {
            return
        }
        locationInfo = value
        reflectMoment()
        // reflectMoment rebuilds the twilight calculator only on a day change. A new location on
        // the same day therefore needs this explicit rebuild.
        updateCivilianRiseSet()
        updateRooms()
    }

    /**
     * Computes light percent for the hour within the set..rise interval widened by radius,
     * fading in and out over 2 * radius at both ends.
     */
    private fun computeLightPercent(hour: Float, setHours: Float, riseHours: Float, radius: Float): Float {
        // Worked: hour 17, set 18, rise 6 and radius 2 give an interval of 16 to 32 once rise is
        // wrapped past midnight. 17 is 1 hour in, under 2 * radius, so the result is 0.25. Hour 3
        // becomes 27 and gives 1. Hour 7 becomes 31, 1 hour before the end, so it gives 0.25.
        var hourHoursValue = hour
        var setHoursValue = setHours
        var percent = 0f
        var riseHoursValue = riseHours
        setHoursValue -= radius
        riseHoursValue += radius
        if (setHoursValue < 0) setHoursValue += 24f
        if (riseHoursValue < setHoursValue) riseHoursValue += 24f
        if (hourHoursValue < setHoursValue) hourHoursValue += 24f
        if (hourHoursValue > setHoursValue && hourHoursValue < riseHoursValue) {
            var lp = 1f
            // The fade near the end takes precedence; the start fade applies only when the end is
            // at least 2 * radius away.
            if (riseHoursValue - hourHoursValue < 2 * radius) {
                lp = (riseHoursValue - hourHoursValue) * lp / (2 * radius)
            } else {
                val dh = hourHoursValue - setHoursValue
                if (dh < 2 * radius) {
                    lp = dh * lp / (2 * radius)
                }
            }
            percent = lp
        }
        return percent
    }

    // In hours
    private fun getRiseSetRadius(): Float {
        // 1.8333333 hours is 1 hour 50 minutes.
        return 1.8333333f
    }

    private val onMomentChange: EventListener<Event> = EventListener {
        onMomentChange()
    }

    private fun onMomentChange() {
        reflectMoment()
    }

    private val tickUpdate: EventListener<Event> = EventListener {
        // With no moment the tick returns without rescheduling, so the timer stays idle until
        // reflectMoment starts it again.
        val moment = moment ?: return@EventListener
        if (moment.isLive) {
            updateRooms()
        }
        // Runs even when the moment is not live, so the room offset keeps advancing while this
        // tick leaves the count unchanged.
        switchLights(1)
        scheduleTick()
    }

    private fun switchLights(count: Int) {
        val offset = windowSheet.roomIndexOffset
        windowSheet.roomIndexOffset = offset + count
    }

    private val tickLive: EventListener<Event> = EventListener {
        reflectMoment()
    }

    init {
        addChild(windowSheet)
        timer.changeEvent.addListener(tickUpdate)
        liveTimer.changeEvent.addListener(tickLive)
    }

    override fun doBeforeChildrenDispose() {
        windowSheet.dispose()
    }

    private val onStaticRenderTick: EventListener<Event> = EventListener {
        updateRooms()
    }

    /**
     * Static render events refresh the lit count only while the lights are on stage.
     */
    override fun doStageAdded() {
        requireStage().renderer.staticRenderEvents.addListener(onStaticRenderTick)
    }

    override fun doStageRemoved() {
        requireStage().renderer.staticRenderEvents.removeListener(onStaticRenderTick)
    }

    fun updateAirColorTransform(vAir: FloatArray) {
        windowSheet.updateAirColorTransform(vAir)
    }

    companion object {
        private const val DEBUG_ON = false
        protected const val SLEEP_WAKE_RADIUS = 2f
        protected const val TIME_AVERAGE_SLEEP = 22.5f
        protected const val TIME_AVERAGE_WAKE = 8f
        protected const val TIME_BUSINESS_AVERAGE_START = 9f
        protected const val TIME_BUSINESS_AVERAGE_END = 18f
        const val TYPE_DWELLING = 1
        const val TYPE_BUSINESS = 2
    }
}
