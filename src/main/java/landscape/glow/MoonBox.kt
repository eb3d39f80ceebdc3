/*
 * Draws the moon as a sky component. A sky change to the whole sky or to the moment only
 * invalidates it, and doValidate then places, scales, tints, phases and rotates a lazily built
 * MoonSprite from the sky model. How bright the sky is at the moon's height sets a visibility
 * value that both hides the sprite and drives the colour matrix on the moon body.
 */
package landscape.glow

import app.sky.SkyChange
import rs.lib.mp.color.ArgbColor
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Point3
import sky.SkyComponent
import sky.SkyContext
import kotlin.math.PI
import kotlin.math.abs
import rs.lib.mp.pixi.setRotation
import rs.lib.mp.pixi.setScaleX
import rs.lib.mp.pixi.setScaleY
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY

class MoonBox(sky: SkyContext): SkyComponent(sky) {
    private var moonVisibility = 0f
    val moonSprite by lazy { MoonSprite(sky.getAtlas()) }
    private val tmpColor = ArgbColor()
    private val tmpPoint = Point3()

    init {
        name = "moonBox"
    }

    /**
     * Sky luminance at the moon's height maps to 1 below 0.05, to 0 from 0.6 up, and linearly
     * between. For example, a luminance of 0.325 gives 1 - 0.275 / 0.55 = 0.5.
     */
    private fun computeVisibility(): Float {
        val elevation = getModel().moonElevation
        val moonH = getModel().getYForElevation(elevation)
        val backgroundLuminance = ColorUtil.luminance(getModel().getSkyColorForHeight(moonH))
        if (backgroundLuminance < 0.05f) return 1f
        if (backgroundLuminance >= 0.6f) return 0f
        return 1 - (backgroundLuminance - 0.05f) / 0.55f
    }

    private fun updateMoon() {
        val moonVisible = !getModel().isOvercast
        // When overcast, the sprite is hidden and moonVisibility keeps its last value.
        if (!moonVisible) {
            moonSprite.setVisible(moonVisible)
            return
        }
        moonVisibility = computeVisibility()

        val moonOpacity = moonVisibility > 0
        moonSprite.setVisible(moonOpacity)
        if (!moonOpacity) return
        getModel().getMoonPosition(tmpPoint)
        moonSprite.setX(tmpPoint.x)
        moonSprite.setY(tmpPoint.y)

        // scale
        val scale = getModel().getLightLevel() / 64f
        // The scale is rewritten only when it moves by more than 0.005, so tiny changes in light
        // level leave the sprite alone.
        if (abs(moonSprite.scaleX - scale) > 0.005) {
            moonSprite.setScaleX(scale)
            moonSprite.setScaleY(scale)
        }

        moonSprite.setTint(getModel().getMoonColor())
        moonSprite.showPhase(getContext().getAstro().sunMoonState.moonPhase.toFloat())
        // This throws if the location has no info. A negative latitude turns the whole sprite by
        // π.
        val northFirst = checkNotNull(getModel().momentModel.location.info).earthPosition.latitude < 0
        // The angle is in degrees and is converted to radians below, so a moon angle of 0 gives
        // -90°, or -π/2.
        val moonR = (-getContext().getAstro().sunMoonState.moonAngle - 90).toFloat()
        moonSprite.setRotation(if (northFirst) PI.toFloat() else 0f)
        moonSprite.setShadowRotation((moonR * PI / 180).toFloat())
        var previousColor = getModel().getAtmosphereGradient().getColor(moonSprite.y, tmpColor)
        var previousColorInt = 0
        val previousOpacity = previousColor.alpha
        if (previousOpacity > 0) {
            previousColorInt = ColorUtil.withAlpha(previousColor.color, previousOpacity)
        }

        // The matrix buffer is taken from the stage, so this needs the component to be on a stage.
        // A fully transparent atmosphere colour is passed as 0.
        val cf = checkNotNull(stage).v
        ColorMatrixUtil.fillBlend(cf, 0xffffff, previousColorInt, moonVisibility)
        moonSprite.bodySprite.setColorTransform(cf)
    }

    override fun onSkyChanged(e: DeltaEvent) {
        val delta = e.delta as SkyChange
        if (!delta.all && delta.moment == null) return
        invalidate()
    }

    override fun doContentVisible(content: Boolean) {
        if (!content) return
        addChild(moonSprite)
        invalidate()
    }

    override fun doValidate() {
        updateMoon()
    }

    companion object Companion
}
