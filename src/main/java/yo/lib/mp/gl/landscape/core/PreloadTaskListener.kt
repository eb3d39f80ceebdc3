package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2

/**
 * Marks a part preloaded when its preload task finishes without an error, and attaches it if its
 * parent is attached by then and it is visible.
 */
class PreloadTaskListener(private val task: Task2, private val part: LandscapePart) : EventListener<Event> {
    override fun onEvent(value: Event) {
        if (task.isCancelled || part.isDisposed || task.error != null) return
        part.isPreloaded = true
        val parent = part.parent ?: return
        if (parent.isAttached && part.visible && !part.isAttached) {
            part.attach()
        }
    }
}
