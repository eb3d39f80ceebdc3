/*
 * Writes a fixed info-level log message on every event it receives.
 */
package app.landscape

import app.core2.logInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class LogFinishListener : EventListener<Event> {
    override fun onEvent(event: Event) {
        logInfo("FilePurgeManager.runningFileTasks.finish")
    }
}
