/*
 * Adds a woman's looks on top of ManBody. randomise picks her hair, coat, skirt, shoe, umbrella
 * and bag choices. buildArmature then attaches the hair, coat, skirt and bag to the Head, Body and
 * primary-hand bones in those colours, so it uses whatever randomise last set.
 */
package yo.lib.gl.town.man

import app.util.Tuple
import dragonBones.Armature
import dragonBones.ArmatureFactory
import random.WeightedRandom
import rs.lib.mp.color.ColorUtil

/**
 * The body of a woman: hair, coat, skirt and shoes in random colours, and a bag picked by
 * [bagRandomiser] (none, a hand bag or a big bag).
 */
class WomanBody(woman: Woman, armatureFactory: ArmatureFactory) : ManBody(woman, armatureFactory) {
    /**
     * A weighted pick between no bag (0), HAND_BAG and BIG_BAG.
     */
    @JvmField
    var bagRandomiser = WeightedRandom<Int>(arrayOf(Tuple(0.6f, 0), Tuple(0.25f, HAND_BAG), Tuple(0.15f, BIG_BAG)))
    private var bag = 0
    private var skirtColor = 0xffffff
    private var bagColor = 0xffffff

    override fun randomise() {
        super.randomise()
        hairColor = ColorUtil.pickRandom(ManColor.HAIR)
        if (skinTone == 0x555555) hairColor = 0
        coatColor = ColorUtil.pickRandom(ChildColor.COAT)
        skirtColor = ColorUtil.pickRandom(ManColor.PANTS)
        shoeColor = ColorUtil.pickRandom(ManColor.BUSINESS_SHOES)
        umbrellaBackground = ColorUtil.pickRandom(WomanColor.UMBRELLA)
        bag = bagRandomiser.next()
        bagColor = ColorUtil.pickRandom(ManColor.BUSINESS_SHOES)
    }

    override fun buildArmature(name: String): Armature {
        val armature = super.buildArmature(name)
        // A bone that is missing is skipped, so an armature without Head or Body gets no hair or
        // clothes.
        armature.findBoneOrNull("Head")?.addWithLight("hair", hairColor)
        val body = armature.findBoneOrNull("Body")
        if (body != null) {
            body.addWithLight("coat", coatColor)
            body.addWithLight("skirt", skirtColor)
        }
        // A bag of 0 means no bag. Any other value that is not HAND_BAG draws the big bag.
        if (bag != 0) {
            armature.findBoneOrNull(getPrimaryHandName(armature))?.addWithLight(if (bag == HAND_BAG) "handBag" else "bigBag", bagColor)
        }
        return armature
    }

    companion object {
        const val HAND_BAG = 1
        const val BIG_BAG = 2
    }
}
