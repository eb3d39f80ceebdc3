/*
 * A start-guide dialog announcing the unlimited weather map. Dismissing it does not open the map
 * directly. Instead it adds a RadarMapOffer, already marked as requested, to the host's queue.
 * Cancelling finishes the item only while it is active. Hiding it after a recent showing marks
 * "unlimitedRadar" as seen and logs an event.
 */
package app.onboarding

import app.core2.Analytics
import i18n.Strings
import yo.lib.mp.model.options.GeneralOptions

class RadarOfferController constructor(host: StartGuideController) : NewFeatureDialog(host){
    init {
        title = Strings.localize("Weather map is free now")
        summary = Strings.localize("See where rain and clouds are moving.") + " " + Strings.localize("No limits!")
        okText = Strings.localize("Next")
        imageRes = yo.app.R.drawable.radar_preview
        setPhotoData("http://media.example/img/forever/radar_preview", "ru")
    }

    override fun onDismiss() {
        val offer = RadarMapOffer(host.queue)
        offer.launchRequested = true
        host.queue.add(offer)
    }

    override fun onCancelled() {
        if (!active) return
        finish()
    }

    override fun onHidden() {
        if (isRecentlyShown()) {
            GeneralOptions.markFeatureSeen("unlimitedRadar")
            Analytics.logEvent("unlimited_radar_seen", null)
        }
    }
}
