/*
 * Assembles a diesel locomotive from a named display tree, adds its engineer and headlight, and
 * relights it. The init block finds the body, glass and colour parts, gives them fixed tints, puts
 * the engineer at child index 0, and attaches the headlight with a zero-size hit rectangle.
 * doUpdateLight does nothing until the locomotive is on stage; then it lights the body, tints the
 * glass from the air matrix, and shows a lit headlight only at night. The horn and engine sound
 * values are supplied to Locomotive's sound logic.
 */
package yo.lib.gl.town.train

import landscape.applyLightTransform
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.core.LandscapeView

class DieselLocomotive(train: Train, landscapeView: LandscapeView, private val locoContainer: DisplayObjectContainer, engineer: Man, private val headlight: DisplayObject): Locomotive(train, landscapeView, locoContainer) {
    private val body: DisplayObjectContainer
    private val glass: DisplayObjectContainer
    private val color1: DisplayObjectContainer
    private val color2: DisplayObjectContainer
    private val top: DisplayObjectContainer

    init {
        // All five parts must exist and be containers, or the cast throws.
        body = locoContainer.getChildByNameOrNull("body") as DisplayObjectContainer
        glass = locoContainer.getChildByNameOrNull("glass") as DisplayObjectContainer
        color1 = body.getChildByNameOrNull("color1") as DisplayObjectContainer
        color2 = body.getChildByNameOrNull("color2") as DisplayObjectContainer
        top = body.getChildByNameOrNull("top") as DisplayObjectContainer

        val vectorScale = landscapeView.vectorScale
        this.attachX = 456.7f * vectorScale

        top.setColorLight(0x888888)
        color1.setColorLight(0x95392c)
        color2.alpha = .5f

        engineer.apply {
            autodispose = true
            // Index 0 puts the engineer beneath every other part of the locomotive.
            locoContainer.addChildAt(this, 0)
            x = 45f * vectorScale
            y = -64f * vectorScale
        }

        headlight.apply {
            x = 17f * vectorScale
            y = -47 * vectorScale
            name = "head_light"
            // A zero-size rectangle gives the headlight no area for hit testing.
            hitRect = Rectangle(0f, 0f, 0f, 0f)
            locoContainer.addChild(this)
        }
    }

    override fun doUpdateLight() {
        if (stage == null) return
        val myRelScale = worldZ /landscapeView.projector.scale
        context.applyLightTransform(lightCt, myRelScale)
        context.applyLightTransform(airCt, myRelScale, "light")

        body.setColorTransform(lightCt)

        val ct = glass.requestColorTransform()
        if (context.isNight()) {
            // The same glass tint recipe as the carriage, but with stronger weights: 0.5 at night
            // and 0.8 by day.
            ColorMatrixUtil.setOffsetFromInt(v, 0x8c7f41, .5f)
            ColorMatrixUtil.multiplyMatrices(v, airCt, ct)
        }
        else {
            ColorMatrixUtil.setColorFromInt(v, 0x73898c, .8f)
            ColorMatrixUtil.multiplyMatrices(v, airCt, ct)
        }
        glass.applyColorTransform()

        // The headlight's matrix is recomputed only while it is visible, which is only at night.
        headlight.isVisible = context.isNight()
        if (headlight.isVisible) {
            val ct = headlight.requestColorTransform()
            context.applyLightTransform(ct, myRelScale, "light")
            headlight.applyColorTransform()
        }
    }

    override val hornSoundPath = "train/diesel_horn"
    override val hornVolume = 2f

    override val engineSoundPath = "train/diesel_engine_loop.ogg"
    override val maxEngineVolume = .2f
    private val lightCt = ColorMatrixUtil.createMatrix()
    val airCt = ColorMatrixUtil.createMatrix()
    val v = ColorMatrixUtil.createMatrix()
}
