/*
 * Wraps a bulb sprite whose brightness pulses on each frame tick while it is visible. The tick
 * listener is registered in init and on becoming visible and removed on hiding, and setVisible
 * ignores repeated calls with the same value.
 */
package app.pelsaLix

import kotlin.math.abs
import app.core2.nowMillis
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureSprite
import app.texture.AssetHub
import app.time.FrameTicker

class IdeaBulbWidget(private val ticker: FrameTicker) {
    val view: TextureSprite
    private var visible = true
    private var pulseState = 1
    private val pulseListener: EventListener<Event?>

    init {
        val atlas = AssetHub.instance().atlas
        view = TextureSprite(atlas.findRegion("idea-bulb"))
        view.setColorLight(0x1577c3)
        pulseState = 2
        pulseListener = object : EventListener<Event?> {
            override fun onEvent(e: Event?) {
                if (pulseState == 2) {
                    // brightness follows a triangle wave with a 2 second period
                    val period: Long = 2000
                    val amplitude = 0.7f
                    // t runs from 0 to 1 over each period and phi = |t - 0.5| spans 0 to 0.5, so
                    // brightness ranges from 0.2 to 0.55; e.g. 500 ms into the period gives t
                    // 0.25, phi 0.25 and brightness 0.375.
                    val t = (nowMillis() % period).toFloat() / period
                    val phi = abs(t - 0.5)
                    val brightness = (0.2f + amplitude * phi).toFloat()
                    val ct = view.requestColorTransform()
                    ColorMatrixUtil.setColorFromInt(ct, 0x1577c3, brightness)
                    view.applyColorTransform()
                }
            }
        }
        startPulse()
    }

    fun setVisible(isVisible: Boolean) {
        if (visible == isVisible) {
            return
        }
        visible = isVisible
        if (isVisible) {
            startPulse()
        } else {
            stopPulse()
        }
        view.isVisible = isVisible
        // Runs one update at once so the color refreshes without waiting for the next tick; the
        // null event is allowed because the listener is typed Event?.
        pulseListener.onEvent(null)
    }

    private fun startPulse() {
        @Suppress("UNCHECKED_CAST")
        ticker.tickEvent.add(pulseListener as EventListener<Event>)
    }

    private fun stopPulse() {
        @Suppress("UNCHECKED_CAST")
        ticker.tickEvent.remove(pulseListener as EventListener<Event>)
    }

}
