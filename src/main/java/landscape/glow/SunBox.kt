/*
 * Draws the sun as a sky component, shown only in civil daylight, placed and scaled from the sky
 * model, with a crown scaled by sun elevation. Changes to the whole sky, the moment or the weather
 * invalidate it. Validation then recomputes the layout and afterwards the lighting. The lighting
 * builds one colour matrix from the ambient and atmosphere colours and applies it, along with
 * brightness-based alpha, to both the back and the crown.
 */
package landscape.glow

import app.sky.ScaleTable
import app.sky.SkyChange
import app.sky.SkyModel
import rs.lib.mp.color.ArgbColor
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.Point3
import sky.BaseSky
import sky.SkyComponent
import sky.SkyContext
import kotlin.math.abs
import rs.lib.mp.pixi.setScaleX
import rs.lib.mp.pixi.setScaleY
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY

class SunBox(sky: BaseSky): SkyComponent(sky) {
    /**
     * Creating the sprite on first access also sets this component's name. The sky must be a
     * SkyContext, or the cast throws.
     */
    val sunSprite by lazy { name = "SunBox"
        SunSprite((sky as SkyContext).getAtlas())
    }
    private val tmpColor = ArgbColor()
    private val tmpPoint = Point3()
    private val scaleTable = ScaleTable()

    private fun updateLayout() {
        val model = getModel()
        val isDay = model.isCivilDaylight
        sunSprite.setVisible(isDay)
        if (!isDay) return
        val position = model.getSunPosition(tmpPoint)
        sunSprite.setX(position.x)
        sunSprite.setY(position.y)
        val scale = model.getCurrentHorizonOffset() / 66f

        // The scale is rewritten only when it moves by more than 0.01.
        if (abs(sunSprite.scaleX - scale) > 0.01) {
            sunSprite.setScaleX(scale)
            sunSprite.setScaleY(scale)
        }
        updateCrownScale()
        updateLight()
    }

    private fun updateCrownScale() {
        val astroSkyModel = getContext().skyState.astro
        val sunPhase = astroSkyModel.sunMoonState.sun.elevation
        val crownSprite = sunSprite.getCrownSprite()

        val scale = scaleTable.get(sunPhase.toFloat()) * 0.6f * 2
        crownSprite.setScaleX(scale)
        crownSprite.setScaleY(scale)
    }

    private fun updateLight() {
        val sky = getModel()
        val ambientColor = sky.getAmbientColor()

        val position = sky.getSunPosition(tmpPoint)
        val atmoColor = sky.getAtmosphereGradient().getColor(position.y, tmpColor)
        var atmoColorInt = 0
        val atmoOpacity = atmoColor.alpha
        // A transparent atmosphere colour stays 0. Otherwise its alpha is replaced by the glow
        // strength derived from that opacity.
        if (atmoOpacity != 0f) {
            val strength = SkyModel.getGlowStrength(atmoOpacity)
            atmoColorInt = ColorUtil.withAlpha(atmoColor.color, strength)
        }

        val cf = checkNotNull(stage).v
        ColorMatrixUtil.fillLight(cf, ambientColor, atmoColorInt)
        sunSprite.getBackSprite().setColorTransform(cf)
        sunSprite.getCrownSprite().setColorTransform(cf)

        // Brightness 0 leaves the back at 0.1 alpha and the crown invisible. Brightness 1 gives
        // 0.9 for the back and 1 for the crown.
        sunSprite.getBackSprite().alpha = 0.1f + sky.getBrightness() * 0.8f
        sunSprite.getCrownSprite().alpha = sky.getBrightness()
    }

    override fun onSkyChanged(e: DeltaEvent) {
        val data = e.delta as SkyChange
        if (!data.all && data.moment == null && !data.weather) return
        invalidate()
    }

    override fun doContentVisible(content: Boolean) {
        if (!content) return
        // The parent check keeps repeated visibility changes from adding the sprite twice.
        if (sunSprite.parent == null) {
            addChild(sunSprite)
        }
        invalidate()
    }

    override fun doValidate() {
        updateLayout()
    }
}
