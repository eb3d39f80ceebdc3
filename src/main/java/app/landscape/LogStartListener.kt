/*
 * Writes a fixed message through Logger.log each time any event arrives.
 */
package app.landscape

import log.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class LogStartListener : EventListener<Event> {
    override fun onEvent(event: Event) {
        Logger.log("FilePurgeManager.runningFileTasks.start")
    }
}
