package app.hud

import app.window.AppWindow
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

/**
 * The HUD's debug panel: a line naming the window's location, shown while the debug panel option
 * is on. The view exists from start() on; the screen places it.
 */
class DebugPanelController(private val win: AppWindow) {
    var view: Button2? = null
        private set

    private val optionsListener = EventListener<Event> {
        win.glThread.post { update() }
    }

    fun start() {
        val view = Button2()
        view.name = "debugPanel"
        this.view = view
        update()
        YoModel.options.onChange.add(optionsListener)
    }

    private fun update() {
        val view = view ?: return
        view.isVisible = DebugOptions.isPanelVisible
        if (view.isVisible) {
            view.setText("location: " + win.glModel.location.id)
        }
    }

    fun dispose() {
        YoModel.options.onChange.remove(optionsListener)
        view?.dispose()
        view = null
    }
}
