/*
 * Randomises a girl figure's outfit from the weather's feels-like temperature and then attaches
 * coloured display pieces to the bones of a dragonBones armature. randomise() sets the flags,
 * style indices and colours, and buildArmature() reads them through addHead, addBody, addHands and
 * addLegs, so randomise() has to run first for the build to reflect a fresh outfit. Hat and shoe
 * styles come from weight arrays (pHat, pShoe) passed to RandomUtils.pickWeightedIndex. Several
 * values it writes and reads, such as hatIndex, hatColor, coatColor, skinTone and shoeColor, are
 * not declared in this class but inherited.
 */
package yo.lib.gl.town.man

import app.util2.AngleUtils
import random.RandomUtils
import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import rs.lib.mp.color.ColorConverter
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObjectContainer

class GirlBody(girl: Girl, armatureFactory: ArmatureFactory) : ManBody(girl, armatureFactory) {
    private var backpackColor = 0
    private var coat = false
    private var collar = false
    private var gloves = false
    private var hairBangs = false
    private var hairBangsRight = false
    private var jacket = false
    private var pants = false
    private var pelvis = false
    private var shirt = false
    private var sleeves = false
    private var socks = false
    private var zipper = false
    private val girl: Girl
    /**
     * Holds one of the five hair constants in the companion, 0 to 4; randomise picks it uniformly.
     */
    private var hairIndex = SHORT /// 'short' 'long', 'pigTails', 'ponyTail', 'care'
    /**
     * Weights for pickWeightedIndex indexed by hat constant, where index 0 is no hat; sized
     * HAT_COUNT, so 5 slots.
     */
    private val pHat: FloatArray
    private var pompomColor = 0xffffff
    private var hatEdgeColor = 0xffffff
    private var jacketColor = 0xffffff
    private var zipperColor = 0xffffff
    private var pantsColor = 0xffffff
    private var glovesColor: Int = 0xffffff
    private var legColor = 0xffffff
    private var socksColor = 0xffffff
    /**
     * Weights indexed by BOOT and SHOE; sized SHOE_COUNT, so 2 slots.
     */
    private val pShoe: FloatArray
    private var shoeIndex = BOOT // 'boot' 'shoe'

    init {
        this.girl = girl
        pHat = FloatArray(HAT_COUNT)
        pShoe = FloatArray(SHOE_COUNT)
    }

    /**
     * Collar, coat and shirt all take coatColor; each piece is added only when its flag was set by
     * randomise.
     */
    private fun addBody(armature: Armature) {
        val body = armature.findBone("Body")
        val vessel = body.display as DisplayObjectContainer
        if (collar) {
            body.addWithLight("collar", coatColor)
        }
        if (jacket) {
            body.addWithLight("jacket", jacketColor)
        }
        if (coat) {
            body.addWithLight("coat", coatColor)
        }
        if (shirt) {
            body.addWithLight("shirt", coatColor)
        }
        // The pelvis piece follows the shirt flag; since randomise sets shirt and pants from the
        // same value, legColor here is pantsColor.
        if (shirt) {
            body.addWithColor("pelvis", legColor)
        }
        if (zipper) {
            body.addWithColor("zipper", zipperColor)
        }
        if (backpack) {
            body.addWithLight("backpack", backpackColor)
        }
    }

    private fun addFace(face: Bone) {
        face.addWithLight("skin", skinTone)
        face.addWithLight("face", skinTone)
    }

