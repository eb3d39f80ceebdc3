package app.radar

import app.core2.workerThread
import app.texture.AssetHub
import app.window.AppWindow
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.TextureSprite

/** The HUD's radar button: pressing it asks the window to open the radar. */
class RadarButton(val window: AppWindow) : Button2() {
    private val actionListener = EventListener<Event> {
        workerThread.post { window.eventBus.onRadarButtonClick() }
    }

    init {
        name = "radarButton"
        isInteractive = true
        useHandCursor = true
        setIcon(TextureSprite(AssetHub.instance.uiAtlas.requireRegion("radar")))
        // The radar button's offer highlights it through this skin; set up as WeatherReportButton.
        setSkin(window.glView.hud.defaultButtonSkin())
        setup()
        actionEvent.add(actionListener)
    }

    override fun doDispose() {
        actionEvent.remove(actionListener)
        super.doDispose()
    }
}
