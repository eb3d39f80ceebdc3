/*
 * Draws a centered glow sprite at the sun's position over the landscape and recomputes it whenever
 * the sky part signals a change while the view is on stage. Each update first decides visibility
 * from daylight, panning, sky coverage and overcast phase. It then sets the position, a scale
 * taken from an elevation curve, and a color blend of the ambient sky color against the fog color.
 * Listener registration follows stage membership, so updates never run while the view is off
 * stage.
 */
package landscape.glow

import app.sky.Mesh
import app.sky.Transform
import app.util2.AngleUtils
import rs.lib.mp.color.ColorConverter
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.color.HslColor
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.gl.landscape.core.LandscapeView

class SunGlowView(private val landscapeView: LandscapeView) : DisplayObjectContainer() {
    private var glow: TextureSprite
    private val hslColor = HslColor()
    private val point = Point3()
    private val alphaCurve = Mesh()
    private val scaleCurve = Transform()
    private val stageListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            updateGlow()
        }
    }

    init {
        val instance = TextureSprite(checkNotNull(landscapeView.getYostage().atlas.getTexture("glow")))
        // Centering the pivot lets glow.x and glow.y be set straight to the sun point later.
        instance.pivotX = instance.width / 2.0f
        instance.pivotY = instance.height / 2.0f
        // Stays hidden until the first update decides it should show.
        instance.isVisible = false
        addChild(instance)
        glow = instance
    }

    private fun updateGlow() {
        // Throws when called off stage; doStageAdded and the listener keep calls to the on-stage
        // period.
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val context = landscapeView.context
        val skyModel = landscapeView.getSkyPart()
        val shouldShow = skyModel.isCivilDaylight() && landscapeView.isPanEnabled
        if (!shouldShow) {
            glow.isVisible = false
            return
        }
        skyModel.getScaledSunPosition(point)
        // Coverage is sampled in global coordinates, so the point goes out to global here and back
        // to local below for placing the sprite.
        landscapeView.container.localToGlobal(point, point)
        // The sampling radius is half the scaled horizon offset, converted to global units.
        val distance = distanceLocalToGlobal((skyModel.getCurrentHorizonOffset() * skyModel.getScale()) / 2.0f)
        val cloudiness = landscapeView.getSkyCoverage(point.x, point.y, distance)
        val baseOpacity = cloudiness * skyModel.getOpacity()
        val visibleSky = baseOpacity > 0.0f
        landscapeView.container.globalToLocal(point, point)
        val x = point.x
        val y = point.y
        val skyTransition = context.weather().sky.getOvercastTransitionPhase()
        val visible = visibleSky && !(skyTransition == 1.0f)
        glow.isVisible = visible
        if (!visible) return

        val elevation = skyModel.getSunElevation()
        val curveFactor = clampFactor(baseOpacity)
        val fogColor = context.fog.getColor(4500.0f)
        // Takes the top byte of the fog color as its alpha, from 0 to 255.
        val fogAlpha = ((fogColor shr 24) and 0xFF).toFloat()
        val fogFactor = if (fogAlpha > 0.0f) {
            // Fog alpha 180 maps to 1 and 255 maps to 0, so dense fog fades the glow out.
            AngleUtils.map(fogAlpha, 180.0f, 255.0f, 1.0f, 0.0f)
        } else {
            1.0f
        }
        // Phase 0.25 gives 0.5 and so a multiplier of 0.5 below; from phase 0.5 on, the glow alpha
        // is 0.
        val overcastFactor = skyTransition * 2.0f
        // Brightness 0 still leaves a tenth of the glow.
        val alpha = (alphaCurve.get(elevation) as Float) * 0.8f * curveFactor * fogFactor *
            (1.0f - 1.0f.coerceAtMost(overcastFactor)) * (skyModel.getBrightness() * 0.9f + 0.1f)

        val scale = (scaleCurve.get(elevation) as Float) * skyModel.getScale()
        glow.scaleX = scale * 15.0f
        glow.scaleY = scale * 15.0f
        glow.x = x
        glow.y = y
        ColorConverter.rgbToHsl(skyModel.getAmbientColor(), hslColor)
        hslColor.saturation *= (1f - overcastFactor)
        val ambientColor = ColorConverter.hslToRgb(hslColor)
        val matrix = glow.requestColorTransform()
        ColorMatrixUtil.fillBlend(matrix, ambientColor, fogColor, alpha)
        glow.applyColorTransform()
    }

    /**
     * Updates right away so the glow is correct before the first sky change.
     */
    override fun doStageAdded() {
        landscapeView.getSkyPart().changed.add(stageListener)
        updateGlow()
    }

    override fun doStageRemoved() {
        landscapeView.getSkyPart().changed.remove(stageListener)
    }

    override var isVisible: Boolean = true
        get() = super.isVisible
        set(value) {
            // Skips repeat assignments so super only sees real changes.
            if (field == value) return
            field = value
            super.isVisible = value
        }

    private fun clampFactor(value: Float): Float {
        // Coverage 0.35 gives 0.5; 0.14 gives 0.2, which is raised to 0.4 below; anything above
        // 0.7 is full strength.
        val factor = if (value > 0.7f) 1.0f else value / 0.7f
        if (factor != 0.0f && factor < 0.4f) return 0.4f
        return factor
    }
}
