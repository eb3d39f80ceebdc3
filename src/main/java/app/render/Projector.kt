package app.render

import rs.lib.mp.event.EventSignal
import kotlin.math.tan

/**
 * Perspective projection of a landscape's world (x, y, z) onto the screen.
 *
 * World x and y are screen pixels at the picture plane, that is at depth [focalLength]; a point
 * at depth z is drawn scaled by focalLength / z toward the vanishing point ([centerX], [horizon]).
 * The ground is the world plane y = 0: its screen line at depth focalLength is [groundY], and
 * it rises toward the horizon as z grows. A disabled projector draws world coordinates as they are.
 */
class Projector {
    /** Screen x of the vanishing point. */
    var centerX = 0f

    /** Screen y of the vanishing line. */
    var horizon = 0f
        set(value) {
            if (field == value) return
            field = value
            yProjectionSignal.dispatch(null)
        }

    /** Screen y of the ground (world y 0) at the picture plane. */
    var groundY = 0f
        set(value) {
            if (field == value) return
            field = value
            yProjectionSignal.dispatch(null)
        }

    /** Depth of the picture plane, where the depth scale is 1. */
    var focalLength = 1f
        set(value) {
            if (field == value) return
            field = value
            yProjectionSignal.dispatch(null)
        }

    /** Set by the town next to [setPoints]; the ground line from the points does not use it. */
    var ratio = 1f
        set(value) {
            field = value
            fitPoints()
        }

    private var enabled = true
    val isEnabled get() = enabled

    /** While false, the projection is kept when the view is resized. */
    private var fixed = true
    val isFixed get() = fixed

    /** While true, the horizon follows the viewport and [farDistance]. */
    var autoFit = true

    /** Depth range of the content before and behind the picture plane (the ocean's -h..h). */
    var nearPlane = 0f
    var farPlane = 0f

    /** Depth of the viewport's top edge. */
    var farDistance = Float.NaN
        set(value) {
            field = value
            fitViewport()
        }

    /** Dispatched when the screen y of points changes (horizon, ground or focal length). */
    val yProjectionSignal = EventSignal<Any>()

    private var points: FloatArray? = null
    private var viewport: FloatArray? = null

    /**
     * The seaside's sea level. Its boats give their world y as their screen y at the picture plane
     * (Sea.seaY), so it does not move them as [groundY] would.
     */
    var seaLevel = 0f

    var scale: Float
        get() = focalLength
        set(value) {
            focalLength = value
        }
    val zUnit get() = focalLength
    val zScale get() = focalLength
    val baseZ get() = focalLength
    val pixelsPerMeter get() = focalLength

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        yProjectionSignal.dispatch(null)
    }

    fun setFixed(value: Boolean) {
        fixed = value
    }

    fun setBaseY(value: Float) {
        pictureZ = value
    }

    fun setDistance(value: Float) {
        pictureZ = value
    }

    /** Depth where the depth scale is 1, set by [setDistance] / [setBaseY]; else [focalLength]. */
    var pictureZ = Float.NaN
    private val planeZ get() = if (pictureZ.isNaN()) focalLength else pictureZ

    /**
     * With [setPoints], the ground's screen y at depth z is horizon + groundK / z, and world y 0 is
     * the ground; depth 0 is no depth, drawn as is (a man Door.spawnMan puts in its door clip).
     */
    private var groundK = 0f

    /**
     * The ground's screen y at two depths: y1 at depth z1 and y2 at z2 (the town's and the
     * station's streets). They give the horizon and the ground's screen line; world x is screen x.
     */
    fun setPoints(y1: Float, z1: Float, y2: Float, z2: Float) {
        points = floatArrayOf(y1, z1, y2, z2)
        fitPoints()
    }

    fun setRect(y1: Float, z1: Float, y2: Float, z2: Float) = setPoints(y1, z1, y2, z2)

    private fun fitPoints() {
        val p = points ?: return
        // (y1 - horizon) * z1 = (y2 - horizon) * z2 = groundK
        groundK = (p[0] - p[2]) * p[1] * p[3] / (p[3] - p[1])
        horizon = (p[0] * p[1] - p[2] * p[3]) / (p[1] - p[3])
    }

    /** The ground seen through a screen rectangle: bottom edge at the picture plane, top at [farDistance]. */
    fun setViewport(x: Float, y: Float, width: Float, height: Float) {
        viewport = floatArrayOf(x, y, width, height)
        fitViewport()
    }

    private fun fitViewport() {
        val v = viewport ?: return
        if (!autoFit) return
        centerX = v[0] + v[2] / 2
        groundY = v[1] + v[3]
        val far = farDistance
        if (far.isNaN() || far == focalLength) return
        // The top edge y is the ground at depth far: y - h = (groundY - h) * f / far.
        horizon = (v[1] * far - groundY * focalLength) / (far - focalLength)
    }

    /** Focal length that shows [degrees] of vertical view over the viewport's height. */
    fun setFieldOfView(degrees: Float) {
        val h = viewport?.get(3) ?: return
        focalLength = (h / 2 / tan(Math.toRadians(degrees / 2.0))).toFloat()
    }

    fun scaleAt(z: Float): Float = if (isEnabled && !(points != null && z == 0f)) planeZ / z else 1f
    fun getScale(z: Float): Float = scaleAt(z)

    fun projectX(x: Float, z: Float): Float = if (isEnabled && points == null) centerX + (x - centerX) * planeZ / z else x
    fun projectY(y: Float, z: Float): Float = if (points != null) (if (z == 0f) y else horizon + groundK / z + y * scaleAt(z))
        else if (isEnabled) horizon + (y + groundY - horizon) * planeZ / z else y
    fun project(x: Float, z: Float): Float = projectX(x, z)

    /** Depth of the ground drawn at screen y (the station's lanterns). */
    fun projectY(y: Float): Float = screenYToWorldZ(y)

    fun unprojectX(x: Float, z: Float): Float = if (isEnabled && points == null) centerX + (x - centerX) * z / planeZ else x
    fun unprojectY(y: Float, z: Float): Float = if (points != null) (if (z == 0f) y else (y - horizon - groundK / z) / scaleAt(z))
        else if (isEnabled) horizon + (y - horizon) * z / planeZ - groundY else y
    fun screenToWorldX(x: Float, z: Float): Float = unprojectX(x, z)
    fun screenToWorldY(y: Float, z: Float): Float = unprojectY(y, z)

    /** Depth of the ground point drawn at screen y. */
    fun screenYToWorldZ(y: Float): Float = if (points != null) groundK / (y - horizon) else planeZ * (groundY - horizon) / (y - horizon)
    fun screenYToZ(y: Float): Float = screenYToWorldZ(y)
    fun yToZ(y: Float): Float = screenYToWorldZ(y)

    fun dispose() {
        yProjectionSignal.removeAll()
    }
}
