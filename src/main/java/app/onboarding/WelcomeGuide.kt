/*
 * Shows the welcome dialog until its feature is marked seen, and stops the guide when the dialog
 * is hidden.
 */
package app.onboarding

import i18n.Strings
import yo.lib.mp.model.options.GeneralOptions

/**
 * The welcome screen, shown once.
 */
class WelcomeGuide(host: StartGuideController) : NewFeatureDialog(host) {
    init {
        title = Strings.get("Welcome")
        summary = Strings.get("The weather outside, as a living landscape")
        captionText = Strings.get("Welcome")
        okText = Strings.get("OK")
        imageRes = yo.app.R.drawable.open_any_landscape
    }

    override fun onCancelled() {
        if (active) finish()
    }

    override fun onHidden() {
        // Marked seen on any hide, with no isRecentlyShown check, so shouldShow returns false
        // afterwards.
        GeneralOptions.markFeatureSeen(FEATURE_ID)
        if (active) stop()
    }

    companion object {
        const val FEATURE_ID = "welcome"

        fun shouldShow(): Boolean = !GeneralOptions.wasFeatureSeen(FEATURE_ID)
    }
}
