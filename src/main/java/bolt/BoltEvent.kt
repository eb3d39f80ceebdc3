/*
 * Carries a Bolt inside a named Event for listeners to read.
 */
package bolt

import rs.lib.mp.event.Event

class BoltEvent(
		name: String, 
		val bolt: Bolt
) : Event(name) {
	companion object {
	}
}