    /**
     * Hair pieces are drawn only with no hat (hatIndex 0); the short piece also sits under pony
     * tails and pig tails.
     */
    private fun addHair(armature: Armature, face: Bone) {
        val hasHat = hatIndex != 0
        if (!hasHat) {
            if (hairIndex == PONY_TAIL || hairIndex == PIG_TAILS || hairIndex == SHORT) {
                face.addWithColor("hairShort", hairColor)
            }
        }
        if (!hasHat && hairIndex == CARE) {
            face.addWithColor("hair3", hairColor)
        }
        if (!hasHat && hairIndex == LONG) {
            face.addWithColor("hair4", hairColor)
        }
        var hairVessel: Bone? = armature.findBoneOrNull("HeadPonytail")
        var ponyVessel: DisplayObjectContainer? = null
        var ponyTail: DisplayObjectContainer?
        if (hairVessel == null) {
            hairVessel = face
            ponyTail = face.addShallowDob("ponyTail") as DisplayObjectContainer?
            ponyVessel = ponyTail
        }
        if (!hasHat && hairIndex == PONY_TAIL) {
            hairVessel.addWithColor(ponyVessel, "elastic", hatColor)
            hairVessel.addWithColor(ponyVessel, "hair", hairColor)
        }
        if (!hasHat && hairIndex == PIG_TAILS) {
            val pigTails = face.addDob("pigTails") as DisplayObjectContainer
            pigTails.getChildByNameOrNull("elastic")!!.color = hatColor
            pigTails.getChildByNameOrNull("hair")!!.color = hairColor
        }
        // Bangs are added even under a hat, for every style except pig tails, and are mirrored by
        // scaleX -1 when hairBangsRight is set.
        if (hairBangs) {
            if (hairIndex == PONY_TAIL || hairIndex == SHORT || hairIndex == LONG || hairIndex == CARE) {
                val hairBangs = face.addWithColor("hairBangs", hairColor)
                hairBangs?.scaleX = if (hairBangsRight) -1f else 1f
            }
        }
    }

    /**
     * randomise only sets gloves when sleeves is set, so in practice bare skin is drawn exactly
     * when there are no gloves.
     */
    private fun addHand(armature: Armature, sid: String) {
        val hand = armature.findBone("Hand" + sid)
        if (sleeves) {
            hand.addWithLight("sleeve", coatColor)
        }
        if (!gloves || !sleeves) {
            hand.addWithLight("skin", skinTone)
        }
        if (gloves) {
            hand.addWithLight("glove", glovesColor)
        }
    }

    private fun addHands(armature: Armature) {
        addHand(armature, "Left")
        addHand(armature, "Right")
        // The umbrella hand is dressed like the other two so sleeves and gloves match.
        addHand(armature, "Umbrella")
    }

    /**
     * The four hat types share one "beanie" container holding a "cup" in hatColor, plus a pompom,
     * an edge or a white fur collar depending on type.
     */
    private fun addHat(face: Bone) {
        if (hatIndex == POMPOM || hatIndex == CUP || hatIndex == BEANIE || hatIndex == FUR_HAT) {
            val beanie = face.addShallowDob("beanie") as DisplayObjectContainer
            face.addWithColor(beanie, "cup", hatColor)
            if (hatIndex == POMPOM) {
                face.addWithColor(beanie, "pompom", pompomColor)
            }
            if (hatIndex == BEANIE) {
                face.addWithColor(beanie, "edge", hatEdgeColor)
            }
            if (hatIndex == FUR_HAT) {
                face.addWithColor(beanie, "collar", 0xffffff)
            }
        }
    }

    /**
     * The head is scaled by head scale over body scale for the girl's age; if those were 1.2 and
     * 0.8, f would be 1.5. Face goes before hair, which goes before hat.
     */
    private fun addHead(armature: Armature) {
        val face = armature.findBone("Head")
        var headOrigin = checkNotNull(face.origin)
        val headScale = AnthropoUtil.getInfantHeadScaleForAge(girl.age)
        val bodyScale = AnthropoUtil.getInfantScaleForAge(girl.age)
        val f = headScale / bodyScale
        headOrigin.scaleX = f
        headOrigin.scaleY = f
        addFace(face)
        addHair(armature, face)
        addHat(face)
    }

    /**
     * The thigh piece goes on a separate Thigh bone when the armature has one, otherwise on the
     * leg bone.
     */
    private fun addLeg(armature: Armature, sid: String) {
        val leg = armature.findBone("Leg$sid")
        val thigh = armature.findBoneOrNull("Thigh$sid")
        if (thigh != null) {
            thigh.addWithLight("thigh", legColor)
        } else {
            leg.addWithLight("thigh", legColor)
        }
        leg.addWithLight("leg", legColor)
        if (shoeIndex == BOOT) {
            leg.addWithColor("boot", shoeColor)
        }
        if (shoeIndex == SHOE) {
            // With shoes the foot shows socksColor when socks is set, otherwise skinColor.
            leg.addWithColor("foot", if (socks) socksColor else skinColor)
        }
        if (shoeIndex == SHOE) {
            leg.addWithColor("shoe", shoeColor)
        }
    }

