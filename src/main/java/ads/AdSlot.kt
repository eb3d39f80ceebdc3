/*
 * Holds the placement id and an optional GdprController for a native splash ad, and reports
 * whether an ad item has been received.
 */
package ads

import app.event.Signal
import app.state2.NativeSplashOwner
import app.ui2.GdprController
import app.ui2.ItemInfo

/**
 * hasInfo and isLoaded both test only whether adInfo is non-null, so they always return the same
 * value.
 */
class AdSlot(private val placementId: String, val loader: GdprController?) : NativeSplashOwner() {
    val id: String
        get() = placementId
    private var adInfo: ItemInfo? = null
    val loadedSignal = Signal<Any?>()
    fun hasInfo(): Boolean = adInfo != null
    fun isLoaded() = hasInfo()

}
