package screen

/**
 * A panel of the screen's HUD that the TV scene shows when it starts.
 */
interface HudPanel {
    fun reset()
    fun setVisible(visible: Boolean)
}
