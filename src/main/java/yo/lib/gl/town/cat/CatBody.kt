/*
 * Colors a cat's armatures from a style: a fill color plus a stripe color, where -1 means no
 * stripe. randomise or setStyle must run before buildArmature, because the colors are read only
 * when an armature is built. Armatures built earlier keep their old colors. Every new armature is
 * mirrored horizontally. Then "Profile" has each listed bone tinted, and SitUp and SitDown have
 * one body and one stripe display tinted.
 */
package yo.lib.gl.town.cat

import random.RandomUtils
import dragonBones.Armature
import dragonBones.ArmatureFactory
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.creature.CreatureBody

class CatBody(cat: Cat, armatureFactory: ArmatureFactory) : CreatureBody(cat, armatureFactory) {
    companion object {
        const val SITUP = "SitUp"
        const val SITDOWN = "SitDown"

        // Style indices are assigned in declaration order
        private var STYLE_COUNT = 0
        /**
         * The values run RED 0, GRAY 1, LIGHT_GRAY 2, WHITE 3, BLACK 4, which is the order of
         * styles, so setStyle(GRAY) picks the second entry.
         */
        val RED = STYLE_COUNT++
        @JvmField
        val GRAY = STYLE_COUNT++
        private val LIGHT_GRAY = STYLE_COUNT++
        val WHITE = STYLE_COUNT++
        @JvmField
        val BLACK = STYLE_COUNT++

        private val styles: Array<CatStyle> by lazy {
            // Keep this order aligned with the index constants; the last two entries have no
            // stripe.
            arrayOf(
                CatStyle(0xD59A56, 0xC9772D),
                CatStyle(0x8A8A8A, 0x707070),
                CatStyle(0xDDDDDD, 0xAAAAAA),
                CatStyle(0xEEEEEE),
                CatStyle(0x303030)
            )
        }
    }

    /**
     * Both stay 0 until randomise or setStyle runs.
     */
    private var color: Int = 0
    private var stripeColor: Int = 0
    private fun updateProfile(armature: Armature) {
        this.updateProfileJoint(armature, "Head")
        this.updateProfileJoint(armature, "Body")
        this.updateProfileJoint(armature, "Tail")
        this.updateProfileJoint(armature, "L11")
        this.updateProfileJoint(armature, "L12")
        this.updateProfileJoint(armature, "L13")
        this.updateProfileJoint(armature, "L14")
        this.updateProfileJoint(armature, "L21")
        this.updateProfileJoint(armature, "L22")
        this.updateProfileJoint(armature, "L23")
        this.updateProfileJoint(armature, "L24")
        this.updateProfileJoint(armature, "L31")
        this.updateProfileJoint(armature, "L32")
        this.updateProfileJoint(armature, "L33")
        this.updateProfileJoint(armature, "L41")
        this.updateProfileJoint(armature, "L42")
        this.updateProfileJoint(armature, "L43")
    }

    private fun updateProfileJoint(armature: Armature, boneName: String) {
        // For a container, the fill goes to its "body" child when present, otherwise to the
        // container itself. A "stripe" child is shown and colored only when stripeColor is not -1.
        // A plain display just takes the fill.
        var dob = armature.findBone(boneName).display as DisplayObject
        if (dob is DisplayObjectContainer) {
            val container = dob
            val subDob = container.getChildByNameOrNull("body")
            if (subDob != null) {
                dob = subDob
            }
            val stripeDob = container.getChildByNameOrNull("stripe")
            if (stripeDob != null) {
                stripeDob.isVisible = this.stripeColor != -1
                if (stripeDob.isVisible) {
                    stripeDob.color = this.stripeColor
                }
            }
        }
        dob.color = this.color
    }

    private fun updateStaticPose(armature: Armature) {
        val body = armature.findBone("body").display as DisplayObject

        val stripeBone = armature.findBone("stripe")
        val stripeDob = stripeBone.display as DisplayObject
        body.color = this.color

        // Here the stripe bone is hidden, whereas the profile path hides the stripe display.
        stripeBone.isVisible = this.stripeColor != -1
        if (stripeBone.isVisible) {
            stripeDob.color = this.stripeColor
        }
    }

    override fun buildArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        val tDob = armature.display
        // Negating scaleX mirrors every newly built armature.
        tDob.scaleX = tDob.scaleX * -1
        // Armatures with other names come back mirrored but not recolored.
        when (name) {
            "Profile" -> {
                this.updateProfile(armature)
            }
            SITUP, SITDOWN -> {
                this.updateStaticPose(armature)
            }
        }
        return armature
    }

    fun randomise() {
        val style = RandomUtils.pickRandom(styles)
        this.color = style.color
        this.stripeColor = style.stripeColor
    }

    fun setStyle(value: Int) {
        // value must be one of the index constants, 0 to 4; any other value throws an index
        // exception.
        val style = styles[value]
        this.color = style.color
        this.stripeColor = style.stripeColor
    }
}
