/*
 * Wires the toolbar's two buttons: start gives each its icon from the UI atlas and adds a listener
 * to its action event, and dispose removes those same listeners. The secondary button's call
 * reaches the event bus on the worker thread, the primary one's directly.
 */
package app.toolbar

import app.core2.workerThread
import app.texture.AssetHub
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureSprite

/**
 * Gives the toolbar's buttons their icons and actions: the primary button opens the menu, the
 * secondary one the landscapes.
 */
class ButtonManager(private val toolbar: ToolbarView) {
    /**
     * Looked up through the toolbar each time a listener fires.
     */
    private val eventBus get() = toolbar.screen.win.eventBus

    private val primaryListener = EventListener<Event> { eventBus.openMenu() }
    private val secondaryListener = EventListener<Event> { workerThread.post { eventBus.onLandscapeButtonClick() } }

    fun start() {
        val atlas = AssetHub.instance.uiAtlas
        toolbar.primaryButton.setIcon(TextureSprite(atlas.requireRegion("ic_more_vert_white_24dp")))
        toolbar.primaryButton.actionEvent.add(primaryListener)
        toolbar.secondaryButton.setIcon(TextureSprite(atlas.requireRegion("landscape")))
        toolbar.secondaryButton.actionEvent.add(secondaryListener)
    }

    fun dispose() {
        toolbar.primaryButton.actionEvent.remove(primaryListener)
        toolbar.secondaryButton.actionEvent.remove(secondaryListener)
    }
}
