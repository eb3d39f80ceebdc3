package screen

import app.hud.HudPanel
import gesture.GestureState

/**
 * The main screen as the TV scene drives it: its HUD panel, the panel over the landscape and the
 * state of its gesture, which the remote control sets.
 */
interface AppScreen {
    fun getHudPanel(): HudPanel
    fun getLandscapeView(): LandscapeView
    fun getGestures(): Gestures

    interface LandscapeView {
        fun getPanel(): HudPanel
    }

    class Gestures {
        val state = GestureState()
    }
}
