/*
 * Tracks which of a day's hour-stamped events is current for a Moment and dispatches changeEvent
 * when that changes. Events are kept sorted by hour. A cursor is walked from its last position to
 * find the last event whose hour has passed. While the moment is live, a DelayTimer is set to fire
 * at the next event's hour. Each tick, moment change, setEvents or setMoment recomputes the
 * current event. dispose detaches the timer and moment listeners.
 */
package app.time

import app.core2.logError
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.Event
import rs.lib.mp.time.Moment

class LocalTimeMonitor {
  private var _events: List<LocalTimeEvent>
  // Cursor of the event search, kept between calls
  private var _searchIndex = 0
  /**
   * -1 means no event has been chosen yet; getCurrentEvent then returns null.
   */
  private var _index: Int
  private val _tickTimer = DelayTimer(1000)
  @JvmField
  var changeEvent = EventSignal<LocalTimeEvent>()

  private var name: String? = null
  private var myMoment: Moment? = null

  constructor(moment: Moment? = null) {
    if (moment != null) {
      myMoment = moment
      moment.changeEvent.addFunction(::onMomentChange)
    }
    _index = -1
    _tickTimer.changeEvent.addFunction(::tick)

    _events = ArrayList()

    reschedule()
  }

  private fun computeDelay(): Long {
    val moment = checkNotNull(myMoment)
    val hour = moment.localRealHour
    // Wraps to the first event after the last. With events at 6 and 18, hour 20 and index 1, next
    // is 6: delta -14 + 24 = 10 hours, which is 36,000,000 ms.
    val i = (_index + 1) % _events.size
    val nextHour = _events[i].realHour
    var delta = nextHour - hour
    if (delta < 0) delta += 24
    val delay = (delta * 60 * 60 * 1000).toLong()
    if (delay < 0) {
      logError("LocalTimeMonitor.scheduleLiveTick, delay < 0, set to 1 second, name=$name")
      return 0
    }
    return delay
  }

  /**
   * Needs a non-empty list, which both callers check. An hour before the first event returns the
   * last index, meaning the previous day's last event is still current. With events at 6 and 18
   * and hour 3, this returns 1. The loop is capped at 1000 steps.
   */
  private fun findEventIndex(): Int {
    val hour = myMoment!!.localRealHour
    val length = _events.size
    var i = 1000
    while (i != 0) {
      val isPast = hour >= _events[_searchIndex].realHour
      if (isPast) {
        if (_searchIndex == length - 1) return _searchIndex
        val nextHour = _events[_searchIndex + 1].realHour

        if (hour < nextHour) {
          return _searchIndex
        }
        _searchIndex++
      } else {
        if (_searchIndex == 0) return length - 1
        _searchIndex--
      }
      i--
    }
    logError("Infinite loop in LocalTimeMonitor")
    return 0
  }

  private fun onMomentChange(event: Event) {
    updateState()
    reschedule()
  }

  private fun reschedule() {
    val moment = myMoment
    if (moment == null || !moment.isLive || _events.isEmpty()) {
      _tickTimer.stop()
      return
    }
    val delay = computeDelay()
    _tickTimer.setDelay(delay)
    _tickTimer.start()
  }

  private fun updateState() {
    val moment = myMoment ?: return
    if (_events.isEmpty()) return
    val index = findEventIndex()
    val isChanged = _index != index
    _index = index
    if (moment.isLive) {
      reschedule()
    }
    // Ticks inside the same interval reschedule the timer but dispatch nothing.
    if (!isChanged) {
      return
    }
    val scheduled = _events[_index]
    val event = LocalTimeEvent(scheduled.realHour, scheduled.state)
    changeEvent.dispatch(event)
  }

  fun dispose() {
    _tickTimer.stop()
    _tickTimer.changeEvent.removeFunction(::tick)
    myMoment?.changeEvent?.removeFunction(::onMomentChange)
  }

  fun getCurrentEvent(): LocalTimeEvent? {
    if (_index == -1) return null
    return if (_index <= _events.size - 1) _events[_index] else null
  }

  fun getCurrentState(): String? {
    return getCurrentEvent()?.state
  }

  fun setEvents(events: List<LocalTimeEvent>) {
    // The cursor walk depends on ascending hours. The cursor is reset because its old position may
    // not exist in the new list.
    _events = events.sortedBy { it.realHour }
    _searchIndex = 0

    if (myMoment == null) return
    updateState()
  }

  fun setMoment(momentOption: Moment?) {
    if (momentOption == null) {
      logError("LocalTimeMonitor.setMoment(), moment is undefined")
      return
    }
    // Returning here avoids adding a second change listener to the same moment.
    if (myMoment === momentOption) {
      return
    }
    myMoment?.changeEvent?.removeFunction(::onMomentChange)
    myMoment = momentOption
    momentOption.changeEvent.addFunction(::onMomentChange)

    updateState()
    reschedule()
  }

  private fun tick(e: Event) {
    updateState()
  }
}
