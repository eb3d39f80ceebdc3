/*
 * Positions a landscape's land layer on the stage and keeps it there. Each layout picks an
 * orientation from the stage's width and height, builds a default scale and pan from the
 * manifest's orientation data, and uses a stored user transform instead when it still covers the
 * stage. Zooming, panning, pan ratios and ticker-driven animation all edit that one user
 * transform, clamp it and push it to the view holder's display object, which also resizes the sky.
 * Device tilt angles become a parallax offset that is pushed down the part tree and shifts this
 * view's own display object. Sky coverage at a point is estimated by sampling a circle against the
 * horizon and a polyline hit tester.
 */
package yo.lib.mp.gl.landscape.core

import animation.CosineInterpolator
import app.core2.CrashReporter
import app.core2.getWorkerThread
import math.Geometry
import landscape.glow.SunGlowPart
import app.render.Projector
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.getScale
import rs.lib.mp.pixi.getStage
import rs.lib.mp.pixi.getY
import rs.lib.mp.pixi.setScale
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY
import app.sky.SkyModel
import skyholder.SkyHolder
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.LandscapeViewInfo
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The info defaults to the landscape's default view, and checkNotNull throws when the landscape
 * has no info.
 */
open class LandscapeView(landscape: Landscape, info: LandscapeViewInfo = checkNotNull(landscape.getInfo()).defaultView) : LandscapePart(landscape, null) {
    /**
     * The device parallax shift in land units, before vectorScale is applied. Only
     * setParallaxAngles sets it, and it stays null until the first call; while it is null,
     * getParallaxOffsetFor returns zero.
     */
    var parallaxOffset: Point3? = null
        private set
    /**
     * Check hasProjector before reading this, because reading it while it is unset throws.
     */
    lateinit var projector: Projector
    private var skyPart: SunGlowPart? = null
    /**
     * When this is null, sampleOcclusion reports every point as uncovered.
     */
    private var hitTester: PolylineHitTester? = null

    /// <summary>
    /// Index of the currently displayed orientation. 1 for portrait, 2 for landscape. 0 means the value was not validated.
    /// </summary>
    private var orientationIndex = 0
    /**
    the transform to be used if no user transform set
     */
    @JvmField
    var defaultTransform: LandscapeTransform? = null

    /**
     *  this is where actual user selected transform is stored (unless in animation)
     */
    private var userTransform: LandscapeTransform? = null
    /**
     * isAnimating is true from animateTo until finishAnimation. animationProgress runs from 0 to 1
     * and is fed to the interpolator.
     */
    private var isAnimating = false
    private var animationProgress = 0f
    var isLocked = false
        set(value) {
            if (field == value) return
            field = value
        }
    val viewInfo: LandscapeViewInfo = info
    /**
     * Fired by setPan and setScaleAt through dispatchTransformChanged. panBy, assignTransform, the
     * animation and layout move the land without firing it.
     */
    @JvmField
    var transformChanged: EventSignal<Event> = EventSignal<Event>()

    /**
     * Fired after this view reflects parallax.
     */
    @JvmField
    var parallaxChanged: EventSignal<Event> = EventSignal<Event>()

    @JvmField
    var skyHolder = SkyHolder()
    @JvmField
    val viewHolder = ViewHolder()

    /** The width of the stage the view is shown on, in pixels. */
    fun getWidth(): Float = checkNotNull(landscape.getStage()).width.toFloat()

    /**
     * The land size in pixels is the manifest size times vectorScale, truncated in doInit. It is
     * -1 until then, which makes layout skip the transform and makes computeTransform throw.
     */
    var landWidth = -1

