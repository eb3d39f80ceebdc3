/*
 * Places a vehicle on a lane of a town street scene, moves it along the screen x axis and tints
 * its parts to match the scene's lighting. The constructor builds the sprite from a symbol key,
 * scales the speed range, acceleration and sound fade distance by the view's vector scale, and
 * caches named child parts. setStreetLocation attaches the vehicle to a lane by choosing depth,
 * direction and screen x, registering it with welriVex and the lane's street, and refreshing
 * light; doDispose undoes that registration. Subclasses call tickSpeed and tickMotion each frame,
 * and tickMotion moves the car, spins its wheels, keeps the ground-light mask under the headlight
 * and calls exited once the car passes the far border.
 */
package yo.lib.gl.town.vehicle

import app.core2.Config
import app.core2.DirectionMath
import random.RandomUtils
import app.render.Vector2
import app.sound.PlayableClip
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.StreetLane
import yo.lib.gl.town.street.WelriVex
import yo.lib.gl.town.street.StreetLocation
import kotlin.math.abs

/**
 * Street driver base class.
 *
 */
open class StreetVehicle(
    @JvmField val welriVex: WelriVex,
    symbolName: String,
    private val symbolScale: Float = 1f
) :
    Vehicle(welriVex.view, welriVex.actorsSpriteTree.createByKey(symbolName) as DisplayObject, symbolScale) {
    /**
     * Set only by addHeadlight; layoutGroundLight and doUpdateLight skip their headlight work
     * while it is null.
     */
    private var headLightMc: DisplayObject? = null
    /**
     * Added as a child in addHeadlight; doDispose detaches it from whatever parent it has.
     */
    private var groundLightMask: DisplayObject? = null
    /**
     * Offset from the headlight in scaled pixels, set by setVectorGroundLightPoint; while it is
     * null the mask is never repositioned.
     */
    private var groundLightPoint: Point3? = null
    private var engineSoundLoop: PlayableClip? = null
    @JvmField
    var lane: StreetLane? = null
    @JvmField
    var tapSoundNames: Array<String>? = null
    @JvmField
    var honkSoundNames: Array<String>? = null
    @JvmField
    protected var isDark = false

    /**
     * In screen pixels after applying vector scale.
     */
    private var identityWidth = Float.NaN
    /**
     * Flat color for colorLayer1; doUpdateLight multiplies it by the scene light, so the paint
     * darkens with the scene.
     */
    @JvmField
    var color1: Int = -1
    @JvmField
    var color2: Int = -1
    @JvmField
    protected var preferredAcceleration = Float.NaN
    /**
     * Scratch matrix shared by both color layers; setColor overwrites it each time, so the second
     * layer never inherits the first layer's color.
     */
    @JvmField
    protected var v = ColorMatrixUtil.create()
    /**
     * Scene color transform at this vehicle's depth; airLight is the same with the "light" variant
     * and is used for lamps.
     */
    @JvmField
    protected var light = ColorMatrixUtil.create()
    @JvmField
    protected var airLight = ColorMatrixUtil.create()
    /**
     * Reused by layoutGroundLight, whose coordinate conversions write their result back into it.
     */
    private var tempPoint = Point3()
    /**
     * x is the minimum and y the maximum speed in screen units; with vectorScale 2 the defaults
     * become 0.16 to 0.30.
     */
    val speedRange: Vector2
    private var body: DisplayObject? = null
    private var front: DisplayObject? = null
    private var back: DisplayObject? = null
    private var colorLayer1: DisplayObject? = null
    private var colorLayer2: DisplayObject? = null


    init {
        // The shared counter keeps names unique: two vehicles from a symbol named "car" become
        // "car-0" and "car-1".
        name = "${content.name}-${ourInstanceCounter}"
        ++ourInstanceCounter
        // Measured once from the unscaled content; setVectorIdentityWidth can replace it later.
        identityWidth = DisplayUtil.getWidthOf(content)
        vx = 0f
        projector = welriVex.view.projector
        setZOrderUpdateEnabled(true)
        val vs = landscapeView.vectorScale
        speedRange = Vector2(DEFAULT_SPEED_RANGE.x * vs, DEFAULT_SPEED_RANGE.y * vs)
        preferredAcceleration = DEFAULT_ACCELERATION * vs
        soundFadeDistance = 500 * vs
        // Parts missing from the symbol stay null, and doUpdateLight skips them.
        body = getContainer()!!.getChildByNameOrNull("body")
        front = getContainer()!!.getChildByNameOrNull("front")
        back = getContainer()!!.getChildByNameOrNull("back")
        colorLayer1 = getContainer()!!.getChildByNameOrNull("colorLayer")
        colorLayer2 = getContainer()!!.getChildByNameOrNull("colorLayer2")
    }

    /**
     * Converts the headlight position plus the offset from this vehicle's space to global and then
     * into the mask parent's space, so the mask lands under the headlight whatever its parent is.
     */
    private fun layoutGroundLight() {
        val headLightMc = headLightMc ?: return
        val groundLightPoint = groundLightPoint ?: return
        val groundLightMask = groundLightMask ?: return
        val p = tempPoint
        p.x = headLightMc.x + groundLightPoint.x
        p.y = headLightMc.y + groundLightPoint.y
        val globalP = localToGlobal(p, p)
        val resultP = (groundLightMask.parent ?: error("Required value was null.")).globalToLocal(globalP, globalP)
        groundLightMask.x = resultP.x
        groundLightMask.y = resultP.y
    }

    /**
     * With no tap sounds, honk receives null and falls back to a random honk sound; if there are
     * none either, nothing plays.
     */
    private fun tapSound() {
        honk(tapSoundNames?.let { RandomUtils.pick(it) })
    }

    /**
     * Position in vector units, scaled by the vector scale and the symbol scale.
     * @param x
     * @param y
     */
    protected fun addHeadlight(x: Float, y: Float) {
        // Example: x 10 with vectorScale 2 and symbolScale 0.5 places the headlight at 10 pixels.
        val vectorScale = landscapeView.vectorScale
        val vs = vectorScale * symbolScale
        val headlight = welriVex.actorsSpriteTree.createByName("HeadLight") as DisplayObject
        headlight.x = x * vs
        headlight.y = y * vs
        headlight.name = "head_light"
        headLightMc = headlight
        addChild(headlight)
        // If the tree yields no mask, the vehicle keeps a headlight without a ground light.
        groundLightMask = welriVex.actorsSpriteTree.createByName("GroundHeadLightMask")
        groundLightMask?.let {
            it.name = "ground_light_mask"
            it.alpha = 0.5f
            addChild(it)
        }
    }

    /**
     * Leaves the street and releases the engine loop before the base teardown runs.
     */
    override fun doDispose() {
        groundLightMask?.let { it.parent?.removeChild(it) }
        groundLightMask = null
        lane?.street?.remove(this)
        lane = null
        engineSoundLoop?.dispose()
        engineSoundLoop = null
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // wheelRadius must already be set at this point, or readWheels leaves the rotated wheel
        // parts null.
        readWheels(getContainer()!!)
    }

    /**
     * The depth scale is worldZ divided by zUnit, so worldZ 300 with zUnit 100 gives 3. Body parts
     * take the plain light, color layers take their flat color multiplied by light, and lamps show
     * only when dark.
     */
    override fun doUpdateLight() {
        val lc = landscapeView.context
        // The vehicle counts as dark whenever scene lighting is on.
        isDark = lc.lighting.isOn()
        val globalZ = worldZ
        val scale = globalZ / landscapeView.projector.zUnit
        lc.updateColorTransform(light, scale)
        lc.updateColorTransform(airLight, scale, "light")
        body?.setColorTransform(light)
        front?.setColorTransform(light)
        back?.setColorTransform(light)
        wheel1?.setColorTransform(light)
        wheel2?.setColorTransform(light)
        colorLayer1?.let {
            ColorMatrixUtil.setColor(v, color1)
            ColorMatrixUtil.concat(v, light)
            it.setColorTransform(v)
        }
        colorLayer2?.let {
            ColorMatrixUtil.setColor(v, color2)
            ColorMatrixUtil.concat(v, light)
            it.setColorTransform(v)
        }
        headLightMc?.let {
            it.isVisible = isDark
            it.setColorTransform(if (isDark) airLight else light)
        }
        // rear_light and shadow are looked up by name on every update rather than cached.
        getContainer()!!.getChildByNameOrNull("rear_light")?.setColorTransform(airLight)
        getContainer()!!.getChildByNameOrNull("shadow")?.setColorTransform(light)
        groundLightMask?.let {
            it.isVisible = isDark
            it.setColorTransform(airLight)
        }
    }

    companion object {
        /**
         * Values are in vector units and are multiplied by the vector scale in the constructor.
         */
        protected val DEFAULT_SPEED_RANGE = Vector2(0.08f, 0.15f)
        protected const val DEFAULT_ACCELERATION = 0.0001f
        /**
         * Shared by all instances and only ever increases.
         */
        private var ourInstanceCounter = 0
    }

    protected fun honk(name: String? = null) {
        honk(name, 1f)
    }

    /**
     * Picks a random preferred speed from the speed range if none is set yet.
     */
    open fun randomise() {
        // Keeps any speed that was already set.
        if (preferredVx.isNaN()) {
            preferredVx = RandomUtils.inRange(speedRange)
        }
    }

    /**
     * Picks one car street uniformly; two-lane streets give either lane with equal chance, any
     * other lane count always gives lane 0. The index list must not be empty, and the roads at
     * those indices must be CarStreet or the cast throws.
     */
    fun randomiseLane(): StreetLane {
        val street = welriVex.roads[welriVex.carStreetIndices[(Math.random() * welriVex.carStreetIndices.size).toInt()]] as CarStreet
        val bidirectional = street.lanes.size == 2
        val n = if (!bidirectional || Math.random() < 0.5) 0 else 1
        return street.lanes[n]
    }

    /**
     * pStop sets anchor 1 so the car starts at a border; otherwise x is uniform across both fade
     * margins, e.g. landWidth 1000 and fade 500 give x in [-500, 1500).
     */
    @JvmOverloads
    fun randomiseLocation(pStop: Boolean, lane: StreetLane? = null) {
        val loc = StreetLocation()
        loc.lane = lane ?: randomiseLane()
        if (pStop) {
            loc.anchor = 1
        } else {
            loc.x = (leftBorderX + (rightBorderX - leftBorderX) * Math.random()).toFloat()
        }
        setStreetLocation(loc)
    }


    override var isPlay: Boolean
        get() = super.isPlay
        set(play) {
        super.isPlay = play
        // The engine loop pauses whenever play is off, and update applies that at once.
        engineSoundLoop?.let {
            it.setPaused(!play)
            it.update()
        }
    }

    /**
     * Arguments are in vector units; with vectorScale 2, (0.1, 0.2) becomes (0.2, 0.4).
     */
    protected fun setSpeedRange(min: Float, max: Float) {
        val vs = landscapeView.vectorScale
        speedRange.set(min * vs, max * vs)
    }

    fun setStreetLocation(loc: StreetLocation) {
        val lane = loc.lane
        var x = loc.x
        val anchor = loc.anchor
        var z = loc.z
        // Returns early for the same lane, so a new x or z passed with the current lane is
        // ignored.
        if (this.lane === lane) return
        // A vehicle moving from another lane is first removed from welriVex so it is never
        // listed as an actor twice.
        if (this.lane != null) {
            welriVex.removeActor(this)
            this.lane?.street?.remove(this)
        }
        this.lane = lane
        if (preferredVx.isNaN()) {
            preferredVx = RandomUtils.inRange(speedRange)
        }
        // Drawn even when z is given, in which case it goes unused.
        val r = Math.random().toFloat()
        if (z.isNaN()) {
            // With z1 100, z2 200 and r 0.25, z becomes 125.
            z = lane.z1 + (lane.z2 - lane.z1) * r
        }
        worldZ = z
        var direction = lane.direction
        // The reversal applies only when both Config flags are false; otherwise the lane direction
        // is used unchanged.
        if (!Config.trackingEnabled && !Config.soundEnabled) {
            if (welriVex.countryTrafficSide == 1) {
                // mirror the lane direction for this traffic side
                direction = DirectionMath.reverse(direction)
            }
        }
        this.direction = direction
        // Anchor 1 with direction 2 starts at leftBorderX, every other case of anchor 1 or 2
        // starts at rightBorderX, and other anchors keep loc.x.
        if (anchor == 1 || anchor == 2) {
            x = if (anchor == 1 && direction == 2) leftBorderX else rightBorderX
        }
        setScreenX(doFindVacantX(x))
        // Runs after setScreenX so the mask follows the new position.
        layoutGroundLight()
        welriVex.addActor(this)
        lane.street.add(this)
        // Depth changed, so the light transforms must be recomputed.
        doUpdateLight()
    }


    /**
     * Position in vector units, scaled by the vector scale and the symbol scale.
     * @param x
     * @param y
     */
    protected fun setVectorGroundLightPoint(x: Float, y: Float) {
        val vs = landscapeView.vectorScale * symbolScale
        // The point is created on first use, then overwritten on each call; x 4 with a total scale
        // of 2 stores 8.
        if (groundLightPoint == null) {
            groundLightPoint = Point3()
        }
        val p = groundLightPoint ?: error("Required value was null.")
        p.x = x * vs
        p.y = y * vs
    }


    /**
     * Width in vector units, scaled by the vector scale and the symbol scale.
     * @param n
     */
    protected fun setVectorIdentityWidth(n: Float) {
      val vectorScale = landscapeView.vectorScale
        // Example: n 50 with vectorScale 2 and symbolScale 0.5 gives 50 pixels.
        identityWidth = n * (vectorScale * symbolScale)
    }

    protected fun tickMotion(deltaTime: Float) {
        // With vx 0.1 and deltaTime 16, dx is 1.6; directionSign -1 moves the car 1.6 pixels left.
        val dx = vx * deltaTime
        val cos = directionSign
        val x = getScreenX() + dx * cos
        setScreenX(x)
        // dxToAngleFactor is the reciprocal of the scaled wheel radius, so a wheel turns by
        // distance over radius.
        val dAngle = dx * dxToAngleFactor
        wheel1RotatedPart?.let {
            it.rotation = it.rotation + dAngle
        }
        wheel2RotatedPart?.let {
            it.rotation = it.rotation + dAngle
        }
        layoutGroundLight()
        // Only passing the border in the travel direction counts, so starting beyond the opposite
        // border does not trigger exit.
        if (cos > 0 && x > rightBorderX || cos < 0 && x < leftBorderX) {
            exited()
        }
    }

    /**
     * Hook for choosing a free spot; the base returns x unchanged.
     */
    open protected fun doFindVacantX(x: Float): Float {
        return x
    }

    /**
     * Steps vx toward targetVx by acceleration times deltaTime and snaps to the target when a step
     * would reach or pass it. With vx 0.1, target 0.15, acceleration 0.0001 and deltaTime 16 the
     * step is 0.0016, so vx becomes 0.1016; a NaN target leaves the speed alone.
     */
    protected fun tickSpeed(deltaTime: Float, targetVx: Float, acceleration: Float) {
        if (targetVx.isNaN()) return
        if (vx == targetVx) return
        var da = deltaTime * if (vx < targetVx) acceleration else -acceleration
        // A positive product means the target still lies ahead after this step in the same
        // direction.
        if ((targetVx - (vx + da)) * da > 0f) {
            vx += da
        } else {
            vx = targetVx
        }
    }

    open override fun doTapSound() {
        tapSound()
    }

    fun honk(soundName: String?, volume: Float) {
        var soundName = soundName
        // A null name picks a random honk sound; with no honk sounds the call returns silently.
        if (soundName == null) {
            val honkSoundNames = honkSoundNames ?: return
            soundName = RandomUtils.pick(honkSoundNames)
        }
        startSound(soundName, volume)
    }

    val boundsWidth: Float
        get() = identityWidth * abs(scaleX)
}
