package garland

import app.season.decor.SeasonDecorController
import app.time.FrameTicker
import landscape.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A New Year garland: its bulbs (the children of its container) are shown while the season's
 * decorations want garlands, and light up in turn while it plays. As a landscape part it takes the
 * display object at its path; a fir makes one around its own garland container and ticker.
 * Mode 0 blinks the even and odd bulbs by turns; mode 1 runs a light along the garland, then keeps
 * every bulb on for [start] ms. [speed] is bulb steps a second, [end] the alpha of an unlit bulb.
 */
open class Garland(path: String?) : LandscapePart(path) {
    private var mc: DisplayObjectContainer? = null
    private var ticker: FrameTicker? = null
    private var monitor: SeasonDecorController? = null
    var start = 0
    var end = 0.2f
    var speed = 2f
    private var mode = 0
    private var running = false
    private var timeMs = 0f
    private var lightTransform: FloatArray? = null
    private var skipNightColor = true
    private val ct = FloatArray(20)

    constructor(mc: DisplayObjectContainer, ticker: FrameTicker) : this(mc.name) {
        this.mc = mc
        this.ticker = ticker
    }

    private val tick = EventListener<Event> {
        timeMs += checkNotNull(ticker).deltaTime
        updateBulbs()
    }

    private val visibilityListener = EventListener<Any> { updateVisibility() }

    fun setMode(value: Int) {
        mode = value
        updateBulbs()
    }

    fun setMonitor(value: SeasonDecorController?) {
        monitor?.garlandsVisibleEvent?.removeListener(visibilityListener)
        monitor = value
        value?.garlandsVisibleEvent?.addListener(visibilityListener)
        updateVisibility()
    }

    fun setNewYearMonitor(value: SeasonDecorController?) = setMonitor(value)

    override fun setPlay(play: Boolean) {
        if (mc != null && running != play) {
            running = play
            val ticker = checkNotNull(ticker)
            if (play) ticker.tickEvent.addListener(tick) else ticker.tickEvent.removeListener(tick)
        }
        if (dob != null || mc == null) super.setPlay(play)
    }

    /**
     * The wire and unlit bulbs take [value]; at night lit bulbs keep their own light, unless
     * [skipNightColor].
     */
    fun updateLight(value: FloatArray?, skipNightColor: Boolean) {
        lightTransform = value
        this.skipNightColor = skipNightColor
        updateBulbs()
    }

    private fun isLit(i: Int, n: Int): Boolean {
        val step = (timeMs / 1000f * speed).toInt()
        if (mode == 0) return (i + step) % 2 == 0
        val runMs = n * 1000f / speed
        val cycleMs = runMs + start
        val t = timeMs % cycleMs
        return t >= runMs || (t / 1000f * speed).toInt() == i
    }

    private fun updateBulbs() {
        val mc = mc ?: return
        val n = mc.children.size
        for (i in 0 until n) {
            val bulb: DisplayObject = mc.getChildAt(i)
            val lit = isLit(i, n)
            bulb.alpha = if (lit) 1f else end
            if (lit && !skipNightColor) bulb.setColorTransform(null)
            else DisplayUtil.setColorTransformRecursive(bulb, lightTransform)
        }
    }

    private fun updateVisibility() {
        mc?.isVisible = monitor?.isGarlandsVisible() ?: true
    }

    override fun doAttach() {
        mc = dob as? DisplayObjectContainer ?: return
        ticker = context.ticker
        setMonitor(context.holidays)
        setPlay(isPlay)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        context.updateColorTransform(ct, distance, "ground")
        updateLight(ct, !context.isNight)
    }

    override fun doDetach() {
        setPlay(false)
        setMonitor(null)
        mc = null
    }

    override fun dispose() {
        if (dob == null && mc != null) {
            setPlay(false)
            setMonitor(null)
            mc = null
            return
        }
        super.dispose()
    }
}
