/*
 * Dog body that mirrors every armature it builds and tints thirteen bones of the "Profile"
 * armature with the current color. randomise picks that color from a two-entry style table. The
 * tint is read from color only inside buildArmature, so a color chosen later does not change an
 * armature that was already built.
 */
package yo.lib.gl.town.dog

import dragonBones.Armature
import dragonBones.ArmatureFactory
import rs.lib.mp.pixi.DisplayObject
import random.RandomUtils
import yo.lib.gl.creature.CreatureBody

class DogBody(dog: Dog, armatureFactory: ArmatureFactory) : CreatureBody(dog, armatureFactory) {
    /**
     * -1 marks "no color chosen yet"; randomise overwrites only that value, and buildArmature
     * passes whatever is stored to setColorLight.
     */
    @JvmField
    var color = -1

    /**
     * Tints the BodyAll bone and the twelve bones L11 to L43 with the same color.
     */
    private fun updateProfile(armature: Armature) {
        updateProfileJoint(armature, "BodyAll")
        updateProfileJoint(armature, "L11")
        updateProfileJoint(armature, "L12")
        updateProfileJoint(armature, "L13")
        updateProfileJoint(armature, "L21")
        updateProfileJoint(armature, "L22")
        updateProfileJoint(armature, "L23")
        updateProfileJoint(armature, "L31")
        updateProfileJoint(armature, "L32")
        updateProfileJoint(armature, "L33")
        updateProfileJoint(armature, "L41")
        updateProfileJoint(armature, "L42")
        updateProfileJoint(armature, "L43")
    }

    private fun updateProfileJoint(armature: Armature, boneName: String) {
        val bone = armature.findBone(boneName)
        // A bone without a display fails here with an exception, because of the non-null assertion
        // below.
        val display = bone.display as DisplayObject?
        display!!.setColorLight(color)
    }

    override fun buildArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        var dob = armature.display
        // Negating scaleX mirrors the armature horizontally; this happens for every armature name,
        // not just "Profile".
        dob.scaleX *= -1f
        // Only the "Profile" armature gets tinted.
        if (name == "Profile") {
            updateProfile(armature)
        }
        return armature
    }

    fun randomise() {
        // Only the first call with color still -1 picks a style, so repeated calls keep the same
        // color.
        if (color == -1) {
            val style = RandomUtils.randomElement(styles)
            color = style.color
        }
    }


    companion object {
        const val SIT = "Sit"


        private var STYLE_COUNT: Int = 0
        /**
         * WHITE gets 0 and BLACK gets 1, which leaves STYLE_COUNT at 2, the number of entries in
         * styles.
         */
        private val WHITE = STYLE_COUNT++
        private val BLACK = STYLE_COUNT++

        private val styles: Array<DogStyle> by lazy {
            // Built lazily on first access, which is the first randomise call that needs a style.
            arrayOf(
                    DogStyle(0xeeeeee),
                    DogStyle(0x303030)
            )
        }
    }
}
