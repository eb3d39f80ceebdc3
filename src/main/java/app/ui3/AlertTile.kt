package app.ui3

import app.hud.LandscapeHudView
import layout.LayoutContainer

/**
 * The info flow's tile for a weather alert of the screen's location. The weather model holds no
 * alerts, so the tile stays hidden.
 */
class AlertTile(private val screen: LandscapeHudView) : LayoutContainer() {
    init {
        name = "alertTile"
        isVisible = false
    }
}
