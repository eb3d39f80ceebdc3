package app.ui3

import app.core2.workerThread
import app.hud.LandscapeHudView
import app.texture.AssetHub
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.TextureSprite

/**
 * The HUD's refresh button: pressing it reloads the window's weather. The screen adds the view to
 * its HUD and places it with layout(), centred on x below top.
 */
class RefreshSwitchController(private val screen: LandscapeHudView) {
    val view = Button2()

    private val actionListener = EventListener<Event> { workerThread.post { screen.win.loadWeather() } }

    init {
        view.name = "refreshButton"
        view.isInteractive = true
        view.setIcon(TextureSprite(AssetHub.instance.uiAtlas.requireRegion("reload")))
        view.actionEvent.add(actionListener)
    }

    fun layout(x: Int, top: Float) {
        view.validate()
        view.x = x - view.width / 2f
        view.y = top
    }

    fun dispose() {
        view.actionEvent.remove(actionListener)
        view.dispose()
    }
}
