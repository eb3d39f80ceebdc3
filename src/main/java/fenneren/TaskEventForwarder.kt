/*
 * Listener that takes the task from an incoming TaskEvent and starts it on the landscape; any
 * other event type throws.
 */
package fenneren

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.Landscape

class TaskEventForwarder(private val landscape: Landscape) : EventListener<Event> {
    override fun onEvent(e: Event?) {
        val task = (e as TaskEvent).task
        landscape.startTask(task)
    }
}
