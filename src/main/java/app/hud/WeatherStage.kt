/*
 * Gives a Control a plain RsButton as its content and, once the control is added, styles it with
 * the stage theme's button style, labels it with a translated text and makes it non-interactive.
 */
package app.hud

import app.tooltip.Control
import i18n.Strings
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.setInteractive
import text2.setText

class WeatherStage : Control(createButton()) {

    override fun doAdded() {
        val style = requireStage().getUiManager().getTheme().buttonStyle

        // The cast relies on the content being the RsButton that createButton passes to the
        // constructor.
        val button = getContent() as RsButton
        button.setFontStyle(style)
        button.getLabel().setText(Strings.translate("Weather forecast"))
        button.setInteractive(false)
        button.apply()
    }

    companion object {
        private fun createButton(): RsButton {
            return RsButton()
        }
    }
}
