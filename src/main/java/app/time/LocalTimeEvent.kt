/*
 * Carries an hour of the day and a state string as a dispatchable event.
 */
package app.time

import rs.lib.mp.event.Event

class LocalTimeEvent(
  val realHour: Float,
  val state: String
) : Event("LocalTimeMonitorEvent") {

  override fun toString(): String {
    return "realHour: $realHour, state=$state"
  }

  companion object {}
}
