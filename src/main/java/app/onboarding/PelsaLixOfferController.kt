/*
 * Shows the egg hunt invitation as a new-feature dialog, and stops the guide when it is hidden.
 */
package app.onboarding

import i18n.Strings
import yo.lib.mp.model.options.PelsaLixOptions

/**
 * On a notable date, invites to the egg hunt in the landscape.
 */
class PelsaLixOfferController(host: StartGuideController) : NewFeatureDialog(host) {
    init {
        title = Strings.get("Easter egg hunt")
        summary = Strings.get("Find all the eggs hidden in the landscape")
        okText = Strings.get("OK")
        imageRes = yo.app.R.drawable.egg_hunt_512
    }

    override fun onCancelled() {
        if (active) finish()
    }

    override fun onHidden() {
        // The welcome counts as seen only when isRecentlyShown() holds at hide time.
        if (isRecentlyShown()) {
            PelsaLixOptions.isWelcomeSeen = true
        }
        if (active) stop()
    }
}
