package app.alarm

import app.time.FrameTicker
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.setTextureFlags
import kotlin.math.PI
import kotlin.math.cos

class SnoozeButtonController(private val ticker: FrameTicker, private val button: Button2) {
    private var elapsed: Long = 0L
    private val onAddedListener = object: EventListener<Any> {
        override fun onEvent(event: Any?) {
            // The icon and text quality flags are set on stage add, before the first scale change.
            (button.icon as TextureSprite).setTextureFlags(4)
            button.textField!!.renderQuality = 4
            button.onAddedToStage.removeListener(this)
            button.validate()
            button.pivotX = button.width / 2f
            button.pivotY = button.height / 2f
        }
    }
    private var pulseTween: Rectangle? = null
    private val tickListener = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (button.stage == null) return
            // The button's bounds are captured once, on the first laid-out tick.
            if (pulseTween == null) {
                if (button.width == 0f) {
                    // wait until the button has been laid out
                    return
                }
                pulseTween = Rectangle().apply {
                    this.x = button.x
                    this.y = button.y
                    this.width = button.width
                    this.height = button.height
                }

            }
            elapsed += ticker.deltaTime
            val t = (elapsed % 4000).toFloat()/4000f
            // grow during the first 30% of the 4 s cycle, hold, then shrink back
            val k = if (t < 0.3f) {
                // t1 goes from 1 to 2, so the cosine term rises from 0 to 1.
                val t1 = t/0.3f + 1
                (cos(t1 * PI) / 2 + 0.5f).toFloat()
            } else if (t < 0.35f) 1f else {
                val s = 0.35f
                // Over t from 0.35 to 1 the term goes from 1 back to 0. For example, t =
                // 0.675 gives 0.5.
                1 - (cos((1 + (t - s)/0.65f) * PI) / 2 + 0.5f).toFloat()
            }

            // k = 0 gives scale 1 and k = 1 gives 1.2, a 20% pulse.
            val scale = 1 + k * (1.2f - 1)
            button.scaleX = scale
            button.scaleY = scale
        }
    }

    fun start() {
        button.onAddedToStage.addListener(onAddedListener)
        ticker.tickEvent.addListener(tickListener)
    }


    fun stop() {
        ticker.tickEvent.removeListener(tickListener)
        // The rotation and the scale are reset, so the button returns to its resting size.
        button.rotation = 0f
        button.scaleX = 1f
        button.scaleY = 1f
    }

    companion object
}
