/*
 * Base for landscape actors that behave as vehicles, holding a numeric state whose every
 * assignment fires onStateChange, wheel parts with their rotation factor, preferred speed values
 * and sound helpers. On stage add it subscribes to the landscape context and applies light, and on
 * stage removal it unsubscribes again. Context changes that carry light re-run doUpdateLight,
 * which subclasses override. The screen borders reach past the land width by soundFadeDistance on
 * each side.
 */
package yo.lib.gl.town.vehicle

import app.event.Signal
import landscape.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import text.StringUtils
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

abstract class Vehicle(
    landscapeView: LandscapeView,
    dob: DisplayObject,
    private val symbolScale: Float = 1f
) : LandscapeActor(landscapeView, dob) {
    protected var pressed = false
    /**
     * The setter dispatches even when the value is unchanged; start guards against this for state
     * 0.
     */
    open var state = 1
        set(state) {
            val oldState = field
            field = state
            onStateChange.dispatch(VehicleStateChangeEvent(this, state, oldState))
        }
    @JvmField
    protected var wheel1: DisplayObject? = null
    protected var wheel1RotatedPart: DisplayObject? = null
    /**
     * Zero until wheelRadius is set, and NaN after wheelRadius is reset to NaN.
     */
    protected var dxToAngleFactor = 0f
    @JvmField
    protected var wheel2: DisplayObject? = null
    protected var wheel2RotatedPart: DisplayObject? = null
    var soundFadeDistance = 0f
        protected set
    @JvmField
    var preferredVx: Float = Float.NaN
    var preferredAx: Float = Float.NaN

    private val volumeSpaceFactor = 1f

    /** The vector scale of the view the vehicle drives in. */
    val landscapeVectorScale: Float get() = landscapeView.vectorScale

    /** The vehicle's picture. */
    protected val container: DisplayObjectContainer
        /**
         * checkNotNull throws IllegalStateException when there is no container.
         */
        @JvmName("requireContainer") get() = checkNotNull(getContainer())

    /**
     * Set in vector units; stored scaled by the vector scale and the symbol scale.
     */
    protected var wheelRadius: Float = Float.NaN
        set(n) {
            if (n.isNaN()) {
                field = Float.NaN
                dxToAngleFactor = Float.NaN
                return
            }
            // Example: n 10 with vectorScale 2 and symbolScale 0.5 stores 10 and a factor of 0.1.
            field = n * (landscapeView.vectorScale * symbolScale)
            dxToAngleFactor = 1f / field
        }

    init {
        isInteractive = true
    }

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            doUpdateLight()
        }
    }

    /**
     * Applies one color transform to the whole content at the depth scale worldZ divided by zUnit.
     */
    protected open fun doUpdateLight() {
        val globalZ = worldZ
        val vectorZ = landscapeView.projector.zUnit
        val scale = globalZ / vectorZ
        val colorTransform = content.requestColorTransform()
        context.updateColorTransform(colorTransform, scale)
        content.applyColorTransform()
    }

    override fun doMotion(e: DisplayEvent) {
        super.doMotion(e)
        // Every motion event is marked consumed; type 0 sets pressed and calls doTapDown, type 1
        // clears pressed, and other types change nothing else.
        e.consumed = true
        when (e.getType2()) {
           0 -> {
               pressed = true
               doTapDown()
           }
           1 -> {
               pressed = false
               isDragged
           }
        }
    }

    protected open fun doTapSound() {
        // override in heirs
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Subscribes first and lets heirs prepare parts in doStageAddedBeforeLight before the
        // first light pass.
        context.onChange.add(onLandscapeContextChange)
        doStageAddedBeforeLight()
        updateLight()

    }

    protected open fun doStageAddedBeforeLight() {
        // for override in heirs of vehicle
    }

    protected fun updateLight() {
        doUpdateLight()
    }

    /**
     * Rotated parts are resolved only if wheelRadius is set. A wheel container that has children
     * uses its "rotatedPart" child, or null if there is none; otherwise the wheel itself rotates.
     */
    protected fun readWheels(container: DisplayObjectContainer) {
        wheel1 = container.getChildByNameOrNull("wheel1")
        wheel2 = container.getChildByNameOrNull("wheel2")
        if (!wheelRadius.isNaN()) {
            wheel1RotatedPart = wheel1
            if (wheel1 is DisplayObjectContainer) {
                if ((wheel1 as DisplayObjectContainer).children.size != 0) {
                    wheel1RotatedPart = (wheel1 as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
                }
            }
            wheel2RotatedPart = wheel2
            if (wheel2 is DisplayObjectContainer) {
                if ((wheel2 as DisplayObjectContainer).children.size != 0) {
                    wheel2RotatedPart = (wheel2 as DisplayObjectContainer).getChildByNameOrNull("rotatedPart")
                }
            }
        }
    }

    override fun doStageRemoved() {
        // Unsubscribes before the base teardown so no context change reaches a removed vehicle.
        context.onChange.remove(onLandscapeContextChange)
        super.doStageRemoved()
    }

    override fun doTap(e: DisplayEvent) {
        // A completed tap only plays a sound, while the press itself triggers doTapDown in
        // doMotion.
        doTapSound()
    }

    open protected fun doTapDown() {
        // override in heirs
    }

    open fun start() {
        // Skips the assignment so no duplicate state event is fired.
        if (state == 0) return
        state = 0
    }

    val leftBorderX: Float
        get() = -soundFadeDistance
    val rightBorderX: Float
        get() = landscapeView.landWidth + soundFadeDistance

    override fun doExited() {
        state = 2
    }

    protected open fun stop() {
        vx = 0f
        state = 1
    }

    fun startSound(name: String, volume: Float = 1f) {
        // Bare names get the "yolib/" prefix. Volume is scaled by 0.2, and pan runs from -1 at x 0
        // through 0 at mid-screen to 1 at landWidth; the call returns silently without a sound
        // handle.
        val soundName = if (!StringUtils.contains(name, "/")) "yolib/$name" else name
        val soundHandle = landscapeView.context.getSoundHandle() ?: return
        soundHandle.play(soundName, volume * volumeSpaceFactor * 0.2f, getScreenX() / landscapeView.landWidth * 2 - 1)
    }

    /**
     * Fires at state changed.
     */
    @JvmField
    var onStateChange: Signal<ActorEvent> = Signal()

    private val onLandscapeContextChange = object: EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            // The cast requires that the event's delta is a LandscapeContextDelta.
            doLandscapeContextChange((value as DeltaEvent).delta as LandscapeContextDelta)
        }
    }
}
