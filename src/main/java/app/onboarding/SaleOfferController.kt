package app.onboarding

import i18n.Strings

/**
 * The sale offer for free users; OK opens the unlock screen. Shows are spaced by the "sale"
 * launch delta.
 */
class SaleOfferController(host: StartGuideController) : NewFeatureDialog(host) {
    init {
        title = Strings.get("Sale")
        summary = Strings.get("Full version at a discount")
        okText = Strings.get("Open")
        imageRes = yo.app.R.drawable.open_any_landscape
    }

    override fun onDismiss() {
        (host as StartGuideController).mainFragment.unlockController.open()
    }

    override fun onCancelled() {
        if (active) finish()
    }

    override fun onHidden() {
        if (isRecentlyShown()) {
            FenneRenOfferController.scheduleNext("sale")
        }
        if (active) stop()
    }
}
