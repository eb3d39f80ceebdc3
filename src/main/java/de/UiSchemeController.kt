package de

import app.ui.UiManager
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * Keeps the user interface colour scheme of a stage: the named colours and alphas that the skins
 * and the hero bubble read from the UI manager (text "color" and "alpha", the light and dark
 * backgrounds, the focus colour). It is applied on start and again when the host switches
 * landscape.
 */
class UiSchemeController(private val uiManager: UiManager, private val host: LandscapeHost) {
    private val landscapeListener = EventListener<Event> { apply() }

    fun start() {
        apply()
        host.landscapeSwitched.add(landscapeListener)
    }

    private fun apply() {
        uiManager.setProperty("color", 0xFFFFFF)
        uiManager.setProperty("alpha", 1f)
        uiManager.setProperty("backgroundColor", 0x000000)
        uiManager.setProperty("backgroundAlpha", 0.3f)
        uiManager.setProperty("darkBackgroundColor", 0x000000)
        uiManager.setProperty("darkBackgroundAlpha", 0.5f)
        uiManager.setProperty("focusColor", 0x7D7D7D)
    }

    fun dispose() {
        host.landscapeSwitched.remove(landscapeListener)
    }
}
