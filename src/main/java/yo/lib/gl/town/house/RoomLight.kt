/*
 * Decides whether a room's light is on from the house luminance, a sleep window, a randomly
 * toggling visited flag, an optional selection and debugOn, and dispatches onSwitch only when that
 * result changes. update is the entry point; callers set time and the schedule fields first.
 * Visited toggling runs as a ScheduledTask on the house ticker's frame loop. The task is kept only
 * while the room is dark, awake and visitedChance is below 1. Each run flips visited, draws the
 * next delay and calls update, and update re-arms the timer.
 */
package yo.lib.gl.town.house

import app.core2.logError
import app.time.ScheduledTask
import app.time.TimeText
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

class RoomLight(
    private val room: Room,
) {
    @JvmField
    var debugOn:Boolean = false
    var luminanceDark = 0.5f // daylight luminance below this level makes room dark
    var time = 0f

    @JvmField
    var timeSleep = 0f // 00-24:00 hours inclusive
    @JvmField
    var timeWake = 0f // 00-24:00 hours inclusive
    @JvmField
    var on = false
    var isDark = false
        private set

    private var sleep = false
    @JvmField
    var noSleep = false

    private var visited = true
    private var visitedChance = Float.NaN
    private var visitedMaxPeriodMs = -1L
    private var visitedSwitchMs = -1L
    @JvmField
    var onSwitch = EventSignal<Event>()

    private var isSelected = false
    private var isSelectionSet = false // because TRUE/FALSE/undefined

    private var visitedSwitchEvent: ScheduledTask? = null

    /**
     * The delay scales with the chance of staying in the current state; e.g. with chance 0.8 and
     * period 10000 ms, a visited room waits up to 8000 ms and an unvisited one up to 2000 ms, so
     * the room is visited most of the time.
     */
    private fun randomiseNextVisitedSwitch() {
        val chance = if (this.visited) this.visitedChance else (1 - this.visitedChance)
        visitedSwitchMs = (this.visitedMaxPeriodMs * chance * Math.random()).toLong()
    }

    private fun scheduleNextVisitedSwitch() {
        // At most one task is pending at a time.
        if (visitedSwitchEvent != null) return
        visitedSwitchEvent = room.house.ticker.getFrameLoop().add(object : ScheduledTask(visitedSwitchMs) {
            override fun run(cancelled: Boolean) {
                // Cleared first so that a later update can schedule a fresh task.
                visitedSwitchEvent = null
                visited = !visited
                if (cancelled) return
                if (room.isDisposed) return
                randomiseNextVisitedSwitch()
                update()
            }
        })
    }

    /**
     * Makes the existence of a pending task match isVisitedSwitching: it adds a task when one is
     * needed and missing, and removes the pending one when it is no longer needed.
     */
    private fun updateVisitedTimer() {
        val isNeedTimer = this.isVisitedSwitching
        if ((visitedSwitchEvent != null) == isNeedTimer) return
        if (isNeedTimer) {
            scheduleNextVisitedSwitch()
        } else {
            room.house.ticker.getFrameLoop().remove(checkNotNull(visitedSwitchEvent))
        }
    }

    fun setSelected(value: Boolean) {
        isSelectionSet = true
        isSelected = value
        update()
    }

    fun setVisitedStyle(chance: Float, periodMs: Long) {
        // An out-of-range chance is only logged and is still stored.
        if (chance < 0 || chance > 1) {
            logError("chance is out of bounds, value=$chance")
        }
        visitedChance = chance
        visitedMaxPeriodMs = periodMs
        // The initial state is drawn with probability chance; e.g. chance 0.3 starts visited about
        // 30% of the time.
        this.visited = Math.random() < visitedChance
        randomiseNextVisitedSwitch()
        updateVisitedTimer()
    }

    fun update() {
        // Out-of-range values are only logged; the decision is still computed.
        if (time < 0 || time > 24 || time.isNaN()) {
            logError("RoomLight.update(), time is out of range, value=$time")
        }

        if (timeSleep < 0 || timeSleep > 24) {
            logError("RoomLight.update(), timeSleep is out of range, value=$timeSleep")
        }
        if (timeWake < 0 || timeWake > 24) {
            logError("RoomLight.update(), timeWake is out of range, value=$timeWake")
        }

        // day/night
        val house = this.room.house
        val luminance = house.luminance
        // E.g. luminanceDark 0.55 with luminance 0.5 gives dark. Next, sleep is true when either
        // schedule time is NaN, or when time falls in the sleep-to-wake range and noSleep is off.
        // on then needs dark, awake and visited, or debugOn.
        isDark = luminance < luminanceDark

        // sleep state
        sleep = (timeWake.isNaN() || timeSleep.isNaN() || (!noSleep && TimeText.isHourInRange(time, timeSleep, timeWake)))

        // lighting decision
        var on = ((isDark && !sleep && visited) || debugOn)

        // static
        // if selection was set
        if (isSelectionSet && luminance <= MAX_DARK_LUMINANCE) {
            // A selection overrides the rule only at luminance 0.7 or below; in brighter light the
            // computed value stands.
            on = isSelected
        }

        // dynamic
        if (this.on != on) {
            this.on = on
            // Listeners hear only real changes, not every update.
            onSwitch.dispatch(null)
        }
        // Rechecked on every update, because darkness or sleep may have changed whether toggling
        // is needed.
        updateVisitedTimer()
    }

/**
 * Before setVisitedStyle, visitedChance is NaN, so this comparison is false and no timer runs.
 */
private val isVisitedSwitching:Boolean get() = isDark && !this.sleep && visitedChance < 1

    companion object {
        const val MAX_DARK_LUMINANCE = 0.7f
    }
}
