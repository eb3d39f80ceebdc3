package toolbar

import app.toolbar.ToolbarView
import app.tooltip.RsTooltip
import app.ui3.FontNames
import layout.LayoutContainer
import text2.FontStyle

/**
 * A hint that points at a button of the HUD's toolbar (the primary button when none is given)
 * and hides itself after a while.
 */
class ToolbarHint(private val toolbar: ToolbarView, private val anchor: LayoutContainer?) {
    private val tooltip = RsTooltip()

    fun setText(text: String) {
        tooltip.setText(text)
    }

    fun show() {
        val scale = toolbar.requireStage().uiManager.dpiScale
        tooltip.fontStyle = FontStyle(FontNames.getRegularName(), (FONT_SIZE * scale).toInt())
        tooltip.setAutoHideDelay(HIDE_DELAY_MS)
        tooltip.setAnchor(anchor ?: toolbar.primaryButton)
        toolbar.screen.addChild(tooltip)
        tooltip.show()
    }

    companion object {
        private const val FONT_SIZE = 16
        private const val HIDE_DELAY_MS = 5000L
    }
}
