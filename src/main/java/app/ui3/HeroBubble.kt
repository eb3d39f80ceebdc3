/*
 * Animates one text field that fades in, holds, fades out and scales from scaleFrom toward scaleTo
 * at the point set by setX2 and setY2. show() attaches the field, fixes its pivot, tint and alpha,
 * and subscribes frameListener to the DelayTimer. Each tick derives progress from the elapsed time
 * over duration and sets alpha, position and scale from it. Tint, alpha and pivot mode are read
 * only in show(), so their setters must be called first; position, scales and duration are read on
 * every tick.
 */
package app.ui3

import kotlin.math.max
import kotlin.math.min
import app.core2.nowMillis
import app.time.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObjectContainer
import text2.TextField
import text2.TextFieldFactory
import ui.Theme

class HeroBubble (theme: Theme, private val container: DisplayObjectContainer) {
    private var heroWidth = 0f
    private var heroHeight = 0f
    private var fadeStartTime = 0L
    private var lastFrameTime = 0L
    private var progress = 0f
    private var pivotMode:Int = 0 // 0 - center, 1 - top, 2 - bottom
    /**
     * Keeps onHidden to one dispatch per show(); show() clears it.
     */
    private var finishing = false
    /**
     * Starts true because init adds the field; detach() clears it only if the field is not
     * disposed, and show() re-adds the field when it is false.
     */
    private var attached = true
    val onShown = EventSignal<Any>()
    val onHidden = EventSignal<Any>()
    private var color:Int = 0xffffff
    var alpha = 1f
        private set
    var x = 200f
        private set
    var y = 200f
        private set

    private val hero: TextField

    private val ticker = DelayTimer(16)
    private var duration = 1_000L
    private var scaleFrom = 1f
    private var scaleTo = 2f

    private val frameListener = object: EventListener<Event> {
        override fun onEvent(e: Event?) {
            hero.isVisible = true
            val now = nowMillis()
            lastFrameTime = now
            // For example, 300 ms after show() with duration 1000, progress is 0.3.
            progress = (now - fadeStartTime).toFloat() / duration.toFloat()
            if (progress > 1f) {
                progress = 1f
                detach()
            }
            var fade: Float
            // Fade rises over the first 20% and falls after 40%: progress 0.1 gives 0.5, and 0.7
            // gives 1 - 0.3 / 0.6 = 0.5.
            if (progress < 0.2f) {
                fade = 1 - (0.2f - progress) / 0.2f
            } else if (progress > 0.4f) {
                if (!finishing) {
                    finishing = true
                    onHidden.dispatch(null)
                }
                fade = 1 - (progress - 0.4f) / (1f - 0.4f)
            } else {
                fade = 1f
            }
            hero.alpha = alpha * max(0f, min(1f, fade))
            val x = x
            val y = y
            var scale = (scaleFrom + (scaleTo - scaleFrom) * progress);
            // With the defaults 1 and 2, progress 0.5 gives 1.5 * 0.35 = 0.525.
            scale = scale * 0.35f
            hero.x = x
            hero.y = y
            hero.scaleX = scale
            hero.scaleY = scale
        }
    }

    /**
     * Ends the animation: it stops the ticks, takes the field out of the container unless it is
     * disposed, then fires onShown.
     */
    private fun detach() {
        ticker.changeEvent.removeListener(frameListener)
        ticker.stop()
        if (!hero.isDisposed) {
            container.removeChild(hero)
            attached = false
        }
        onShown.dispatch(null)
    }

    fun show() {
        finishing = false
        if (!attached) {
            container.addChild(hero)
            attached = true
        }
        heroWidth = hero.width
        heroHeight = hero.height
        hero.multColor = color
        hero.alpha = alpha
        hero.pivotX = hero.width / 2f
        if (pivotMode == 0) hero.pivotY = hero.height / 2f
        else if (pivotMode == 1) hero.pivotY = 0f
        else if (pivotMode == 2) hero.pivotY = hero.height

        ticker.changeEvent.addListener(frameListener)
        lastFrameTime = nowMillis()
        fadeStartTime = nowMillis()
        ticker.start()
    }

    init {
        hero = TextFieldFactory.createTextField(theme.largeFontStyle)
        hero.isInteractive = false
        hero.name = "hero"
        hero.alignment = 1
        // Stays hidden until the first tick after show() makes it visible.
        hero.isVisible = false
        hero.renderQuality = 4
        hero.text = "This is a test"

        container.addChild(hero)
    }

    fun getHero() = hero

    fun setAlpha2(alpha: Float) {
        this.alpha = alpha;
    }

    fun setColor(color: Int) {
        this.color = color;
    }

    fun setScaleTo(scale: Float) {
        this.scaleTo = scale;
    }

    fun setDuration(duration: Long) {
        this.duration = duration;
    }

    fun setX2(x: Float) {
        this.x = x;
    }

    fun setY2(y: Float) {
        this.y = y;
    }

    fun setScaleFrom(scale: Float) {
        this.scaleFrom = scale;
    }

    fun setPivotMode(mode: Int) {
        this.pivotMode = mode;
    }

    companion object
}
