package app.widget.clock

import android.content.Intent
import android.widget.RemoteViews
import clock.ClockWidgetController

/**
 * Builds the views of one kind of widget for the widget controller it is attached to.
 */
abstract class WidgetController {
    open fun attach(widgetController: ClockWidgetController) {
    }

    open fun start() {
    }

    abstract fun buildViews(): RemoteViews

    open fun handleIntent(intent: Intent): Boolean = false

    open fun dispose() {
    }
}
