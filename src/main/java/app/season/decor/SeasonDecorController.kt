/*
 * Decides whether snowman and garland decorations should be visible for a landscape context and
 * signals each change. The constructor subscribes to the context's delta signal and computes once;
 * season or full deltas recompute. dispose must be called to drop that subscription. The static
 * forceVisible flag turns both on, but only at the next recompute.
 */
package app.season.decor

import app.time.DateTimeUtil
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal

class SeasonDecorController(private val context: LandscapeContext) {
    /**
     * Last computed states; the matching event is dispatched only when a value flips.
     */
    private var snowmanVisible = false
    var garlandsVisible = false
        private set

    @JvmField
    var snowmanVisibleEvent = EventSignal<Any>()
    @JvmField
    var garlandsVisibleEvent = EventSignal<Any>()

    private val contextListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta = event.delta as LandscapeContextDelta
            if (delta.all || delta.season) {
                updateVisibility()
            }
        }
    }

    init {
        context.deltaSignal.add(contextListener)
        updateVisibility()
    }

    fun dispose() {
        context.deltaSignal.remove(contextListener)
    }

    fun isSnowmanVisible(): Boolean = snowmanVisible

    fun isGarlandsVisible(): Boolean = garlandsVisible

    fun updateVisibility() {
        // Until location info exists nothing is computed, so both states stay at their previous
        // values, false at start.
        if (context.location.info == null) {
            return
        }

        val decorsVisible = context.isDecorVisible()
        val moment = context.moment.dayStartGmt
        val dates = SeasonDates

        val info = context.location.info ?: throw IllegalStateException("Required value was null.")
        // CIS locations use their own garland end date.
        val garlandsEnd = if (info.isCis) dates.garlandsEndCis else dates.garlandsEnd

        // The period wraps the year end: a day passes if it is on or after seasonStart or on or
        // before snowEnd, so only days between snowEnd and seasonStart fail.
        val inSnowmanPeriod = DateTimeUtil.compareDates(moment, dates.seasonStart, false) >= 0 ||
            DateTimeUtil.compareDates(moment, dates.snowEnd, false) <= 0
        val winterActive = context.getSeasonInfo().seasonId == "winter"

        // The snowman also needs the winter season; garlands below do not.
        var snowmanVisible = decorsVisible && winterActive && inSnowmanPeriod
        if (forceVisible) {
            snowmanVisible = true
        }
        if (snowmanVisible != this.snowmanVisible) {
            this.snowmanVisible = snowmanVisible
            snowmanVisibleEvent.dispatch(Event("snowmanVisibleChange"))
        }

        // Same wrapped test as the snowman period, ending at the chosen garland end date.
        val inGarlandsPeriod = DateTimeUtil.compareDates(moment, dates.seasonStart, false) >= 0 ||
            DateTimeUtil.compareDates(moment, garlandsEnd, false) <= 0

        var garlandsVisible = decorsVisible && inGarlandsPeriod
        if (forceVisible) {
            garlandsVisible = true
        }
        if (garlandsVisible != this.garlandsVisible) {
            this.garlandsVisible = garlandsVisible
            garlandsVisibleEvent.dispatch(Event("garlandsVisibleChange"))
        }
    }

    companion object {
        @JvmField
        var forceVisible = false
    }
}
