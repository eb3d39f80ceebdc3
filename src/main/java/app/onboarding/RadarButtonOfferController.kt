package app.onboarding

import i18n.Strings
import rs.lib.mp.gl.ui.Button2

/**
 * A tooltip at the HUD's radar button; once it has been shown, "radarButton" counts as seen.
 */
class RadarButtonOfferController(host: StartGuideController) : TooltipController(host) {
    init {
        title = Strings.get("Weather map")
        text = "radarButton"
    }

    override val anchorSprite: Button2
        get() = getView().radarButton
}
