/*
 * An Android key event and its time, carried as an input event.
 */
package input

import android.view.KeyEvent
import rs.lib.mp.pixi.InputEvent

class KeyEventInput(val event: KeyEvent, val time: Long) : InputEvent()
