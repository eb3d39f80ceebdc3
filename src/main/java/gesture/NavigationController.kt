package gesture

import android.view.KeyEvent
import input.KeyEventInfo
import rs.lib.mp.event.Event

/**
 * Key navigation of the scene on TV: pressing left leaves the scene for the side navigation,
 * which listens to the subscription's signal. Other keys are left to the caller.
 */
class NavigationController {
    val subscription = Subscription()

    fun handleKey(info: KeyEventInfo): Boolean {
        if (info.keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return false
        if (info.isDown) subscription.signal.dispatch(Event("navigate"))
        return true
    }
}
