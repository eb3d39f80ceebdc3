package app.toolbar

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Keeps the toolbar's title on the window's location: its title is shown, and shown again when the
 * location changes.
 */
class StateTracker(private val toolbar: ToolbarView) {
    private val location get() = toolbar.screen.win.glModel.location

    private val locationListener = EventListener<Event> { update() }

    fun start() {
        location.onChange.add(locationListener)
        update()
    }

    private fun update() {
        toolbar.titleBar.setText(location.info?.formatTitle() ?: "")
    }

    fun dispose() {
        location.onChange.remove(locationListener)
    }
}
