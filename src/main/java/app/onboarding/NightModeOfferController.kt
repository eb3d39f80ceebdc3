/*
 * Gives a one-time dark theme notice. shouldOffer needs night mode in the activity's configuration
 * and an unseen feature. onHidden records the feature as seen only after a real showing, so the
 * notice can return otherwise.
 */
package app.onboarding

import android.app.Activity
import app.util4.isNightMode
import i18n.Strings
import yo.lib.mp.model.options.GeneralOptions

/**
 * Tells once, while the device is in night mode, that the screens follow its dark theme.
 */
class NightModeOfferController(host: StartGuideController) : NewFeatureDialog(host) {
    init {
        title = Strings.get("Dark theme")
        summary = Strings.get("The screens follow the dark theme of your device")
        okText = Strings.get("OK")
        imageRes = yo.app.R.drawable.open_any_landscape
    }

    override fun onCancelled() {
        if (active) finish()
    }

    override fun onHidden() {
        // Only when isRecentlyShown() holds at hide time is the feature marked seen; cancelling
        // just finishes the guide.
        if (isRecentlyShown()) {
            GeneralOptions.markFeatureSeen(FEATURE_ID)
        }
        if (active) stop()
    }

    companion object {
        const val FEATURE_ID = "nightMode"

        fun shouldOffer(activity: Activity?): Boolean {
            if (activity == null) return false
            return activity.resources.configuration.isNightMode && !GeneralOptions.wasFeatureSeen(FEATURE_ID)
        }
    }
}
