package app.settings

import yo.lib.mp.model.options.GeneralSettings

/**
 * What the user has had of the subscription offers. Purchases are not rebuilt here (no billing
 * service), so only what this install has recorded counts.
 */
class SubscriptionOffers private constructor() {
    var hasUserTriedIntroductorySubscription: Boolean
        get() = GeneralSettings.getBoolean("user_tried_introductory_subscription", false)
        set(value) {
            GeneralSettings.setBoolean("user_tried_introductory_subscription", value)
        }

    companion object {
        @JvmField
        val instance = SubscriptionOffers()
    }
}