    /** The top and the bottom of the land in the view: 0 and the land's height. */
    val top: Float
        get() = 0f
    val bottom: Float
        get() = landHeight.toFloat()
    var landHeight = -1
    /**
     * Changing this invalidates the layout, because computeTransform takes a fill-the-stage branch
     * with zero pan when panning is off under input profile 4. Sky updates are also skipped while
     * this is false.
     */
    var isPanEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            landscape.invalidateLayout()
        }
    private var vectorScaleValue = 1.3333334f
    private var scaleFactor = 1f
    private val animStartTransform = LandscapeTransform()
    private val animEndTransform = LandscapeTransform()
    private val interpolator = CosineInterpolator()
    /**
     * animationListener uses this as progress per millisecond, not as a length: 0.001 reaches the
     * end after 1000 ms.
     */
    private var animationDuration = 0.001f
    var isEnabled: Boolean = true
    /**
     * NaN means no pan ratio. Otherwise 0 puts the land's left edge at the stage's left edge, 1
     * puts its right edge at the right, and 0.5 centers it.
     */
    private var xPanRatio = Float.NaN
    /**
     * These feed getDistanceScale. With near 1 and far 500, a part at distance 500 moves by
     * exactly the parallax offset.
     */
    private var nearDistance = 1f
    private var farDistance = 500f

    /**
     * This point is reused as the return value of getParallaxOffsetFor, so each call overwrites
     * the point the previous caller received.
     */
    private val tmpPoint = Point3()
    /**
     * The largest parallax shift along x and y in land units. Multiplied by vectorScale and scale,
     * it becomes the margin that the scale and pan limits reserve at each edge.
     */
    val parallaxScale = Point3(40f, 10f)
    private val parallaxAngles = Point3(0f, 0f)
    /**
     * A shared scratch point written by calcSkyCoverage, sampleOcclusion and getHorizonGlobalY, so
     * callers must read its values before calling another of them.
     */
    @JvmField
    protected var scratchPoint = Point3()

    init {
        name = "landscapeView"
    }

    /**
     * Rebuilds defaultTransform in place for orientation i and returns that same object. Scale
     * starts as stage width over land width, or, with parallax on, stage width over land width
     * less both parallax margins. With orientation info and no load error, it becomes the smaller
     * of the fits of undisclosedSize to the landscape width and to the height below the landscape
     * top, but never below the margin-aware minimum. The pivot then sets the pan, and the result
     * is clamped.
     */
    private fun computeTransform(i: Int): LandscapeTransform {
        check(landWidth != -1 && landHeight != -1) {"landWidth or landHeight is -1"}
        if (defaultTransform == null) {
            defaultTransform = LandscapeTransform()
        }
        val defaultTransform = defaultTransform ?: throw IllegalStateException("Required value was null.".toString())
        val vectorScale = this.vectorScale
        val manifest = viewInfo.landscapeInfo.manifest ?: throw IllegalStateException("Required value was null.".toString())
        val orientationInfo = manifest.getOrientationInfo(i)
        val stage = landscape.getStage() ?: throw IllegalStateException("Required value was null.".toString())
        // With input profile 4 and panning off, the land fills the stage: the larger of the width
        // and height ratios, zero pan and no clamp. For example, a 1080x1920 stage with 1440x960
        // land gives max(0.75, 2.0) = 2.0.
        if (context.inputProfile == 4 && !isPanEnabled) {
            val scale = stage.width.toFloat() / landWidth
            defaultTransform.pan.x = 0f
            defaultTransform.pan.y = 0f
            defaultTransform.scale = max(scale, stage.height.toFloat() / landHeight)
            return defaultTransform
        }
        defaultTransform.scale = stage.width.toFloat() / landWidth
        if (context.isParallaxEnabled()) {
            // Example: land 1440 wide, parallax x 40 and vectorScale 1.3333 leave 1440 - 106.7 =
            // 1333.3, so a 1080 stage gives a scale of 0.81.
            val widthDelta = landWidth - parallaxScale.x * vectorScale * 2f
            defaultTransform.scale = stage.width/widthDelta
        }
        if ((orientationInfo != null) && (landscape.getLoadTask().getError() == null)) {
            val size = orientationInfo.undisclosedSize
            val availableHeight = landscape.getHeight() - context.getLandscapeTop()
            val widthScale = landscape.getWidth()/(size.x * vectorScale)
            defaultTransform.scale = widthScale
            val heightScale = availableHeight/(size.y * vectorScale)
            // The land has to fit inside both limits, so the smaller of the two ratios is kept.
            if (widthScale > heightScale) {
                defaultTransform.scale = heightScale
            }
            val minScale = landscape.getWidth()/(landWidth - parallaxScale.x * vectorScale * 2f)
            if (defaultTransform.scale < minScale) {
                defaultTransform.scale = minScale
            }
        }
        if (orientationInfo != null) {
            // align the land's rough view with the middle of the screen but after the scaling
            defaultTransform.pan.x = ((((landWidth/2) - orientationInfo.pivot.x * vectorScale) * defaultTransform.scale)).toInt().toFloat()
        }
        // pan.y puts the pivot's y at the stage bottom. With land 960 high, pivot y 600,
        // vectorScale 1.3333 and scale 1, pan.y = 960 - 800 = 160, so local y 800 lands on the
        // bottom edge.
        if (orientationInfo != null) {
            defaultTransform.pan.y = ((landHeight - orientationInfo.pivot.y * vectorScale) * defaultTransform.scale).toInt().toFloat()
        }
        // clampTransform uses the stored orientationIndex, which doLayout sets before calling
        // here.
        clampTransform(defaultTransform)
        return defaultTransform
    }

    /**
     * Needs a non-NaN ratio, which it maps to a pan.x between +maxPanX and -maxPanX. It goes
     * through setPan, which also stops an animation and fires transformChanged. Example: ratio
     * 0.25 with maxPanX 180 gives pan.x = 90.
     */
    private fun applyPanRatio() {
        check(!xPanRatio.isNaN()) {"myXPanRatio is NaN"}
        val t = ensureUserTransform()
        val maxPanX = getMaxPanX(t.scale)
        setPan((0.5f - xPanRatio) * maxPanX * 2, t.pan.y)
    }

    /**
     * Creates the user transform lazily as a copy of the default transform, and throws when
     * neither exists. Later edits change the user transform and leave defaultTransform alone.
     */
    private fun ensureUserTransform(): LandscapeTransform {
        var t = userTransform
        if (t == null) {
            val defaultTransform = defaultTransform ?: throw IllegalStateException("defaultTransform is null")
            t = LandscapeTransform(defaultTransform)
            userTransform = t
        }
        return t
    }

    /**
     * Stops any animation first, so the next tick does not overwrite the new pan.
     */
    private fun setPan(x: Float, y: Float) {
        if (isAnimating) {
            stopAnimation()
        }
        val transform = ensureUserTransform()
        transform.pan.x = x
        transform.pan.y = y
        clampTransform(transform)
        dispatchTransformChanged()
    }

    /**
     * The display object moves before the signal fires, so listeners read the new position.
     */
    private fun dispatchTransformChanged() {
        updateDobTransform()
        transformChanged.dispatch(null)
    }

    /**
     * Jumps to the animation's end transform rather than stopping midway. A call while idle is
     * reported and otherwise ignored, which is why callers check isAnimating first.
     */
    private fun stopAnimation() {
        if (!isAnimating) {
            CrashReporter.report(IllegalStateException("Animation is not in progress"))
            return
        }
        ensureUserTransform().assign(animEndTransform)
        finishAnimation()
    }

    /**
     * Returns half of how much wider the scaled land is than the landscape, less one scaled
     * parallax margin when parallax is on, and never below 0. Before init it returns the whole
     * width. Example: land 1440 at scale 1 on a width of 1080 gives 180, or 126.7 after a 53.3
     * margin.
     */
    private fun getMaxPanX(scale: Float): Float {
        val width = landscape.getWidth()
        if (landWidth == -1) {
            return width.toFloat()
        }
        val maxPanX = (landWidth * scale - width)/2
        return Geometry.max(0f, if (context.isParallaxEnabled()) maxPanX - parallaxScale.x * vectorScale * scale else maxPanX)
    }

    /**
     * Descends through parts that have no display object or report parallax set below them, and
     * asks every other part to reflect parallax itself. Each child must be a LandscapePart, or the
     * cast throws.
     */
    private fun reflectParallaxRecursive(container: LandscapePart?) {
        if (container == null) return
        if (container.isParallaxSetInDescendant() || (container.dob == null)) {
            val children = container.children
            val childCount = children.size
            var i = 0
            while (i < childCount) {
                reflectParallaxRecursive(children[i] as LandscapePart)
                i++
            }
        } else {
            container.reflectParallax()
        }
    }

    /**
     * Only removes the tick listener and leaves the transform as it is, so stopAnimation assigns
     * the end state before calling this.
     */
    private fun finishAnimation() {
        isAnimating = false
        context.ticker.onTick.removeListener(animationListener)
    }

    /**
     * Limits pan.x to plus or minus getMaxPanX. The low bound of pan.y starts at 0 and is raised
     * by yMinPan for plugin manifests and by the parallax margin. With orientation info, the high
     * bound is yMaxPan, or, when panning down is not allowed, the pivot's pan, plus the margin;
     * otherwise it is the scaled land height. The low bound is applied first, so the high bound
     * wins when the two cross.
     */
    private fun clampTransform(transform: LandscapeTransform) {
        val clampScale = transform.scale
        var maxPanY: Float = landHeight * clampScale

        val manifest = viewInfo.landscapeInfo.manifest ?: throw IllegalStateException("Required value was null.".toString())
        val orientationInfo = manifest.getOrientationInfo(orientationIndex)
        val maxPanX = getMaxPanX(clampScale)
        if (transform.pan.x < -maxPanX) {
            transform.pan.x = -maxPanX
        } else if (transform.pan.x > maxPanX) {
            transform.pan.x = maxPanX
        }
        var minPanY = 0f
        if ((manifest.type == "plugin") && (orientationInfo != null) && !manifest.yMinPan.isNaN()) {
            minPanY = manifest.yMinPan * vectorScale * clampScale
        }
        if (context.isParallaxEnabled()) {
            minPanY += parallaxScale.y * vectorScale * clampScale
        }
        if (transform.pan.y < minPanY) {
            transform.pan.y = minPanY
        }
        if (orientationInfo != null) {
            if (!manifest.yMaxPan.isNaN()) {
                maxPanY = manifest.yMaxPan * vectorScale * clampScale
            } else if (!manifest.isPanDownAllowed) {
                maxPanY = (landHeight - orientationInfo.pivot.y * vectorScale) * clampScale
            }
            if (context.isParallaxEnabled()) {
                maxPanY += parallaxScale.y * vectorScale * clampScale
            }
        }
        if (transform.pan.y > maxPanY) {
            transform.pan.y = maxPanY
        }
    }

    /** The scale of the land for the previous size and rotation of the screen; 1 keeps it. */
    protected open fun computeScale(previousWidth: Float, previousHeight: Float, previousRotation: Float): Float = 1f

    /** Told when the landscape is shown (attached to its host). */
    open fun doShow() {
    }

    /** The y of the ground line in the land: the projector's ground, else the land's bottom. */
    fun getGroundY(): Float = if (hasProjector()) projector.groundY else landHeight.toFloat()

    /** The land's y that stands at the bottom of the view: its lower edge. */
    fun getOriginY(): Float = landHeight.toFloat()

    /**
     * The horizon in land pixels: the manifest's horizonLevel times vectorScale, truncated, or the
     * land height when the level is -1. For example, level 600 at vectorScale 1.3333 gives about
     * 800.
     */
    fun getHorizonY(): Int {
        if (viewInfo.manifest.horizonLevel == -1) {
            return landHeight
        }
        return (viewInfo.manifest.horizonLevel * vectorScale).toInt()
    }

    /**
     * Pan and scale of the default transform, once the layout has built it (computeTransform sets
     * both anew at each layout). Before that there is none: the host takes a default transform
     * as the sign of a laid-out view, whose transform it may clamp for the orientation.
     */
    fun setOrigin(x: Float, y: Float) {
        defaultTransform?.pan = Point3(x, y)
    }

    /**
     * Only changes an existing default transform, which the next layout rebuilds. It fires no
     * signal and does not redraw.
     */
    fun setScale(value: Float) {
        defaultTransform?.scale = value
    }

    /**
     * Falls back to the default transform, and returns null only when neither transform exists.
     */
    fun getUserTransformOrNull(): LandscapeTransform? {
        return userTransform ?: defaultTransform
    }

    /**
     * Throws when neither a user transform nor a default transform exists.
     */
    fun getScale(): Float {
        return (getUserTransformOrNull() ?: throw IllegalStateException("Required value was null.".toString())).scale
    }

    /**
     * The result is the negated parallaxOffset times vectorScale and the distance scale. It is
     * zero when parallax is off, the distance is NaN or no angles have been set. With near 1 and
     * far 500, distance 500 gives scale 1 and an offset x of 4 becomes -5.33; distance 249 gives
     * scale 2.004 and about -10.7.
     */
    fun getParallaxOffsetFor(distance: Float): Point3 {
        val result = tmpPoint
        result.x = 0f
        result.y = 0f
        val distanceScale = getDistanceScale(distance)
        if (context.isParallaxEnabled() && !distance.isNaN()) {
            parallaxOffset?.let {
                result.x -= it.x * vectorScale * distanceScale
                result.y -= it.y * vectorScale * distanceScale
            }
        }
        return result
    }

    /**
     * Invalidates the layout, because the parallax margin enters the minimum scale, the default
     * scale and the pan limits. An unchanged pair does nothing.
     */
    fun setParallaxScale(x: Float, y: Float) {
        parallaxScale.let {
            if (it.x == x && it.y == y) return
            it.x = x
            it.y = y
        }
        landscape.invalidateLayout()
    }

    /**
     * The new value takes effect at the next getParallaxOffsetFor call; nothing is reflected again
     * here.
     */
    fun setFarDistance(value: Float) {
        if (farDistance == value) return
        farDistance = value
    }

    fun setNearDistance(value: Float) {
        if (nearDistance == value) return
        nearDistance = value
    }

    /**
     * Angles are in radians: each offset axis is sin(angle) times parallaxScale, so x = 0.1 gives
     * sin(0.1) * 40 ≈ 3.99. Returns early when the angles or the resulting offset are unchanged;
     * otherwise the parallax is pushed down the part tree.
     */
    fun setParallaxAngles(x: Float, y: Float) {
        parallaxAngles.let {
            if (it.x == x && it.y == y) return
            it.x = x
            it.y = y
        }
        val xValue = (sin(x.toDouble()) * parallaxScale.x).toFloat()
        val yValue = (sin(y.toDouble()) * parallaxScale.y).toFloat()
        var po = parallaxOffset
        if (po == null) {
            po = Point3(0f, 0f)
            parallaxOffset = po
        } else if (po.x == xValue && po.y == yValue) return
        po.x = xValue
        po.y = yValue
        reflectParallaxRecursive(this)
    }

    /**
     * Stores the ratio even when it cannot be applied yet, and doLayout applies a stored ratio
     * after computing the transform. NaN switches the ratio off but keeps the current pan.
     */
    fun setPanXRatio(ratio: Float) {
        xPanRatio = ratio
        val defaultTransform = defaultTransform
        if (ratio.isNaN() || defaultTransform == null) return
        applyPanRatio()
    }

    /**
     * Scale is clamped between the margin-aware minimum and four times that minimum. Pan is then
     * corrected so the land point under (x, y) stays under it, with x measured from the stage
     * center and y from the landscape bottom, as in updateDobTransform. Example: doubling the
     * scale with x 100 right of center and pan.x 0 moves pan.x to -100, before clamping.
     */
    fun setScaleAt(scale: Float, x: Float, y: Float) {
        if (isAnimating) {
            stopAnimation()
        }
        val transform = ensureUserTransform()
        val minScale: Float = landscape.getWidth()/(landWidth - parallaxScale.x * vectorScale * 2)
        var targetScale = scale
        if (targetScale < minScale) {
            targetScale = minScale
        }
        if (targetScale > minScale * 4) {
            targetScale = minScale * 4
        }
        val scaleFactor = targetScale/transform.scale
        transform.scale = targetScale
        transform.pan.x = transform.pan.x - (scaleFactor - 1) * (x - landscape.getWidth()/2f - transform.pan.x)
        transform.pan.y = transform.pan.y - (scaleFactor - 1) * (y - landscape.getHeight() - transform.pan.y)
        clampTransform(transform)
        dispatchTransformChanged()
    }

    /**
     * Unlike setPan, this moves the land without firing transformChanged.
     */
    fun panBy(dx: Float, dy: Float) {
        if (isAnimating) {
            stopAnimation()
        }
        val transform = ensureUserTransform()
        transform.pan.x += dx
        transform.pan.y += dy
        clampTransform(transform)
        updateDobTransform()
    }

    /**
     * The sun glow is added only on the first attach. Resetting orientationIndex to 0 makes the
     * next layout drop the transforms and reload the one saved for the orientation.
     */
    override fun doAfterAttach() {
        if (skyPart == null) {
            val sunGlow = SunGlowPart()
            add(sunGlow)
            skyPart = sunGlow
        }
        orientationIndex = 0
        layout()
    }

    /**
     * The container is created once and reused across attaches. It is inserted at index 0 of the
     * parent's container, so it sits below the children already there, and a missing parent
     * throws.
     */
    override fun doAttachDob() {
        var dob = customContainer
        if (dob == null) {
            dob = DisplayObjectContainer()
            dob.name = "landscape.view"
            createdDob = dob
            customContainer = dob
        }
        val addAt = parent?.container ?: throw IllegalStateException("Required value was null.".toString())
        addAt.addChildAt(dob, 0)
        this.dob = dob
    }

    /**
     * A running animation is settled at its end transform, so no tick listener is left behind.
     */
    override fun doDetach() {
        if (isAnimating) {
            stopAnimation()
        }
    }

    /**
     * The projector is disposed only if one was assigned.
     */
    override fun doDispose() {
        super.doDispose()
        if (hasProjector()) {
            projector.dispose()
        }
    }

    /**
     * The land size uses the vectorScale set at this moment; for example, width 1080 at 1.3333
     * gives 1440.
     */
    override fun doInit() {
        landWidth = (viewInfo.manifest.width * vectorScale).toInt()
        landHeight = (viewInfo.manifest.height * vectorScale).toInt()
        add(skyHolder)
        add(viewHolder)
    }

    /**
     * Does nothing while the landscape is hidden or unsized. On an orientation change, both
     * transforms are dropped, and unless the input profile is 4 the transform saved for that
     * orientation is restored. The default transform is then rebuilt, a stored pan ratio overrides
     * pan.x, and the view holder is placed with the same formula as updateDobTransform; the sky
     * and parallax follow.
     */
    override fun doLayout() {
        val landscape: Landscape = landscape
        val width = landscape.getWidth()
        val height = landscape.getHeight()
        if (!landscape.isVisible || (width == -1) || (height == -1)) return
        val sky = getSkyPart()
        // The sky scale is the smaller of the short side * 0.15 / 66 and the long side * 0.1 / 66.
        // For example, 1080x1920 gives min(2.45, 2.91) = 2.45.
        val skyScale = min(width, height) * 0.15 / 66
        sky.setScale(min(skyScale, max(width, height) * 0.1/66).toFloat())
        val context = context
        // A width below the height is orientation 1; anything else is 2, so a square stage counts
        // as 2.
        val orientationIndex = if (width < height) 1 else 2
        val landscapeInfo: LandscapeInfo = viewInfo.landscapeInfo
        if (this.orientationIndex != orientationIndex) {
            if (isAnimating) {
                stopAnimation()
            }
            defaultTransform = null
            userTransform = null
            if (context.inputProfile != 4) {
                val transform = landscapeInfo.getOrientationInfo(orientationIndex).transform
                if (transform != null) {
                    userTransform = LandscapeTransform(transform)
                }
            }
            this.orientationIndex = orientationIndex
        }
        val skipUserTransform = (landWidth == -1) || (landHeight == -1)
        if (skipUserTransform) {
            if (isPanEnabled) {
                updateSky()
            }
        } else {
            var transform = run {
                var result = this.computeTransform(orientationIndex)
                val userTransform = userTransform
                if (userTransform != null) {
                    // A user scale that leaves the land more than a pixel narrower than the stage
                    // is dropped here and in the saved orientation info, a ResetOrientationTask is
                    // posted to the worker thread, and the default transform is used instead. For
                    // example, land 1440 at scale 0.7 gives 1008 + 1 < 1080.
                    if (userTransform.scale * landWidth + 1 < width) {
                        CrashReporter.report(RuntimeException("userTransform.scale is less than screen width. Transform discarded. Probably due to the error in 2.29.26"))
                        this.userTransform = null
                        landscapeInfo.getOrientationInfo(orientationIndex).transform = null
                        landscapeInfo.invalidateAll()
                        val mainInfo = landscapeInfo.mainInfo
                        getWorkerThread().post(ResetOrientationTask(mainInfo, orientationIndex))
                    } else {
                        result = userTransform
                    }
                }
                result
            }
            val finalScale = transform.scale
            if (!java.lang.Float.isNaN(xPanRatio)) {
                // The pan from the ratio goes into the user transform, which is created from the
                // default transform if it does not exist.
                transform = ensureUserTransform()
                val maxPanX = getMaxPanX(finalScale)
                transform.pan.x = (0.5f - xPanRatio) * maxPanX * 2
                clampTransform(transform)
            }
            val dob = viewHolder.dob ?: throw IllegalStateException("Required value was null.".toString())
            dob.setScale(finalScale)
            dob.setX(width/2f - landWidth * finalScale/2f + transform.pan.x)
            // y is rounded up to a whole pixel. pan.y 0 puts the land's bottom at the stage
            // bottom, and larger values move it down.
            dob.setY(ceil((height - landHeight * finalScale + transform.pan.y).toDouble()).toFloat())
            if (isPanEnabled) {
                updateSky()
            }
        }
        // This runs even when the land size is unknown, so parallax is reapplied after every
        // layout that passes the visibility check.
        reflectParallaxRecursive(this)
    }

    /**
     * The offset for this part's distance is converted to screen pixels by the view holder's scale
     * and moves this view's own display object, so the whole view shifts. It returns before that
     * when the view holder has no display object.
     */
    override fun doReflectParallax() {
        val parallaxDistance = requestDobParallaxDistance()
        val dob = viewHolder.dob ?: return
        val landscapeScale = dob.getScale()
        val parallaxOffset = getParallaxOffsetFor(parallaxDistance)
        parallaxOffset.x *= landscapeScale
        parallaxOffset.y *= landscapeScale
        val ownDob = this.dob ?: throw IllegalStateException("Required value was null.".toString())
        ownDob.setX(parallaxOffset.x)
        ownDob.setY(parallaxOffset.y)
    }

    /**
     * Returns without animating when there is no transform yet. A running animation first snaps to
     * its end, and the new one then starts from the current transform.
     */
    fun animateTo(target: LandscapeTransform, duration: Float) {
        val startTransform = getUserTransformOrNull() ?: return
        if (isAnimating) {
            stopAnimation()
        }
        animStartTransform.assign(startTransform)
        animEndTransform.assign(target)
        animationProgress = 0f
        animationDuration = duration
        isAnimating = true
        context.ticker.onTick.addListener(animationListener)
    }

    /**
     * Like panBy, this clamps and redraws but fires no transformChanged.
     */
    fun assignTransform(newTransform: LandscapeTransform) {
        if (isAnimating) {
            stopAnimation()
        }
        val transform = ensureUserTransform()
        transform.pan.copyFrom(newTransform.pan)
        transform.scale = newTransform.scale
        clampTransform(transform)
        updateDobTransform()
    }


    /**
     * Progress grows by deltaMs times animationDuration on each tick. Past 1 it is set to 1 and
     * the listener is removed, so the last tick lands exactly on the end. Scale and pan are eased
     * between start and end without clamping or firing transformChanged, and ticks after disposal
     * are ignored.
     */
    private val animationListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (isDisposed) return
            var t = animationProgress + context.ticker.deltaMs * animationDuration
            if (t > 1) {
                finishAnimation()
                t = 1f
            }
            animationProgress = t
            t = interpolator.getInterpolation(t)
            val transform = ensureUserTransform()
            transform.scale = animStartTransform.scale + (animEndTransform.scale - animStartTransform.scale) * t
            transform.pan.x = animStartTransform.pan.x + (animEndTransform.pan.x - animStartTransform.pan.x) * t
            transform.pan.y = animStartTransform.pan.y + (animEndTransform.pan.y - animStartTransform.pan.y) * t
            updateDobTransform()
        }
    }

    /// <summary>
    /// Calculates how much of portion of a circle is being covered by the sky.
    /// Coordinates and the circle radius are in this.parent scope.
    /// </summary>
    protected open fun calcSkyCoverage(centerX: Float, centerY: Float, radius: Float): Float {
        // Eight points at 45-degree steps, starting at (centerX, centerY + radius). Points below
        // the global horizon count as fully covered, and the others count their land occlusion;
        // the result is the uncovered share. Example: 3 points below the horizon and 5 in open sky
        // give 1 - 3/8 = 0.625.
        val vertexCount = 8
        var coverage = 0f
        val angleIncrement = (2 * PI /vertexCount).toFloat()
        val horizonGlobalY = getHorizonGlobalY()
        for (i in 0 until vertexCount) {
            scratchPoint.x = centerX + radius * sin((i * angleIncrement).toDouble()).toFloat()
            scratchPoint.y = centerY + radius * cos((i * angleIncrement).toDouble()).toFloat()
            var isOverSea: Boolean
            if (scratchPoint.y > horizonGlobalY) {
                isOverSea = true
            }
            else {
                isOverSea = false
            }
            if (isOverSea) coverage += 1f else coverage += 1f - getTransparency(scratchPoint.x, scratchPoint.y)
        }
        return 1f - coverage / vertexCount
    }

    /// <summary>
    /// Returns 1 if pixel point (layerX, layerY) is occupied in one of land's layers.
    /// </summary>
    protected open fun sampleOcclusion(layerX: Float, layerY: Float): Float {
        // Maps the global point into the view holder's local space and subtracts the parallax
        // offset, which is zero here because the distance is NaN. It then scales the point by 0.75
        // and asks the hit tester whether it lies below the polyline. The result is 1 for yes, and
        // 0 for no or when no hit tester is set.
        val point = scratchPoint
        point.x = layerX
        point.y = layerY
        val dob: DisplayObject = viewHolder.dob ?: throw IllegalStateException("Required value was null.".toString())
        val tmpPoint = dob.globalToLocal(point, point)
        val offset: Point3 = getParallaxOffsetFor(Float.NaN)

        var localX = tmpPoint.x - offset.x
        var localY = tmpPoint.y - offset.y
        val size = 0.75f
        localX *= size
        localY *= size
        tmpPoint.x = localX
        tmpPoint.y = localY
        return if ((hitTester?.isBelowPolyline(tmpPoint) ?: false)) 1f else 0f
    }

    /**
     * Make sky a large enough solid rectangle.
     */
    protected open fun updateSky() {
        // The sky height is the stage height until the land size is known. After that it is the
        // horizon's screen y (the holder's y plus the horizon times the scale), plus the scaled
        // parallax margin when parallax is on. A height of 0 or less leaves the sky unchanged, and
        // sizes are divided by the sky's own scale.
        val width = landscape.getWidth()
        val height = landscape.getHeight()
        val sky: SkyModel = getSkyPart()
        val skyWidth = width.toFloat()
        var skyHeight = height.toFloat()
        if ((landWidth != -1) && (landHeight != -1)) {
            val landViewDob = viewHolder.dob ?: throw IllegalStateException("Required value was null.".toString())
            val landViewScale = landViewDob.getScale()
            val horizonTopBound = getHorizonY() * landViewScale
            skyHeight = landViewDob.getY() + horizonTopBound
            val parallaxMarginY = parallaxScale.y * vectorScale * landViewScale
            if (context.isParallaxEnabled()) {
                skyHeight += parallaxMarginY
            }
        }
        if (skyHeight <= 0) return
        val magicSkyScale = sky.getScale()
        sky.setSize(skyWidth/magicSkyScale, skyHeight/magicSkyScale)
        // For auto-masked skies, the horizon shift becomes the land height in sky units, raised to
        // the sky height when that is larger.
        if (view.viewInfo.manifest.wasSkyAutoMasked) {
            sky.setHorizonShift(landHeight/magicSkyScale)
        }
        if ((sky.getHeight() > sky.getHorizonShift()) && view
                .viewInfo.manifest.wasSkyAutoMasked
        ) {
            sky.setHorizonShift(sky.getHeight())
        }
        sky.setMinWidth(Geometry.diagonal(width.toFloat(), height.toFloat())/magicSkyScale)
        sky.setOffset(0f, 0f)
        sky.validate()
    }

    /**
     * Centers the view holder horizontally and aligns it to the bottom, then adds the pan of the
     * user transform, or of the default one. It does nothing before init and throws when no
     * transform exists. Example: a stage 1080 wide with land 1440 at scale 1 and pan.x 0 gives x =
     * 540 - 720 = -180.
     */
    protected open fun updateDobTransform() {
        val transform = (getUserTransformOrNull() ?: throw IllegalStateException("Required value was null.".toString()))
        val width = landWidth.toFloat()
        val height = landHeight.toFloat()
        if ((width == -1f) || (height == -1f)) return
        val dob = viewHolder.dob ?: throw IllegalStateException("Required value was null.".toString())
        dob.setScale(transform.scale)
        dob.setX(landscape.getWidth()/2f - width * transform.scale/2f + transform.pan.x)
        dob.setY(ceil((landscape.getHeight() - height * transform.scale + transform.pan.y).toDouble()).toFloat())
        if (isPanEnabled) {
            updateSky()
        }
    }

    /**
     * Returns (far + near) / (distance + near), or 1 for NaN. With near 1 and far 500, distance
     * 500 gives 1 and distance 0 gives 501, so nearer parts shift more.
     */
    fun getDistanceScale(distance: Float): Float {
        return if (distance.isNaN()) {
            1f
        } else (farDistance + nearDistance)/(distance + nearDistance)
    }

    /**
     * Listeners on parallaxChanged run after the part's own reflection.
     */
    override fun reflectParallax() {
        super.reflectParallax()
        parallaxChanged.dispatch(null)
    }

    /**
     * The horizon's y, mapped through the view holder's container. It returns 1 when the holder is
     * not attached or the manifest has no horizon level, and calcSkyCoverage then uses 1 as the
     * horizon line.
     */
    fun getHorizonGlobalY(): Float {
        if (!viewHolder.isAttached) return 1f
        val horizonLevel = viewInfo.manifest.horizonLevel
        if (horizonLevel == -1) {
            return 1f
        }
        val p = scratchPoint
        p.x = 0f
        p.y = (horizonLevel * vectorScale).toInt().toFloat()
        return viewHolder.container.localToGlobal(p).y
    }

    fun getSkyPart(): SkyModel {
        return skyHolder.model
    }

    fun setHitTester(value: PolylineHitTester?) {
        hitTester = value
    }

    /**
     * landWidth and landHeight keep the values doInit computed; only later reads of vectorScale
     * see the new value.
     */
    open fun setVectorScale(value: Float) {
        vectorScaleValue = value
    }

    fun getSkyCoverage(centerX: Float, centerY: Float, radius: Float): Float {
        return calcSkyCoverage(centerX, centerY, radius)
    }

    override val viewOrNull: LandscapeView
        get() = this

    /**
     * Lets callers avoid reading projector before it is assigned.
     */
    fun hasProjector(): Boolean {
        return this::projector.isInitialized
    }

    override fun attach() {
        super.attach()
    }

    override fun detach() {
        super.detach()
    }

    override val vectorScale: Float
        get() = vectorScaleValue

    /** The part that holds the land (the photo of a photo landscape), and the sky behind it. */
    val landPart: LandscapePart get() = viewHolder
    val backdropPart: SkyHolder get() = skyHolder

    /** Whether the view's content has loaded. */
    var isReady = true
        private set

    fun setReady(value: Boolean) {
        isReady = value
    }

    /** Whether the sky shows behind the land. */
    fun setWantSky(value: Boolean) {
        skyHolder.visible = value
    }

    /** The photo's own parallax: a radius in vector units that the vector (see setVectorXY) moves around. */
    private val parallaxRadius = Point3()
    private val parallaxOffsetResult = Point3()

    /**
     * Stores the radius only; parallaxOffsetPoint reads it, and no reflection is triggered here.
     */
    fun setParallaxOffset(x: Float, y: Float) {
        parallaxRadius.x = x
        parallaxRadius.y = y
    }

    /** The photo's parallax offset now: the radius along the vector; zero while the vector is unset. */
    fun parallaxOffsetPoint(): Point3 {
        // NaN vector parts count as 0, and the result is a shared point that each call overwrites.
        // Example: radius (20, 10) with vector (0.5, -1) gives (10, -10).
        val vx = if (vectorX.isNaN()) 0f else vectorX
        val vy = if (vectorY.isNaN()) 0f else vectorY
        parallaxOffsetResult.x = parallaxRadius.x * vx
        parallaxOffsetResult.y = parallaxRadius.y * vy
        return parallaxOffsetResult
    }

    /** Sets the direction of the photo's parallax, and moves the view along it. */
    fun setVectorXY(x: Float, y: Float) {
        // Reflects parallax again only when the vector changes.
        if (vectorX == x && vectorY == y) return
        vectorX = x
        vectorY = y
        reflectParallax()
    }

    /** The device's parallax shift (see setParallaxAngles), null until the device reports angles. */
    fun getParallaxShift(): Point3? = parallaxOffset

    /** Whether the view can show parallax at all. */
    open fun isParallaxSupported(): Boolean = true

    /** How much of what is behind shows through at the global point (x, y): 1 where the land does not cover it. */
    open fun getTransparency(x: Float, y: Float): Float = 1f - sampleOcclusion(x, y)
}
