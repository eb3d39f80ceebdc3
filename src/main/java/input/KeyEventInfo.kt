package input

import android.view.KeyEvent

/**
 * A key event copied for the GL thread, with the time it was delivered at.
 */
open class KeyEventInfo(val event: KeyEvent, val time: Long) {
    val keyCode: Int
        get() = event.keyCode
    val isDown: Boolean
        get() = event.action == KeyEvent.ACTION_DOWN
}