    private fun addLegs(armature: Armature) {
        addLeg(armature, "Left")
        addLeg(armature, "Right")
    }

    /**
     * The no-hat weight runs from 0 at 0°C to 1 at 16°C, the pompom, cup and beanie share a weight
     * running from 1 at 5°C to 0 at 16°C, and the fur hat runs from 1 at -5°C to 0 at 5°C; at 5°C
     * the fur hat weighs 0 and each knit hat weighs 1.
     */
    private fun randomiseHat() {
        val feelsLikeC = girl.getWeather().feelsLikeTemperature.safeValue
        pHat[0] = AngleUtils.interpolate(feelsLikeC, 0f, 16f, 0f, 1f)
        pHat[POMPOM] = AngleUtils.interpolate(feelsLikeC, 5f, 16f, 1f, 0f)
        pHat[CUP] = pHat[POMPOM]
        pHat[BEANIE] = pHat[POMPOM]
        pHat[FUR_HAT] = AngleUtils.interpolate(feelsLikeC, -5f, 5f, 1f, 0f)
        hatIndex = RandomUtils.pickWeightedIndex(pHat)
    }

    /**
     * Pompom and edge share one colour: 20% white, 40% the hat colour shifted in lightness, 20%
     * jacketColor and 20% coatColor.
     */
    private fun randomiseHatColor() {
        hatColor = ColorUtil.pickRandom(ChildColor.COAT)
        val r: Float = Math.random().toFloat()
        hatEdgeColor = when {
            r < 0.2 -> 0xffffff
            r < 0.6 -> {
                val hsl = ColorConverter.rgbToHsl(hatColor, tempHsl)
                // Lightness moves 0.1 toward the middle, so 0.7 becomes 0.6 and 0.3 becomes 0.4.
                hsl.lightness += if (hsl.lightness > 0.5f) -0.1f else 0.1f
                ColorConverter.hslToRgb(hsl)
            }
            r < 0.8 -> jacketColor
            else -> coatColor
        }
        this.pompomColor = hatEdgeColor
    }

    override fun buildArmature(name: String): Armature {
        // The base armature is built first so the named bones exist before pieces are attached.
        val armature = super.buildArmature(name)
        addHead(armature)
        addBody(armature)
        addHands(armature)
        addLegs(armature)
        return armature
    }

