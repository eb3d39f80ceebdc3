/*
 * Shows a tappable switch whose flag swings between an off angle of -π/2 and an on angle of 0. A
 * tap plays a panned click, flips the state and sets the target angle. If the flag is not yet at
 * that angle, a frame listener is registered that turns the flag toward the target and removes
 * itself once it arrives. Changes to the landscape light recolor the body, the flag and the
 * optional snow through one reused color matrix.
 */
package app.landscape.street

import kotlin.math.PI
import landscape.LandscapeContextDelta
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point3
import yo.lib.mp.gl.landscape.core.LandscapePart

class LightSwitch(name: String, distance: Float): LandscapePart(name) {
    private var targetRotation = 0f
    private var listening: Boolean = false

    private val colorTransform = ColorMatrixUtil.create()
    /**
     * Radians per millisecond, so the quarter turn between off and on takes 500 ms.
     */
    private val rotationSpeed = (PI / 1000).toFloat()
    private lateinit var body: DisplayObject
    private var snow: DisplayObject? = null
    private lateinit var flag: DisplayObject
    private var on: Boolean = false
    private val tempPoint = Point3()
    private val interactor = TapListener()

    private val clickListener = object : TapListener.TapHandler() {
        override fun handle(e: RsMotionEvent) {
            playSwitchSound()
            on = !on
            targetRotation = if (on) 0f else (-PI/2).toFloat()
            updateListening()
        }
    }

    private fun playSwitchSound() {
        val view = view
        val sound = view.context.soundHandle
        tempPoint.x = 0f
        val globalPoint = container.localToGlobal(tempPoint)
        val localPoint = checkNotNull(view.dob).globalToLocal(globalPoint)
        val localX = localPoint.x
        // Maps the switch's x across the land width onto -1..1 for stereo pan; an x of three
        // quarters of landWidth gives 0.5.
        val relativeX = localX/view.landWidth * 2 - 1
        sound.play("yolib/light_switch_1", 0.1f, relativeX, 0)
    }

    init {
        this.distance = distance
    }

    private val frameListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val rotation = context.ticker.deltaMs * rotationSpeed
            var rotationDelta = rotation
            if (targetRotation < flag.rotation) rotationDelta = -rotationDelta
            // Snaps to the target when this step would pass it. For example, rotation -0.01,
            // target 0 and step 0.05 give 0.04 > 0, so the flag is set to 0 and the listener
            // removes itself.
            if ((rotationDelta > 0) == (flag.rotation + rotationDelta > targetRotation)) {
                flag.rotation = targetRotation
                context.ticker.onTick.remove(this)
                listening = false
            } else {
                flag.rotation = flag.rotation + rotationDelta
            }
        }
    }
    private fun updateListening() {
        val rotationCompleted = flag.rotation == targetRotation
        // Returns when the registration already matches whether the flag still has to move.
        if (listening == !rotationCompleted) return
        listening = !rotationCompleted
        // Removing before adding keeps at most one registration of the frame listener.
        context.ticker.onTick.remove(frameListener)
        if (listening) context.ticker.onTick.add(frameListener)
    }

    private fun updateLight() {
        context.updateColorTransform(colorTransform, distance)
        body.setColorTransform((colorTransform))
        flag.setColorTransform((colorTransform))

        // Snow is optional and gets its own snow-specific transform in the same matrix.
        val snow = snow
        if (snow != null) {
            context.updateColorTransform(colorTransform, distance, "snow")
            snow.setColorTransform((colorTransform))
        }
    }

    override fun doAttach() {
        body = container.getChildByName("body")
        snow = container.getChildByNameOrNull("snow")
        flag = container.getChildByName("flag")
        // Each attach resets the switch to off with the target equal to the current angle, so
        // nothing animates until a tap.
        flag.rotation = (-PI/2).toFloat()
        on = false
        targetRotation = flag.rotation

        updateLight()

        container.isInteractive = true
        interactor.attach(container, clickListener)
    }

    override fun doDetach() {
        if (listening) context.ticker.onTick.remove(frameListener)
        interactor.detach()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) updateLight()
    }
}
