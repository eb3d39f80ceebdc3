/*
 * Base actor for a creature in the landscape view. It wraps a CreatureBody and keeps the
 * horizontal speed, depth speed and animation time scale in step with speed, scale and direction.
 * Those setters recompute values through the update methods that read _body, so setBody must run
 * before any of them change a value and before the actor is added. While added, the actor listens
 * to landscape context changes and reapplies the light tint whenever the delta flags light or all.
 * Disposal tears down the body, the parent link and any script, and subclasses hook in through
 * doArmatureChange, doParachuteSwitch and doParachutePivotPoint.
 */
package yo.lib.gl.creature

import app.core2.Config
import app.core2.logError
import landscape.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point3
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.weather.MomentWeather
import kotlin.math.abs
import rs.lib.mp.pixi.setInteractive

/**
 * @param creatureContext créature context configurable values
 */
open class CreatureActor(creatureContext: CreatureContext) : LandscapeActor(checkNotNull(creatureContext.landscapeView), DisplayObjectContainer()) {
    /**
     * Lateinit: updateTimeScale, updateLight and body all fail until setBody has run.
     */
    protected lateinit var _body: CreatureBody
    @JvmField
    var profileProjection = false
    @JvmField
    var toHoldOnPress = false

    var canDragHorizontally = false

    @JvmField
    var vectorScale = 0f

    var isParachuteOpen = false
        set(value) {
            // Assigning the same value is a no-op, so doParachuteSwitch runs only on real changes.
            if (field == value) return
            field = value
            doParachuteSwitch(value)
        }

    /**
     * Computed by doParachutePivotPoint on first access and cached afterwards.
     */
    val parachutePivotPoint by lazy { doParachutePivotPoint() }

    /**
     * by default, speed = 1.
     * Can be set to any value to speed up or slow down creature
     */
    var speed = 1f
        set(value) {
            if (field == value) return
            field = value
            // Only the time scale is refreshed; vx and vz keep their old values until updateXSpeed
            // or updateZSpeed is called.
            updateTimeScale()
        }

    var preferredSpeed = Float.NaN
    protected var tempPoint = Point3()

    @JvmField
    var targetSpeed = Float.NaN

    @JvmField
    var acceleration = Float.NaN

    /**
     * compensation for animation run speed against vx speed
     */
    @JvmField
    var animationXSpeed = 1f

    /**
     * compensation for animation run speed against vz speed
     */
    @JvmField
    var animationZSpeed = 1f

    var identityScale = 1f
        set(value) {
            if (field == value) return
            field = value
            // Goes through the overridden scale setter, which recomputes both speeds and the time
            // scale.
            scale = value
        }

    @JvmField
    protected var testWeather: MomentWeather? = null

    var canDragUp = true

    init {
        setInteractive(true)
        if (landscapeView.hasProjector()) projector = landscapeView.projector
        val weather = creatureContext.weather
        if (weather != null) {
            this.testWeather = weather
        }
        setZOrderUpdateEnabled(true)

        // the creature is not disposed automatically on exit
        toDisposeOnExit = false
    }

    private val onArmatureChange = object : EventListener<Any> {
        override fun onEvent(value: Any) {
            doArmatureChange()
        }
    }

    val body: CreatureBody
        get() = _body

    fun setBody(value: CreatureBody) {
        _body = value
        // From now on, this body's armature changes are forwarded to doArmatureChange.
        value.onArmatureChange.add(onArmatureChange)
    }

    /**
     * Override to handle Armature change.
     */
    protected open fun doArmatureChange() {
    }

    override fun doAdded() {
        super.doAdded()
        landscapeView.context.onChange.add(handleLandscapeContextChange)
        autoSizeAndHitArea()
        // A width under 1 after auto-sizing is only logged; the actor stays added.
        if (width < 1) {
            logError("width < 1")
        }
        updateLight()
    }

    override fun doDispose() {
        // Order: the body is disposed first, then the actor leaves its parent, then a running
        // script is cancelled and detached, and only then does the base class dispose.
        body.dispose()
        body.onArmatureChange.remove(onArmatureChange)
        val parent = parent
        if (parent != null) parent.removeChild(this)
        val script = script
        if (script != null) {
            if (script.isRunning) {
                script.cancel()
            }
            this.script = null
        }
        super.doDispose()
    }

    override fun doRemoved() {
        // Mirrors the subscription made in doAdded.
        landscapeView.context.onChange.remove(handleLandscapeContextChange)
        super.doRemoved()
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            // Only vz is recomputed on a direction change; vx keeps its old sign until
            // updateXSpeed runs.
            updateZSpeed()
        }

    override var scale: Float
        get() = super.scale
        set(value) {
            super.scale = value
            updateXSpeed()
            updateZSpeed()
            updateTimeScale()
        }

    private fun updateTimeScale() {
        // Example: speed 1, animationXSpeed 1, scale -0.5 and scaleFactor 2 give 1*1/0.5/2 = 1;
        // abs keeps a mirrored scale from giving a negative time scale.
        val timeScale = speed * animationXSpeed / abs(scale) / Config.scaleFactor
        _body.setTimeScale(timeScale)
    }

    fun updateXSpeed() {
        vx = speed * getZScale() * directionSign
    }

    fun updateZSpeed() {
        // Example: speed 2, animationXSpeed 1, animationZSpeed 0.5 and directionSign -1 give
        // 2*1/0.5*-1 = -4.
        vz = speed * animationXSpeed / animationZSpeed * directionSign
    }

    /** The weather the creature is dressed for: the landscape's. */
    open fun getWeather(): MomentWeather? = context.weather

    open fun doParachutePivotPoint(): Point3 {
        return Point3(0f, 0f)
    }

    protected open fun doParachuteSwitch(value: Boolean) {}

    private val handleLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onLandscapeContextChange(value as DeltaEvent)
        }
    }

    protected open fun onLandscapeContextChange(e: DeltaEvent) {
        // Events that arrive after disposal are ignored.
        if (isDisposed) return
        val delta = e.delta as LandscapeContextDelta
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    protected fun updateLight() {
        // Without a projector there is no depth reference, so the tint is left unchanged.
        if (!landscapeView.hasProjector()) return
        // Depth relative to the projector's base depth, e.g. worldZ 500 with baseZ 1000 gives 0.5;
        // the context uses it to fill the transform, which is then applied to the body display.
        val dz = worldZ / landscapeView.projector.baseZ
        val colorTransform = _body.display.requestColorTransform()
        landscapeView.context.updateColorTransform(colorTransform, dz)
        _body.display.applyColorTransform()
    }

    companion object {
        @JvmField
        var ourNameCounter = 0
    }
}
