package app.widget

import android.widget.RemoteViews
import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import widget.WidgetController

/**
 * Keeps a widget's views from going stale: the views show how long ago the weather was updated,
 * so they are built again once a minute has passed since they were last filled.
 */
class WidgetDataSaver(private val controller: WidgetController) {
    private val timer = DelayTimer(TICK_MS)
    private var filledTime = 0L

    private val tickListener = EventListener<Event> {
        if (System.currentTimeMillis() - filledTime >= TICK_MS && !controller.isDisposed) controller.updateViews()
    }

    fun start() {
        timer.changeEvent.add(tickListener)
        timer.start()
    }

    fun fillViews(views: RemoteViews) {
        filledTime = System.currentTimeMillis()
    }

    fun dispose() {
        timer.changeEvent.remove(tickListener)
        timer.stop()
    }

    companion object {
        private const val TICK_MS = 60_000L
    }
}