    override fun randomise() {
        randomiseSkin()
        hairBangs = Math.random() < 0.5
        hairBangsRight = Math.random() < 0.5
        hairColor = ColorUtil.pickRandom(ChildColor.HAIR)
        // The darkest skin tone always gets black hair, unless the dye roll below replaces it.
        if (skinTone == 0x555555) {
            hairColor = 0
        }
        /**
         * 10% to dye hair
         */
        val hairDyeProbability = 0.1
        // Only girls older than 7 can get dyed hair.
        if (girl.age > 7 && Math.random() < hairDyeProbability) {
            hairColor = RandomUtils.pickElement(intArrayOf(0xffb3b3, 0x4fcafe))
        }
        val feelsLikeC = girl.getWeather().feelsLikeTemperature.safeValue
        randomiseHat()
        hairIndex = (Math.random() * HAIR_COUNT).toInt()
        val pantsProbability = 0.1f
        // Pants decide the rest of the outfit: with pants come shirt and pelvis and no coat;
        // without pants there is a coat. Since a jacket needs no coat, a jacket only appears with
        // pants.
        pants = Math.random() < AngleUtils.interpolateTrapezoid(feelsLikeC, 0f, 15f, 15f, 30f, 0f, pantsProbability)
        pantsColor = ColorUtil.pickRandom(ChildColor.PANTS)
        coat = !pants
        coatColor = ColorUtil.pickRandom(ChildColor.COAT)
        shirt = pants
        jacket = Math.random() < 0.5 && !coat
        jacketColor = ColorUtil.pickRandom(ChildColor.COAT)
        zipper = false
        if (jacket) {
            zipper = Math.random() < 0.5
        }
        pelvis = pants
        backpack = Math.random() < 0.1
        backpackColor = ColorUtil.pickRandom(BACKPACK_COLORS)
        // Sleeve chance runs from 1 at 15°C to 0.2 at 25°C; collar and gloves are only rolled when
        // sleeves are present.
        sleeves = Math.random() < AngleUtils.interpolate(feelsLikeC, 15f, 25f, 1f, 0.2f)
        collar = false
        if (sleeves) {
            collar = Math.random() < AngleUtils.interpolate(feelsLikeC, 0f, 10f, 1f, 0f)
        }
        gloves = false
        if (sleeves) {
            gloves = Math.random() < AngleUtils.interpolate(feelsLikeC, -5f, 15f, 1f, 0f)
            if (gloves) {
                val d = Math.random().toFloat()
                // Glove colour: 20% near-white, 30% hatColor, 20% coatColor, 30% jacketColor.
                this.glovesColor = if (d < 0.2) 0xeeeeee else if (d < 0.5) hatColor else if (d < 0.7) coatColor else jacketColor
            }
        }
        skinColor = ColorUtil.multiply(ManColor.DEFAULT_SKIN_COLOR, skinTone)
        // Without pants, legs get a stocking colour with a chance running from 0.8 at 5°C to 0.1
        // at 20°C, and skin colour otherwise.
        var bareLegs = false
        if (pants) {
            legColor = pantsColor
        } else {
            val p = AngleUtils.interpolate(feelsLikeC, 5f, 20f, 0.8f, 0.1f)
            bareLegs = Math.random() < p
            if (bareLegs) {
                legColor = ColorUtil.pickRandom(STOCKING_COLORS)
            } else {
                legColor = ColorUtil.multiply(ManColor.DEFAULT_SKIN_COLOR, skinTone)
            }
        }
        // At 5°C the shoe weighs 0.01 and the boot 1, so boots win nearly every time; by 20°C it
        // is shoe 1 against boot 0.1.
        pShoe[SHOE] = AngleUtils.interpolate(feelsLikeC, 5f, 15f, 0.01f, 1f)
        pShoe[BOOT] = AngleUtils.interpolate(feelsLikeC, 5f, 20f, 1f, 0.1f)
        shoeIndex = RandomUtils.pickWeightedIndex(pShoe)
        shoeColor = ColorUtil.pickRandom(BOOT_COLORS)
        // Socks are only rolled for shoes on skin-coloured legs, with a 30% chance.
        if (shoeIndex == SHOE && !pants && !bareLegs) {
            socks = Math.random() < 0.3
            socksColor = ColorUtil.pickRandom(ChildColor.SOCKS)
        }
        // Hat colours are picked after the coat and jacket colours so the edge options reuse this
        // round's values.
        randomiseHatColor()
        umbrellaBackground = ColorUtil.pickRandom(WomanColor.UMBRELLA)
    }

    companion object {
        private val STOCKING_COLORS = intArrayOf(0x525252, 0xb0b0b0, 0xeedecb)

        val BOOT_COLORS = intArrayOf(0x19788e, 0x0a4185, 0x964b8d, 0x4f7c4c, 0x9a2423, 0xd5bc91, 0x57390e)

        val BACKPACK_COLORS = intArrayOf(0x964b8d, 0x4f7c4c, 0x9a2423, 0xd5bc91, 0x7aa4be, 0x2c5e7c, 0xffeb67, 0x601520, 0xd38a56)

        /**
         * Hair style indices; HAIR_COUNT bounds the uniform pick in randomise.
         */
        private const val SHORT = 0
        private const val LONG = 1
        private const val CARE = 2
        private const val PIG_TAILS = 3
        private const val PONY_TAIL = 4
        private var HAIR_COUNT = 5

        /**
         * Hat indices start at 1 because slot 0 of pHat and hatIndex 0 mean no hat.
         */
        private const val POMPOM = 1
        private const val CUP = 2
        private const val BEANIE = 3
        private const val FUR_HAT = 4
        private var HAT_COUNT = 5

        /**
         * Shoe indices into pShoe.
         */
        private const val BOOT = 0
        private const val SHOE = 1
        private var SHOE_COUNT = 2
    }
}
