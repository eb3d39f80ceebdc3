/*
 * Builds a car whose symbol holds two body variants, "sport" and "coupe". When the car is staged,
 * only the variant matching style is shown. On each light update both variants get the same tint:
 * color1 multiplied by light.
 */
package yo.lib.gl.town.car

import random.RandomUtils
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.town.street.WelriVex

class Mustang(welriVex: WelriVex) : Car(welriVex, "MustangSymbol") {

    companion object {
        const val SPORT = 0
        const val COUPE = 1
    }

    private lateinit var sportDob: DisplayObject
    private lateinit var coupeDob: DisplayObject

    /**
     * Read only when the car is staged, so set it before that; a later change does not swap the
     * variant, and any value other than SPORT or COUPE hides both.
     */
    @JvmField
    var style = COUPE

    init {
        setVectorIdentityWidth(167f)
        addHeadlight(81f, -25f)
        wheelRadius = 13f

        color1 = RandomUtils.pickRandom(CarColor.MUSTANG)

        tapSoundNames = arrayOf("sport_revv-01", "sport_revv-02")
        honkSoundNames = arrayOf("honk-chrysler")
    }

    override fun doStageAddedBeforeLight() {
        sportDob = container.getChildByName("sport")
        coupeDob = container.getChildByName("coupe")

        sportDob.isVisible = (style == SPORT)
        coupeDob.isVisible = (style == COUPE)
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        // Both variants are tinted whether visible or not.
        ColorMatrixUtil.setColorFromInt(v, color1)
        ColorMatrixUtil.multiply(v, light)
        sportDob.setColorTransform(v)
        sportDob.applyColorTransform()
        coupeDob.setColorTransform(v)
        coupeDob.applyColorTransform()
    }
}
