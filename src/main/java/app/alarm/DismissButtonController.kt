/*
 * Wobbles the dismiss button about its centre on each frame of the ticker. start adds a one-time
 * stage-added listener that moves the pivot to the button's centre, plus a tick listener that sets
 * the rotation; stop removes the tick listener and sets the rotation back to 0.
 */
package app.alarm

import app.time.FrameTicker
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import kotlin.math.PI
import kotlin.math.sin

class DismissButtonController(private val ticker: FrameTicker, private val button: Button2) {
    private var elapsed: Long = 0L
    private val onAddedListener = object: EventListener<Any> {
        override fun onEvent(event: Any?) {
            button.onAddedToStage.removeListener(this)
            button.validate()
            button.pivotX = button.width / 2f
            button.pivotY = button.height / 2f
        }
    }
    private val tickListener = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            // While the button is off stage, elapsed does not advance.
            if (button.stage == null) return
            elapsed += ticker.deltaTime
            val t1 = (elapsed % 3000).toFloat()/3000f
            val t2 = (elapsed / 3000f).toLong()
            // wobble during the first 20% of each 3 s cycle, every tenth cycle turns once around instead
            if (t1 <= 0.2f) {
                // Otherwise the button makes a sine wobble of up to 15 degrees. For example,
                // elapsed 27300 ms gives t2 9 and t1 0.1, so phase is 0.5 * 360 = 180 degrees.
                val phase = if (t2 % 10 == 9L) ((t1 / 0.2f) * 1 * 360).toDouble() else sin(((t1 / 0.2f) * 20).toDouble()) * 15
                val phi = (phase * PI)/180.0
                button.rotation = phi.toFloat()
            } else {
                button.rotation = 0f
            }
        }
    }

    fun start() {
        button.onAddedToStage.addListener(onAddedListener)
        ticker.tickEvent.addListener(tickListener)
    }

    fun stop() {
        ticker.tickEvent.removeListener(tickListener)
        button.rotation = 0f
    }

    companion object
}
