/*
 * Derives the sky's gradient colors, sun and moon screen positions, ambient color and light level
 * from the moment model's astronomy and the current width, height, scale and offset. Setters and
 * the landscape delta listener record what changed in one pending Light object, which
 * getChangeState creates on demand; every such call also schedules a delayed action. When that
 * action runs, it wraps the pending object in a DeltaEvent, clears it and dispatches it on
 * changed, so several changes in a row reach listeners as one event. Color stops are computed
 * lazily and cached until a delta about astronomy, landscape or view drops them. dispose must be
 * called to detach the landscape listener.
 */
package app.sky

import animation.FloatTween
import animation.PropertyAccessor
import app.core2.Callback2
import app.core2.Config
import app.core2.logError
import app.core2.reportAssert
import gradient.ColorStop
import gradient.ColorStopUtil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import rs.lib.mp.color.ArgbColor
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorStop
import rs.lib.mp.pixi.Point3
import rs.lib.mp.thread.DelayedAction
import time.CalendarUtil
import app.time.DateTimeUtil
import yo.lib.mp.model.location.moment.MomentModel

class SkyModel(val landscapeContext: LandscapeContext) {
    /**
     * NaN means unset; when set, getSunXForAzimuth2 spreads the sun track over this width and
     * centres it in the full width.
     */
    private var minWidth = Float.NaN
    /**
     * Stays at -1 until setSize accepts a positive, non-NaN value.
     */
    private var width = -1f
    private var height = -1f
    private var sunOffset = 0f
    private var horizonShift = Float.NaN
    var offsetX = 0f
        private set
    var offsetY = 0f
        private set
    private var scale = 1f
    var momentModel: MomentModel
    var visible = true
    private var opacity = 1f
    private var dayColor = 0xe0e0e0
    private var nightColor = 0x9daab2
    private var brightness = 1f
    /**
     * Animates brightness through WhiteAlphaProperty, so each tween step goes through
     * setBrightness and marks brightnessDirty.
     */
    private val whiteAlphaTween = FloatTween.create(this, WhiteAlphaProperty())
    private val classicSkyPart = Layer(this)
    /**
     * Degrees of elevation used both as maxElevation for the moon's elevation curve and as the
     * divisor in getYForElevation.
     */
    private val elevationRange = 20f

    /**
     * sun elevation that maps to the highest point of the sun track on screen
     */
    private var sunVerticalAngleRange = 40f

    /**
     * interpolates sun y position on the screen for a sun elevation
     */
    private val sunYFunction = rs.lib.mp.interpolator.Interpolator(arrayOf(
        rs.lib.mp.interpolator.InterpolatorStop(0f, 0),
        rs.lib.mp.interpolator.InterpolatorStop(0f, 0f),
        rs.lib.mp.interpolator.InterpolatorStop(0f, 0f),
        rs.lib.mp.interpolator.InterpolatorStop(0f, 0f),
    ))

    /**
     * When non-null, getSunPosition copies only x and y from this point and skips the astronomy;
     * the same holds for the moon below.
     */
    var cachedSunPosition: Point3? = null
    var cachedMoonPosition: Point3? = null

    /**
     * gradient color info
     */
    private var colorStops: ArrayList<ColorStop>? = null
    private val skyColorInterpolator = ClassicSkyColorInterpolator()

    // vertical shift of the visible horizon
    private val offsetInterpolator = ClassicCloudHorizontalPositionInterpolator()
    private val ambientColorInterpolator = AmbientColorInterpolator()
    private val lightInterpolator = LightLevelInterpolator()
    private var valid = true
    private val colorBuffer = ArgbColor()
    var changed = EventSignal<DeltaEvent>()
    private var changeState: Light? = null
    /**
     * Does nothing when no change is pending. Clearing changeState before dispatching means a
     * listener that calls a setter starts a new pending state and schedules a new dispatch.
     */
    private val validateTask = object : Callback2 {
        override fun run() {
            val was = changeState
            if (was == null) return
            val event = DeltaEvent(Event.create(), was)
            changeState = null
            changed.dispatch(event)
        }
    }

