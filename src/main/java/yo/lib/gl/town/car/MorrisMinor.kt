/*
 * Draws a car with a random POBEDA colour that shows one of three body variants, chosen by style,
 * by toggling child visibility when it is staged. style must therefore be set before the stage
 * add. The lorry layer is tinted with color1 times the light only while it is shown.
 */
package yo.lib.gl.town.car

import random.RandomUtils
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.street.WelriVex

class MorrisMinor(welriVex: WelriVex) : Car(welriVex, "MorrisMinorSymbol") {
    @JvmField
    var style = 0

    companion object {
        const val OPEN = 1

        /**
         * 0 - closed
         * 1 - open
         */
        const val CLOSED = 0
        /**
         * LORRY shows the colorLorry layer instead of the colorLayer parts.
         */
        const val LORRY = 2
    }

    init {
        setVectorIdentityWidth(155f)
        addHeadlight(71f, -29f)
        color1 = RandomUtils.randomElement(CarColor.POBEDA)
        honkSoundNames = arrayOf("honk-chrysler")
    }

    override fun doStageAddedBeforeLight() {
        // All variant layers are hidden first, so only the one chosen below ends up visible.
        var mc = container.getChildByName("colorLayer") as DisplayObjectContainer
        mc.getChildByName("open").isVisible = false
        mc.getChildByName("closed").isVisible = false
        mc = container.getChildByName("back") as DisplayObjectContainer
        mc.getChildByName("closed").isVisible = false

        container.getChildByName("colorLorry").isVisible = false

        when (style) {
            OPEN -> {
                mc = container.getChildByName("colorLayer") as DisplayObjectContainer
                mc.getChildByName("open").isVisible = true
            }
            LORRY -> container.getChildByName("colorLorry").isVisible = true
            else -> {
                mc = container.getChildByName("colorLayer") as DisplayObjectContainer
                mc.getChildByName("closed").isVisible = true
                mc = container.getChildByName("back") as DisplayObjectContainer
                mc.getChildByName("closed").isVisible = true
            }
        }
    }


    override fun doUpdateLight() {
        super.doUpdateLight()
        val container = container
        val c = container.getChildByNameOrNull("colorLorry")
        // The hidden lorry layer is skipped, so closed and open cars get only the base lighting.
        if (c != null && c.isVisible) {
            ColorMatrixUtil.setOffsetFromInt(v, color1)
            ColorMatrixUtil.multiply(v, light)
            c.setColorTransform(v)
        }
    }
}
