/*
 * Registers this skin set with ControlRegistry on construction, pairing a new ListItemSetup with
 * DefaultLandscapeView.
 */
package app.screen

import app.ui.ControlRegistry
import app.ui.UiManager
import app.ui3.ControlSkins
import wallpaper.gl.DefaultLandscapeView

class WeatherScreen(uiManager: UiManager) : ControlSkins(uiManager) {
    init {
        ControlRegistry.register(this, ListItemSetup(), DefaultLandscapeView::class)
    }
}
