package app.onboarding

import android.content.Intent
import i18n.Strings
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

/**
 * Offers to make a landscape from the user's own photo. After each showing the next one comes the
 * offer's launch delta of sessions later.
 */
class FenneRenOfferController(host: StartGuideController) : NewFeatureDialog(host) {
    init {
        title = Strings.get("Create a landscape from your photo")
        summary = null
        okText = Strings.get("Try")
        imageRes = yo.app.R.drawable.open_any_landscape
    }

    override fun onDismiss() {
        val activity = (host as StartGuideController).mainFragment.requireActivity()
        activity.startActivity(Intent("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO").setPackage(activity.packageName))
    }

    override fun onCancelled() {
        if (active) finish()
    }

    override fun onHidden() {
        if (isRecentlyShown()) {
            scheduleNext(OFFER_ID)
        }
        if (active) stop()
    }

    companion object {
        const val OFFER_ID = GeneralOptions.ID_PHOTO_LANDSCAPE

        /**
         * The next offer comes delta sessions after this one; an unset delta takes the default.
         */
        fun scheduleNext(id: String) {
            if (GeneralOptions.getOfferLaunchDelta(id) == 0L) {
                GeneralOptions.resetNextOfferLaunch(id)
            }
            val delta = GeneralOptions.getOfferLaunchDelta(id)
            GeneralOptions.setNextOfferLaunchCount(id, GeneralSettings.activitySessionCount + delta)
        }
    }
}
