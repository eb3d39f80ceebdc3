package vessel

import app.core2.nowMillis
import app.ocean.OceanLifePart
import app.ocean.life.Behavior
import app.render.Vector2
import random.RandomUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.abs
import kotlin.math.max

/**
 * A vessel of the ocean landscape (the symbol of its id in the ocean sprites): it crosses the
 * view at its speed, at a depth drawn from its info's z range, run by its behavior, and leaves
 * the scene when it has crossed. Speed is in world units a second, as its behaviors move it.
 */
open class VesselBase(
    @JvmField val oceanLife: OceanLifePart,
    symbolName: String,
    @JvmField val info: VesselInfo,
) : LandscapeActor(oceanLife.view, oceanLife.spriteTree.createByKey(symbolName) ?: DisplayObjectContainer()) {
    var speed = info.speed
    var state = 0
        set(value) {
            field = value
            // A busy vessel's timeline (the Titanic's sinking) runs from its change of state.
            startTime = nowMillis()
        }
    var startTime = 0L
    var canSink = false
    var isAfloat = true
    var threshold = 10f
    private var phase = 0
    private var spawnMode = SpawnMode.LANDSCAPE
    private var randomized = true
    private var added = false

    val behavior: Behavior by lazy { createBehavior() }

    init {
        direction = if (RandomUtils.randomInt(0, 1) == 0) 1 else 2
        worldZ = RandomUtils.fromRange(info.zRange)
        setZOrderUpdateEnabled(true)
        ticker = context.ticker
        autoSizeAndHitArea()
    }

    /**
     * The behavior starts with the first tick, unless the vessel started it already.
     */
    override fun tick(time: Long) {
        super.tick(time)
        val b = behavior
        if (!b.isStarted) {
            b.setPlay(isPlay)
            b.start()
        }
        if (b.isRunning) {
            // The vessel moves by its vx here, as the iceberg's and the sinking vessel's behaviors,
            // which set vx in their own doTick, expect.
            worldX += vx * time / 1000f
            b.tick(time)
        }
    }

    fun getOceanLife(): OceanLifePart = oceanLife

    /**
     * The landscape's width on screen.
     */
    private val viewWidth: Float get() = landscapeView.landscape.getWidth().toFloat()

    /** The vessel's width on screen (width is its art's, in world units). */
    private val screenWidth: Float get() = width * getZScale()

    val isSinking: Boolean get() = phase > 0

    open fun setPhase(value: Int) {
        phase = value
        // The sinking vessel's timeline (its sinking) runs from its change of phase.
        startTime = nowMillis()
    }

    fun isBusy(): Boolean = state != 0

    fun setSpawnMode(mode: SpawnMode) {
        spawnMode = mode
    }

    /**
     * A vessel that is not randomized keeps the direction and depth it is given.
     */
    fun setRandomized(value: Boolean) {
        randomized = value
    }

    /**
     * The view's width in world units at this vessel's depth, with the vessel's own width.
     */
    private fun crossingWidth(): Float {
        val v = landscapeView
        val w = if (v.hasProjector()) viewWidth / v.projector.scaleAt(worldZ) else viewWidth
        return w + width
    }

    /**
     * Seconds the crossing takes.
     */
    val liveTime: Float
        get() = crossingWidth() / max(abs(speed), 0.0001f)

    /**
     * How far across the view the vessel is, 0 at its entry edge and 1 at its exit edge.
     */
    val progress: Float
        get() {
            val w = viewWidth
            val p = (getScreenX() + screenWidth / 2) / (w + screenWidth)
            return if (directionSign > 0) p else 1 - p
        }

    val isVisibleOnScreen: Boolean
        get() = getScreenX() + screenWidth / 2 > 0 && getScreenX() - screenWidth / 2 < viewWidth

    /**
     * Places the vessel for its spawn mode and sets it moving.
     */
    fun warp() {
        if (randomized) worldZ = RandomUtils.fromRange(info.zRange)
        vx = directionSign * speed
        applyMode(spawnMode)
    }

    /**
     * LANDSCAPE puts the vessel anywhere on its way; the offscreen modes at the edge it enters
     * from.
     */
    open fun applyMode(mode: SpawnMode) {
        val w = viewWidth
        if (mode == SpawnMode.LANDSCAPE) {
            setScreenX(RandomUtils.randomFloat(0f, w))
            return
        }
        setScreenX(if (directionSign > 0) -screenWidth / 2 else w + screenWidth / 2)
    }

    open fun createBehavior(): Behavior = Behavior(this)

    open fun updateLight() {
        context.updateColorTransform(content.requestColorTransform(), worldZ)
        content.applyColorTransform()
    }

    /**
     * Each tick of the behavior, with the elapsed milliseconds.
     */
    open fun onTick(e: DeltaEvent) {}

    override fun doStageAdded() {
        super.doStageAdded()
        startTime = nowMillis()
        updateLight()
        if (!added) {
            added = true
            oceanLife.onVesselAdded(this)
        }
    }

    companion object {
        /**
         * The kind of vessel: the delay between its visits (s), its speed, its depth range, its
         * wake, its size (m, also read as count), its tonnage and the waterline offset of its art.
         */
        open class VesselInfo(
            var delay: Float,
            var speed: Float,
            var zRange: Vector2,
            @JvmField val wake: Float,
            @JvmField val size: Int,
            @JvmField val tonnage: Int,
            @JvmField val offset: Float,
        ) {
            val count: Int get() = size
        }

        enum class SpawnMode { LANDSCAPE, OFFSCREEN_INSTANT, OFFSCREEN_DELAYED, OFFSCREEN_LANDSCAPE }

        /**
         * Seconds a vessel of this kind takes to cross the view at the middle of its depth range.
         */
        fun estimateLiveTime(view: LandscapeView, info: VesselInfo): Float {
            val z = (info.zRange.x + info.zRange.y) / 2
            val viewWidth = view.landscape.getWidth().toFloat()
            val width = if (view.hasProjector()) viewWidth / view.projector.scaleAt(z) else viewWidth
            return width / max(abs(info.speed), 0.0001f)
        }
    }
}
