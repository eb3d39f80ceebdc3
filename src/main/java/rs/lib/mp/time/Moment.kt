package rs.lib.mp.time

import app.time.DateTimeUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

/**
 * A point in time at a place: either live (now) or a fixed time, with the place's time zone
 * (hours from GMT). Local times are ms, read as GMT like the rest of DateTimeUtil. Changes are
 * collected and told through changeEvent by dispatchChangeIfDirty().
 */
class Moment {
    @JvmField
    val changeEvent = EventSignal<Event>()

    /**
     * The part of the day that the moment is set to, such as "day"; null when not set.
     */
    @JvmField
    var dayPart: String? = null

    private var gmt = 0L
    private var dirty = false
    private var cachedDay = -1L

    var isLive = true
        private set

    var timeZone = 0f
        private set

    fun setTimeZone(value: Float) {
        if (timeZone == value) return
        timeZone = value
        invalidate()
    }

    fun setLive() {
        if (isLive) return
        isLive = true
        invalidate()
    }

    fun resetToNow() = setLive()

    fun getGmtValue(): Long = if (isLive) DateTimeUtil.now() else gmt

    fun setGmt(value: Long) {
        if (!isLive && gmt == value) return
        isLive = false
        gmt = value
        invalidate()
    }

    /**
     * The local time of the moment; setting it fixes the moment (not live).
     */
    var localTimeMs: Long
        get() = DateTimeUtil.toLocal(getGmtValue(), timeZone)
        set(value) = setGmt(DateTimeUtil.toUtc(value, timeZone))

    fun setLocalTime(value: Long) {
        localTimeMs = value
    }

    fun getLocalTime(): Long = localTimeMs

    /**
     * The moment's GMT time, as the forecast's intervals are found by it.
     */
    fun getTime(): Long = getGmtValue()

    val localTimestamp: Long get() = localTimeMs

    /**
     * Moves the moment to the given local day, keeping its time of day.
     */
    fun setLocalDay(day: Long) {
        val t = localTimeMs
        localTimeMs = DateTimeUtil.floorToDay(day) + (t - DateTimeUtil.floorToDay(t))
    }

    /**
     * The real local time now, live or not.
     */
    fun getCurrentLocalTime(): Long = DateTimeUtil.nowAtOffset(timeZone)

    /**
     * The real local hour now, with its fraction.
     */
    val localRealHour: Float get() = DateTimeUtil.getFractionalHours(getCurrentLocalTime())

    fun getDayStartLocal(): Long = DateTimeUtil.floorToDay(localTimeMs)

    /**
     * The start of the moment's local day, in the same local-as-GMT ms as localTimeMs.
     */
    val dayStartGmt: Long get() = getDayStartLocal()

    /**
     * True when the moment is in the day that was current when the day was last read (today);
     * resetDayCache() reads it again.
     */
    fun isInCachedDay(): Boolean {
        if (cachedDay == -1L) cachedDay = DateTimeUtil.floorToDay(getCurrentLocalTime())
        return getDayStartLocal() == cachedDay
    }

    fun resetDayCache() {
        cachedDay = -1L
    }

    fun assign(other: Moment) {
        if (isLive == other.isLive && gmt == other.gmt && timeZone == other.timeZone && dayPart == other.dayPart) return
        isLive = other.isLive
        gmt = other.gmt
        timeZone = other.timeZone
        dayPart = other.dayPart
        invalidate()
    }

    fun invalidate() {
        dirty = true
    }

    fun apply() = dispatchChangeIfDirty()

    fun dispatchChangeIfDirty() {
        if (!dirty) return
        dirty = false
        resetDayCache()
        changeEvent.dispatch(Event(Event.CHANGE))
    }

    override fun toString(): String =
        "live=$isLive, timeZone=$timeZone, local=" + DateTimeUtil.formatDateTime(localTimeMs) + ", dayPart=$dayPart"
}
