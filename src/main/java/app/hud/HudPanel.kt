package app.hud

import rs.lib.mp.event.EventSignal

/**
 * The view state of the HUD: mode 0 shows its panel, mode 1 hides it. onChange tells of a new mode.
 */
class HudPanel {
    val onChange = EventSignal<Any>()
    private var mode = 0

    fun getMode(): Int = mode

    fun setState(value: Int) {
        if (mode == value) return
        mode = value
        onChange.dispatch(this)
    }

    fun setHiddenMode(value: Int) = setState(value)

    fun reset() = setState(0)

    fun setVisible(visible: Boolean) = setState(if (visible) 0 else 1)
}
