/*
 * Adds an animated water sheet to the landscape and recolors it whenever the landscape context or
 * the sky changes. On attach it creates the AnimatedWater, lets a subclass fill it through
 * doInitWater, adds it to the container, runs update and subscribes to the sky part; detach
 * reverses these steps. update first lets a subclass refresh the wave sheet and then places the
 * moon wave sheet. It then lights the waves, the color sheet and the reflection from temperature,
 * wind and the front/back distance range. Below -2 degrees the waves hide and the water color is
 * covered toward ICE_COLOR.
 */
package yo.lib.gl.stage.landscape.parts

import landscape.LandscapeContextDelta
import app.sky.SkyChangeDelta
import app.sky.changed
import app.sky.skyChanged
import app.texture.AssetHub
import app.util2.AngleUtils as MathUtils
import app.util3.Utils
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.color.ColorInterpolator
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.Point3
import yo.lib.gl.effects.water.animated.AnimatedWater
import yo.lib.gl.effects.water.animated.WaveSheet
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForSea
import yo.lib.mp.gl.landscape.core.LandscapePart
import rs.lib.mp.pixi.setColor
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setX

open class AnimatedWaterPart @JvmOverloads constructor(
    name: String? = null,
    alias: String? = null
) : LandscapePart(name, alias) {

    lateinit var water: AnimatedWater
        protected set
    @JvmField
    protected var toShowMoonWaves = true
    /**
     * While NaN, updateReflectionLight uses the midpoint of the front and back distances instead.
     */
    private var reflectionDistance = Float.NaN
    private var frontDistance = 0f
    private var backDistance = 0f
    private val tempPoint = Point3()
    /**
     * Maps absolute wind speed to a water color; a replacement set through the setter takes effect
     * on the next update.
     */
    private var windToWaterColorInterpolator: ColorInterpolator = WindToWaterColorInterpolatorForSea()
    private val onSkyChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val a = event.delta as SkyChangeDelta
            if (a.changed || a.skyChanged) {
                update()
            }
        }
    }

    private fun update() {
        doUpdateWaveSheet()
        updateMoonWaveSheet()
        updateLight()
    }

    private fun updateLight() {
        val temperature = context.weather.temperature.value
        // The wind speed, 0 when the weather gives none, drives the wind-to-water color and the
        // reflection fade.
        val wind = context.windValue
        val distance = distanceAverage
        updateWavesLight(distance, temperature)
        updateSheetLight(temperature, wind)
        updateReflectionLight(distance, temperature, wind)
    }

    private fun updateMoonWaveSheet() {
        // Nothing is done when the water has no moon wave sheet.
        val ws = water.moonWaveSheet ?: return
        val skyPart = view.getSkyPart()
        // With the sun above the horizon the sheet follows the sun, otherwise the moon.
        if (context.momentModel.astro.sunMoonState.sun.elevation > 0) {
            skyPart.getScaledSunPosition(tempPoint)
        } else {
            skyPart.getScaledMoonPosition(tempPoint)
        }
        // The point goes into stage space so getSkyCoverage can test it there; the radius is half
        // of the horizon offset times the sky scale, converted the same way.
        context.stage.localToGlobal(tempPoint, tempPoint)
        val scaledSunRadius = context.stage.distanceLocalToGlobal(skyPart.getCurrentHorizonOffset() * skyPart.getScale() / 2)
        val coverage = view.getSkyCoverage(tempPoint.x, tempPoint.y, scaledSunRadius)
        // A coverage of 0 hides the sheet and skips the rest.
        if (coverage == 0f) {
            ws.setVisible(false)
            return
        }
        water.globalToLocal(tempPoint, tempPoint)
        val center = tempPoint.x
        // A NaN temperature compares false here, so it leaves the sheet visible; at -2 or colder,
        // or under mostlyCloudy or overcast clouds, the sheet hides.
        var visible = !(context.weather.temperature.value <= -2)
        val clouds = context.weather.sky.clouds.value
        if (Utils.equals(clouds, "mostlyCloudy") || Utils.equals(clouds, "overcast")) {
            visible = false
        }
        ws.setVisible(visible)
        if (!visible) {
            return
        }
        ws.setX(center)
        doUpdateMoonWaveSheet(ws)
        // The color vector is written first and ctVectorUpdated is called afterwards.
        ColorMatrixUtil.fillColor(ws.ctVector, ICE_COLOR, 0)
        ws.ctVectorUpdated()
    }

    private fun updateReflectionLight(
        distanceAverage: Float,
        temperature: Float,
        wind: Float
    ) {
        var distance = reflectionDistance
        if (distance.isNaN()) {
            distance = distanceAverage
        }

        // Below -2 degrees alpha is a flat 0.2, since both ends of that range are 0.2. Otherwise
        // the reflection fades from full at |wind| 4 to none at 10.
        var alpha = if (!temperature.isNaN() && temperature < -2) {
            MathUtils.mapRange(temperature, -10f, -2f, 0.2f, 0.2f)
        } else {
            MathUtils.mapRange(abs(wind), 4f, 10f, 1f, 0f)
        }
        // PixiStage.sheet.v receives the distance transform and then the alpha factor before being
        // applied to the reflection recursively.
        val ct = PixiStage.sheet.v
        this.context.applyColorTransform(ct, distance)
        ColorMatrixUtil.applyAlphaFactor(ct, alpha, false)
        DisplayUtil.setColorTransformRecursive(water.reflection, ct)
    }

    private fun updateSheetLight(temperature: Float, wind: Float) {
        // For example, -6 degrees gives t = -6 and cover 1 - 4/8 = 0.5; -10 or colder gives 1, and
        // exactly -2 falls to the else branch with 0.
        val snowCover = if (!temperature.isNaN() && temperature < -2) {
            val minTemperature = -10f
            val maxTemperature = -2f
            val t = max(minTemperature, min(maxTemperature, temperature))
            1 - (t - minTemperature) / (maxTemperature - minTemperature)
        } else 0f
        // The cast expects the interpolator to return an Int color.
        var wc = windToWaterColorInterpolator.get(abs(wind)) as Int
        if (snowCover != 0f) {
            wc = ColorUtil.applyAlphaCover(wc, snowCover, ICE_COLOR)
        }
        // The water color is tinted by the current lighting color before it is mixed with the
        // base.
        wc = ColorUtil.multiply(wc, context.lighting.getRgb())
        var base = this.context.waterColors.baseColor
        // While the overlay shows, both the water color and the base are covered toward ICE_COLOR
        // by the overlay level.
        if (this.context.overlay.isVisible) {
            val alpha = this.context.overlay.level()
            wc = ColorUtil.applyAlphaCover(wc, alpha, ICE_COLOR)
            base = ColorUtil.applyAlphaCover(base, alpha, ICE_COLOR)
        }
        // Each end blends the water color with the base by the fade for its distance; slots 0 and
        // 1 take the back color and slots 2 and 3 the front.
        val frontColor = ColorUtil.applyAlphaCover(wc, this.context.waterColors.fade(frontDistance), base)
        val backColor = ColorUtil.applyAlphaCover(wc, this.context.waterColors.fade(backDistance), base)
        val colorSheet = water.colorSheet
        colorSheet.setColor(0, backColor)
        colorSheet.setColor(1, backColor)
        colorSheet.setColor(2, frontColor)
        colorSheet.setColor(3, frontColor)
    }

    private fun updateWavesLight(distance: Float, temperature: Float) {
        val ws = water.waveSheet ?: return
        // Under overcast clouds the wave transform uses the ground key, otherwise the snow key.
        val key = if (context.weather.sky.clouds.value == "overcast") "ground" else "snow"
        this.context.applyColorTransform(
            ws.ctVector,
            distance,
            key
        )
        // Waves show only at -2 degrees or warmer, or when the temperature is unknown.
        val visible = temperature.isNaN() || temperature >= -2f
        ws.setVisible(visible)
        if (!visible) {
            return
        }
        // ctVectorUpdated runs only when the waves are visible.
        ws.ctVectorUpdated()
    }

    /**
     * Builds a sheet on the wave texture and copies the source's geometry, period and density, so
     * the moon waves match the given sheet.
     */
    fun createMoonWaveSheetFromSource(s: WaveSheet): WaveSheet {
        val moonWaveSheet = WaveSheet(AssetHub.instance.resources.waveTextureTask.requireTexture())
        val ws = moonWaveSheet
        ws.name = "moonWaves_mc"
        ws.waveIdentityScale = s.waveIdentityScale
        ws.periodMs = s.periodMs
        ws.waveShiftXDiameter = s.waveShiftXDiameter
        ws.eyeY = s.eyeY
        ws.focalLength = s.focalLength
        ws.frontZ = s.frontZ
        ws.backZ = s.backZ
        ws.density = s.density
        return moonWaveSheet
    }

    override fun doDispose() {}

    protected open fun doInitWater() {}

    protected open fun doUpdateMoonWaveSheet(msheet: WaveSheet) {}

    protected open fun doUpdateWaveSheet() {}

    /**
     * doInitWater runs before the water is added and before update, so any sheets the subclass
     * creates already exist when update lights them.
     */
    override fun doAttach() {
        this.water = AnimatedWater()
        water.name = "water_mc"
        doInitWater()
        val container = container
        container.addChild(water)
        update()
        water.isPlay = isPlay
        view.getSkyPart().changed.add(onSkyChange)
    }

    /**
     * water is lateinit, so calling detach, play or the special event before the first attach
     * throws.
     */
    override fun doDetach() {
        val container = container
        container.removeChild(water)
        water.dispose()
        view.getSkyPart().changed.remove(onSkyChange)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.changed || delta.skyChanged || delta.lightChanged) {
            update()
        }
    }

    override fun doPlay(value: Boolean) {
        water.isPlay = value
    }

    override fun doSpecialEvent(s: String): Boolean {
        // waterSwitchVisible flips the water's visibility and reports the event as handled; any
        // other string returns false.
        if (Utils.equals(s, "waterSwitchVisible")) {
            water.setVisible(!water.isVisible )
            return true
        }
        return false
    }

    /**
     * Gives the same cutoff that hides the waves in updateWavesLight: true only for a known
     * temperature below -2.
     */
    protected fun isNoWaveTemperature(): Boolean {
        val temperature = context.weather.temperature.value
        return !temperature.isNaN() && temperature < -2f
    }

    override fun doStart() {
    }

    /**
     * The new range is used from the next update: each end for its color fade, and their midpoint
     * for the waves and the default reflection.
     */
    fun setDistanceRange(frontDistance: Float, backDistance: Float) {
        this.frontDistance = frontDistance
        this.backDistance = backDistance
    }

    fun setReflectionDistance(reflectionDistance: Float) {
        this.reflectionDistance = reflectionDistance
    }

    /**
     * For example, front 10 and back 30 give 10 + 20 / 2 = 20.
     */
    private val distanceAverage: Float
        get() = frontDistance + (backDistance - frontDistance) / 2

    fun setWindToWaterColorInterpolator(value: ColorInterpolator) {
        windToWaterColorInterpolator = value
    }

    companion object {
        private const val ICE_COLOR = 0xffffff
    }
}
