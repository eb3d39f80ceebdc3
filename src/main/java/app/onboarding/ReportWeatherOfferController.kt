package app.onboarding

import i18n.Strings
import rs.lib.mp.gl.ui.Button2

/**
 * A tooltip at the HUD's report-weather button; once it has been shown, "reportWeatherButton"
 * counts as seen.
 */
class ReportWeatherOfferController(host: StartGuideController) : TooltipController(host) {
    init {
        title = Strings.get("Report the weather outside")
        text = "reportWeatherButton"
    }

    override val anchorSprite: Button2
        get() = getView().reportWeatherButton
}
