/*
 * A start-guide feature dialog offering free landscapes. Its text and image are set at
 * construction. Dismissing it opens the landscape organizer on the main fragment. Cancelling it
 * finishes the item only while the item is active. Hiding it after a recent showing marks the
 * offer as seen and logs an analytics event.
 */
package app.onboarding

import app.core2.Analytics
import app.landscape.MainFragment
import i18n.Strings
import app.preload.MainWindowBase
import yo.lib.mp.model.options.GeneralOptions

class LandscapeOfferController constructor(host: StartGuideController) : NewFeatureDialog(host) {
    init {
        title = Strings.localize("Open any landscape for free")
        summary = null
        okText = Strings.localize("Select a landscape")
        imageRes = yo.app.R.drawable.open_any_landscape
    }

    override fun onDismiss() {
        val opt = host.win as MainWindowBase
        // The cast throws if the window's fragment is not a MainFragment.
        val fragment = opt.fragment as MainFragment
        fragment.landscapeOrganizerController.open()
    }

    override fun onCancelled() {
        if (!active) return
        finish()
    }

    override fun onHidden() {
        if (isRecentlyShown()) {
            GeneralOptions.wasOpenAnyLandscapeSeen = true
            Analytics.logEvent("open_any_landscape_offered", null)
        }
    }
}