    /**
     * Translates landscape deltas into the pending change state. Taking the state also schedules a
     * dispatch, so any landscape delta produces a changed event.
     */
    private val deltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val delta = event.delta as LandscapeContextDelta
            val ch = getChangeState()
            ch.delta = delta
            val momentModelDelta = delta.momentModelDelta
            if (delta.all || momentModelDelta != null && momentModelDelta.astro) {
                // Dropping the cache makes the next getColorStops recompute from the current sun
                // elevation.
                colorStops = null
            }
            if (delta.landscapeChanged || delta.viewChanged) {
                ch.fullRefresh = true
                colorStops = null
            }
            // The sun's noon elevation depends on the day and the location, so the vertical range
            // is recomputed only when one of these may have changed.
            if (delta.all || momentModelDelta != null && momentModelDelta.all || delta.dayChanged || momentModelDelta?.location?.all == true || momentModelDelta?.location?.switched == true) {
                updateSunVerticalRange()
            }
        }
    }

    private val validationThread = rs.lib.mp.thread.DelayedAction(validateTask, "SkyModel.validate()")

    /**
     * momentModel is read from the context once here; the range needs it, and the listener stays
     * attached until dispose.
     */
    init {
        momentModel = landscapeContext.momentModel
        updateSunVerticalRange()
        landscapeContext.onDelta.addListener(deltaListener)
    }

    fun setBrightness(v: Float) {
        if (brightness == v) return
        brightness = v
        getChangeState().brightnessDirty = true
    }

    fun getBrightness(): Float {
        return brightness
    }

    fun setScale(v: Float) {
        if (scale == v) return
        scale = v
        getChangeState().sizeDirty = true
    }

    fun getScale(): Float {
        return scale
    }

    /**
     * Width and height must both be positive numbers; a bad value is reported and leaves both
     * unchanged. An unchanged size marks nothing dirty.
     */
    fun setSize(width: Float, height: Float) {
        if (width.isNaN() || width <= 0) {
            reportAssert("SkyModel.setSize(), unexpected width", "width=$width")
            return
        }
        if (height.isNaN() || height <= 0) {
            reportAssert("SkyModel.setSize(), unexpected height", "height=$height")
            return
        }
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        getChangeState().sizeDirty = true
        classicSkyPart.update()
    }

    fun setMinWidth(width: Float) {
        if (minWidth == width) return
        minWidth = width
    }

    fun getWidth(): Float {
        return width
    }

    fun getHeight(): Float {
        return height
    }

    fun setOffset(x: Float, y: Float) {
        if (offsetX == x && offsetY == y) return
        offsetX = x
        offsetY = y
        getChangeState().setOffsetDirty(true)
    }

    /**
     * Walks the stops in order to the first one at or past ratio. Before the first stop it returns
     * that stop's color, between two stops it blends their colors by the ratio's position between
     * them, and past the last stop it returns -1.
     */
    fun getColorForRatio(ratio: Int): Int {
        if (ratio < 0 || ratio > 255) throw RuntimeException("ratio is out of range, ratio=$ratio")
        val colorStops = getColorStops()
        var previousColorStop: ColorStop? = null
        for (colorStop in colorStops) {
            if (ratio <= colorStop.position) {
                if (previousColorStop == null) return colorStop.color
                val fraction = (ratio - previousColorStop.position) / (colorStop.position - previousColorStop.position)
                return ColorUtil.interpolate(previousColorStop.color, colorStop.color, fraction)
            }
            previousColorStop = colorStop
        }
        return -1
    }

    /**
     * Elevations up to 0.75 times maxElevation pass through unchanged, and the rest up to 90 is
     * squeezed into the last quarter. With maxElevation 20 the split is at 15: elevation 52.5
     * gives 15 + 37.5 * 5 / 75 = 17.5, and 90 gives 20.
     */
    private fun getElevationCurve(elevation: Double, maxElevation: Float): Double {
        var elevation = elevation
        if (elevation > 90) {
            logError("elevation > 90, value=$elevation")
            elevation = 90.0
        }
        val zenithRange = 0.75f * maxElevation
        val horizonRange = 0.25f * maxElevation
        if (elevation > zenithRange) return zenithRange + (elevation - zenithRange) * horizonRange / (90 - zenithRange)
        return elevation
    }

    fun getSunElevation(): Float {
        return momentModel.astro.sunMoonState.sun.elevation.toFloat()
    }

    fun getMoonElevation(): Float {
        return getElevationCurve(momentModel.astro.sunMoonState.moon.elevation, elevationRange).toFloat()
    }

    /**
     * The interpolator's value is scaled by 66 screen units.
     */
    private fun getHorizonOffset(astroElevation: Float): Float {
        return (offsetInterpolator.get(astroElevation) as Float) * 66f
    }

    fun getCurrentHorizonOffset(): Float {
        return getHorizonOffset(getSunElevation())
    }

    /**
     * Samples the sky gradient at the moon's screen y, so the moon takes the color of the sky
     * behind it.
     */
    fun getMoonColor(): Int {
        val y = getYForElevation(getMoonElevation().toDouble())
        return getSkyColorForHeight(y)
    }

    fun dispose() {
        landscapeContext.onDelta.removeListener(deltaListener)
        changeState = null
        classicSkyPart.dispose()
        if (whiteAlphaTween.isRunning()) {
            whiteAlphaTween.cancel()
        }
    }

    fun getWhiteAlphaTween(): FloatTween {
        return whiteAlphaTween
    }

    /**
     * Returns the sky gradient color at height h (screen up axis).
     * The gradient spans the model's height.
     */
    /** The sky's colour at its bottom edge, the horizon that water reflects. */
    fun getSkyColor(): Int = getSkyColorForHeight(getHeight())

    /**
     * Maps h to a gradient position by clamping h / height to 0..1 and multiplying by 255; h at
     * half the height reads position 127.5. A height of 0 or a failed lookup gives white.
     */
    fun getSkyColorForHeight(h: Float): Int {
        val height = getHeight()
        if (height == 0f) return 0xffffff
        var ratio = h / height
        if (ratio < 0) ratio = 0f
        if (ratio > 1) ratio = 1f
        ratio *= 255f
        val colorStops = getColorStops()
        val alphaColor = ColorStopUtil.findColor(colorStops, ratio, colorBuffer)
        if (alphaColor == null) {
            logError("alphaColor is null")
            return 0xffffff
        }
        return alphaColor.color
    }

    /**
     * Uses the cached position when present; otherwise x comes from azimuth and y from elevation,
     * both in unscaled model units.
     */
    fun getSunPosition(outPosition: Point3): Point3 {
        val cached = cachedSunPosition
        if (cached != null) {
            outPosition.x = cached.x
            outPosition.y = cached.y
            return outPosition
        }
        val sunAz = momentModel.astro.sunMoonState.sun.azimuth
        val sunElevation = getSunElevation().toDouble()
        outPosition.x = getSunXForAzimuth2(sunAz.toFloat())
        outPosition.y = getSunYForElevation(sunElevation)
        return outPosition
    }

    /**
     * Multiplies the unscaled position by scale into the caller's point, which is also returned.
     */
    fun getScaledSunPosition(outPosition: Point3): Point3 {
        getSunPosition(outPosition)
        outPosition.x = outPosition.x * scale
        outPosition.y = outPosition.y * scale
        return outPosition
    }

    fun getMoonPosition(outPosition: Point3): Point3 {
        val cached = cachedMoonPosition
        if (cached != null) {
            outPosition.x = cached.x
            outPosition.y = cached.y
            return outPosition
        }
        val moonAz = momentModel.astro.sunMoonState.moon.azimuth
        val moonElevation = getMoonElevation()
        outPosition.x = getMoonXForAzimuth(moonAz)
        outPosition.y = getYForElevation(moonElevation.toDouble())
        return outPosition
    }

    fun getScaledMoonPosition(outPosition: Point3): Point3 {
        getMoonPosition(outPosition)
        outPosition.x = outPosition.x * scale
        outPosition.y = outPosition.y * scale
        return outPosition
    }

    /**
     * Interpolated from the sun's raw elevation, without the elevation curve used for the moon.
     */
    fun getAmbientColor(): Int {
        val elevation = getSunElevation()
        return ambientColorInterpolator.get(elevation) as Int
    }

    /**
     * When latitude is not positive, azimuth is turned by 180 degrees so the track still runs left
     * to right. Example: width 1000, minWidth 800, azimuth 180 gives ratio 0.5 and x = (1000 -
     * 800) / 2 + 800 * 0.5 = 500.
     */
    private fun getSunXForAzimuth2(azimuth: Float): Float {
        var azimuth = azimuth
        if (width.isNaN()) {
            logError("getSunXForAzimuth(), getWidth() is undefined")
            return Float.NaN
        }
        val location = momentModel.location
        val info = location.info
        if (info == null) {
            logError("getSunXForAzimuth(), Location.info missing")
            return Float.NaN
        }
        if (!(info.earthPosition.latitude > 0)) {
            azimuth = (azimuth + 180) % 360
        }
        val ratio = azimuth / 360f
        var width = width
        if (!minWidth.isNaN()) width = minWidth
        return (this.width - width) / 2 + width * ratio
    }

    /**
     * Spans the full width without minWidth centring, and throws IllegalStateException when the
     * location has no info.
     */
    private fun getMoonXForAzimuth(azimuth: Double): Float {
        val location = momentModel.location
        val info = location.info ?: error("Required value was null.")
        val moonX = if (info.earthPosition.latitude > 0) width * azimuth / 360 else width.toDouble() * ((azimuth + 180) % 360) / 360

        return moonX.toFloat()
    }

    /**
     * Sets the sun elevation that corresponds to the highest sun position on the screen.
     * The lowest position corresponds to sun elevation of -0.8333333f
     */
    private fun setSunVerticalAngleRange(angle: Float) {
        // Out-of-range angles are logged and ignored, so the previous range stays.
        if (angle < 1 || angle > 90) {
            logError("ClassicSkyPart, sunVerticalAngleRange.set(), the angle is invalid, angle=$angle")
            return
        }
        sunVerticalAngleRange = angle
    }

    /**
     * Sets the location's sunMoonStateComputer to noon of the moment's day and uses the sun's
     * elevation there as the top of the screen track. With a noon elevation of 35 the range is 35;
     * with 5 it is raised to 10. Below 1 the setter rejects the angle and the previous value is
     * kept.
     */
    private fun updateSunVerticalRange() {
        val location = landscapeContext.location
        val astro = location.sunMoonStateComputer
        val moment = momentModel.moment
        val millis = moment.dayStartGmt
        val calendar = CalendarUtil.createCalendar()
        calendar.setTimeInMillis(millis)
        // hour of day = 12
        calendar.set(11, 12)
        // The calendar holds local noon, so it is converted to UTC with the moment's time zone
        // before it reaches the computer.
        astro.setTime(DateTimeUtil.toUtc(calendar.getTimeInMillis(), moment.timeZone))
        val info = location.info ?: return
        val horizontalSunPosition = astro.horizontalPosition(info.earthPosition)
        setSunVerticalAngleRange(horizontalSunPosition.elevation.toFloat())
        if (sunVerticalAngleRange < 10) {
            setSunVerticalAngleRange(10f)
        }
    }

    /**
     * Creates the pending state on first use and schedules the delayed dispatch on every call, so
     * even a caller that only reads it will cause a changed event.
     */
    fun getChangeState(): Light {
        var changeState = changeState
        if (changeState == null) {
            changeState = Light()
            this.changeState = changeState
        }
        validationThread.schedule()
        return changeState
    }

    fun markChanged() {
        getChangeState().fullRefresh = true
    }

    /**
     * Returns the sky gradient color stops for the current sun elevation, cached until reset
     */
    fun getColorStops(): ArrayList<ColorStop> {
        // Must run on the landscape thread; the cached list is returned as is until a delta clears
        // it.
        landscapeContext.threadController.checkThread()
        colorStops?.let { return it }

        landscapeContext.threadController.checkThread()
        val astro = momentModel.astro
        val elevation = astro.sunMoonState.sun.elevation
        @Suppress("UNCHECKED_CAST")
        val result: ArrayList<ColorStop> = skyColorInterpolator.interpolate(elevation.toFloat()) as ArrayList<ColorStop>
        // When the layer has color stops, each sky stop is covered by the layer color at the same
        // position, weighted by the layer's alpha. The interpolated list is changed in place and
        // then cached.
        val stops = classicSkyPart.colorStops
        stops?.let {
            for (stop in result) {
                // fills colorBuffer with the layer color at the stop position
                ColorStopUtil.findColor(stops, stop.position, colorBuffer)
                val color = stop.color
                stop.color = ColorUtil.applyAlphaCover(color, colorBuffer.alpha, colorBuffer.color)
            }
        }
        colorStops = result
        return result
    }

    /**
     * Returns sun y position on the screen for the given sun elevation.
     * Below -0.8333333 the position is extrapolated linearly.
     */
    private fun getSunYForElevation(sunElevation: Double): Float {
        // Rebuilds the four interpolation stops on every call: -0.8333 maps to upperY, 0 to
        // height, 8 to height - 66 and sunVerticalAngleRange to viewLowerY, so y falls as
        // elevation rises.
        val elevationA = sunElevation

        // Half the horizon offset at -0.8333 degrees places the lowest track point that far below
        // height.
        val offset = getHorizonOffset(-0.8333333f)
        val upperY = height + offset / 2f

        // The top of the track is the lesser of the available height in model units and height -
        // 132.
        val viewLowerY = Math.min(landscapeContext.availableHeight / scale, height - 132f)
        sunYFunction.getXVector()[0] = -0.8333333f
        sunYFunction.getYVector()[0] = upperY
        sunYFunction.getXVector()[1] = 0f
        sunYFunction.getYVector()[1] = height
        sunYFunction.getXVector()[2] = 8f
        sunYFunction.getYVector()[2] = height - 66f
        val sunVerticalAngleRange = sunVerticalAngleRange
        sunYFunction.getXVector()[3] = sunVerticalAngleRange
        sunYFunction.getYVector()[3] = viewLowerY

        val lowestElevation = (-0.8333333f).toDouble()
        if (elevationA < lowestElevation) {
            // Continues the straight line from the first stop to the last. Example: height 1000,
            // offset 0, viewLowerY 600, range 40 and elevation -5 give 1000 + 4.1667 * 400 /
            // 40.8333, about 1040.8.
            return (upperY - (elevationA - lowestElevation) * (upperY - viewLowerY) / (sunVerticalAngleRange - -0.8333333f)).toFloat()
        }
        return sunYFunction.get(elevationA.toFloat()) as Float
    }

    /**
     * Linear mapping over a band at least 132 tall. Example: height 1000 and availableHeight /
     * scale 600 give a band of 1000 - 633 = 367, so elevation 10 gives y = 1000 - 183.5 = 816.5.
     */
    fun getYForElevation(elevation: Double): Float {
        val model = landscapeContext
        val element = model.availableHeight / scale
        val shift = element + 33
        val actualHeight = max(132f, height - shift)
        val offset = elevation / elevationRange * actualHeight
        return height - offset.toFloat()
    }

    fun getOpacity(): Float {
        return opacity
    }

    fun isOvercast(): Boolean {
        // Counts as overcast only when the transition phase is exactly 1.
        return momentModel.weather.sky.getOvercastTransitionPhase() == 1f
    }

    fun isCivilDaylight(): Boolean {
        // Overcast skies never count as civil daylight; otherwise the sun must be at or above -6
        // degrees.
        if (isOvercast()) return false
        val sunElevation = getSunElevation()
        return sunElevation >= -6
    }

    /**
     * Binds the tween's "whiteAlpha" property to brightness.
     */
    class WhiteAlphaProperty : PropertyAccessor<SkyModel, Float>("whiteAlpha") {
        override fun get(ob: SkyModel): Float {
            return ob.getBrightness()
        }

        override fun set(ob: SkyModel, value: Float) {
            ob.setBrightness(value)
        }
    }

    fun getHorizonShift(): Float {
        return horizonShift
    }

    fun setHorizonShift(horizonShift: Float) {
        this.horizonShift = horizonShift
    }

    fun validate() {
        // Runs the pending dispatch at once instead of waiting for the delayed action.
        validationThread.runNow()
    }

    val isValid: Boolean
        get() = valid

    fun getNightColor(): Int {
        return nightColor
    }

    fun getDayColor(): Int {
        return dayColor
    }

    fun getSunOffset(): Float {
        return sunOffset
    }

    fun getClassicSkyPart(): Layer {
        return classicSkyPart
    }

    /**
     * Uses the moon's curved elevation and scales the interpolated value by 64.
     */
    fun getLightLevel(): Float {
        val elevation = getMoonElevation().toDouble()
        return 64f * (lightInterpolator.get(elevation.toFloat()) as Float)
    }

    companion object {
        /**
         * Exponential curve clamped to 0..1: 0 gives exp(-0.2) * 0.045529, about 0.037, and 1
         * gives about 1.0.
         */
        fun getFalloff(value: Float): Float {
            return min(1f, max(0f, exp(value * 3.2894 - 0.2).toFloat() * 0.045529f))
        }

        /** The strength (alpha 0 to 1) of the sun's glow through an atmosphere of that opacity. */
        fun getGlowStrength(opacity: Float): Float = getFalloff(opacity)
    }
}
