package yo.lib.mp.model

import rs.lib.mp.event.EventSignal

/**
 * What the store says the user has bought. It knows of no purchase until the store reports one,
 * so a build without a store stays unpaid.
 */
open class IBillingModel {
    @JvmField
    var isUnlimitedSubscribed = false
    @JvmField
    var isUnlockedForPeople = false

    @JvmField
    val onSubscriptionChange = EventSignal<Any>()

    fun isUnlimitedSubscribed(): Boolean = isUnlimitedSubscribed

    fun isUnlockedForPeople(): Boolean = isUnlockedForPeople
}
