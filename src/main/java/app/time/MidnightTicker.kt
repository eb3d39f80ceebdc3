/*
 * Dispatches changed whenever the Moment's local day count changes. It checks on every moment
 * change and, while the moment is live, on a timer set to fire just after the next local midnight.
 */
package app.time

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.time.Moment

class MidnightTicker(private val moment: Moment) {
  @JvmField
  var changed = EventSignal<Any?>()
  private val timer = DelayTimer(1000)

  private val momentListener: EventListener<Event> = object : EventListener<Event> {
    override fun onEvent(event: Event) {
      update()
    }
  }
  private val tickListener: EventListener<Event> = object : EventListener<Event> {
    override fun onEvent(event: Event) {
      update()
    }
  }

  /**
   * Starts at 0, so the update in init dispatches unless the day count is also 0.
   */
  private var lastDayStart = 0L

  init {
    moment.changeEvent.addListener(momentListener)
    timer.changeEvent.addListener(tickListener)
    update()
  }

  private fun scheduleTick(localMoment: Long) {
    // Stopping first ensures a moment that is not live is left with no pending tick.
    timer.stop()
    if (!moment.isLive) {
      return
    }
    timer.setDelay(millisUntilMidnight(localMoment))
    timer.start()
  }

  private fun update() {
    val localMoment = moment.getCurrentLocalTime()
    scheduleTick(localMoment)
    val dayStart = DateTimeUtil.toDayCount(localMoment)
    if (dayStart == lastDayStart) {
      return
    }
    lastDayStart = dayStart
    changed.dispatch(null)
  }

  fun dispose() {
    moment.changeEvent.removeListener(momentListener)
    timer.changeEvent.removeListener(tickListener)
    timer.stop()
  }

  private fun millisUntilMidnight(localMoment: Long): Long {
    // At 23:00 local this gives 3,600,000 + 1000 = 3,601,000 ms. The extra second lets the tick
    // land after midnight, once the day count has moved on.
    return DateTimeUtil.floorToDay(localMoment) + DateTimeUtil.MILLISECONDS_PER_DAY - localMoment + 1000
  }

}
