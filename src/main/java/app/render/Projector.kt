package app.render

import rs.lib.mp.event.EventSignal
import kotlin.math.tan

/**
 * Perspective projection of a landscape's world (x, y, z) onto the screen.
 *
 * World x and y are screen pixels at the picture plane, that is at depth [focalLength]; a point
 * at depth z is drawn scaled by focalLength / z toward the vanishing point ([centerX], [horizon]).
 * The ground is the world plane y = [groundY]: its screen line at depth focalLength is groundY, and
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

    /** World y of the ground, which is also its screen y at the picture plane. */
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

    /** Screen scale of a near point over a far point on the ground, for [setPoints]. */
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

    var seaLevel: Float
        get() = groundY
        set(value) {
            groundY = value
        }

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
        groundY = value
    }

    fun setDistance(value: Float) {
        groundY = value
    }

    /**
     * Two screen points of one world line along the ground, (x1, y1) near and (x2, y2) far; with
     * [ratio] (their scale ratio) they give the vanishing point.
     */
    fun setPoints(x1: Float, y1: Float, x2: Float, y2: Float) {
        points = floatArrayOf(x1, y1, x2, y2)
        fitPoints()
    }

    fun setRect(x1: Float, y1: Float, x2: Float, y2: Float) = setPoints(x1, y1, x2, y2)

    private fun fitPoints() {
        val p = points ?: return
        if (ratio == 1f) return
        // A point at depth z is at v + (w - v) * f / z, so (p1 - v) = ratio * (p2 - v).
        centerX = (ratio * p[2] - p[0]) / (ratio - 1)
        horizon = (ratio * p[3] - p[1]) / (ratio - 1)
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

    fun scaleAt(z: Float): Float = if (isEnabled) focalLength / z else 1f
    fun getScale(z: Float): Float = scaleAt(z)

    fun projectX(x: Float, z: Float): Float = if (isEnabled) centerX + (x - centerX) * focalLength / z else x
    fun projectY(y: Float, z: Float): Float = if (isEnabled) horizon + (y - horizon) * focalLength / z else y
    fun project(x: Float, z: Float): Float = projectX(x, z)

    /** Screen y of the ground at depth z. */
    fun projectY(z: Float): Float = projectY(groundY, z)

    fun unprojectX(x: Float, z: Float): Float = if (isEnabled) centerX + (x - centerX) * z / focalLength else x
    fun unprojectY(y: Float, z: Float): Float = if (isEnabled) horizon + (y - horizon) * z / focalLength else y
    fun screenToWorldX(x: Float, z: Float): Float = unprojectX(x, z)
    fun screenToWorldY(y: Float, z: Float): Float = unprojectY(y, z)

    /** Depth of the ground point drawn at screen y. */
    fun screenYToWorldZ(y: Float): Float = focalLength * (groundY - horizon) / (y - horizon)
    fun screenYToZ(y: Float): Float = screenYToWorldZ(y)
    fun yToZ(y: Float): Float = screenYToWorldZ(y)

    fun dispose() {
        yProjectionSignal.removeAll()
    }
}
