/*
 * Randomises and then builds the look of a child figure. randomise draws hat, hood, hair, coat,
 * sleeves, gloves, legwear, shoes, scarf, backpack and their colors, mostly with weights computed
 * from the feels-like temperature of the man's weather, and stores each choice in a private field.
 * buildArmature then reads those fields to attach and tint display parts on the Head, Body, Hand
 * and Leg bones of the armature from ManBody. Weights sit in reusable float arrays indexed by the
 * same constants the parts are matched against later.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import app.util2.AngleUtils
import random.RandomUtils as Random
import rs.lib.mp.color.ColorConverter
import rs.lib.mp.color.ColorUtil as Util
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class BoyBody(boy: Boy, armatureFactory: ArmatureFactory) : ManBody(boy, armatureFactory) {
    /**
     * Until randomise runs, the three index fields stay 0, which builds short hair, a shirt and
     * boots.
     */
    private var hairIndex = 0
    private var coatIndex = 0
    private var shoeIndex = 0

    private var hoodOn = false
    private var hoodOff = false
    private var hatEdge = false
    private var sleeves = false
    private var shortSleeves = false
    private var collar = false
    private var scarf = false
    private var pants = false
    private var gloves = false

    private var hatEdgeColor = 0xffffff
    private var cupColor = 0xffffff
    private var scarfColor = 0xffffff
    private var pantsColor = 0xffffff
    private var backpackColor = 0
    private var glovesColor = 0xffffff

    /**
     * Weight arrays indexed by the hat, coat and shoe constants; they are refilled in place on
     * each randomise.
     */
    private val pHat = FloatArray(HAT_COUNT)
    private val pCoat = FloatArray(COAT_COUNT)
    private val pShoe = FloatArray(SHOE_COUNT)

    private val head = 1

    private val body = 1

    private val hair2 = 1
    private val hair3 = 2

    private val shirt = 0
    private val shirtLong = 1
    private val jacketShort = 2
    private val jacketLong = 3

    private val boot = 0
    private val shoe = 1
    
    private val short = 0

    companion object {
        /**
         * Accessors that hand out the private palettes below.
         */
        fun getLONG_COAT_COLORS () = LONG_COAT_COLORS
        fun getHAT_COLORS () = HAT_COLORS
        fun getBOOT_COLORS () = BOOT_COLORS
        fun getBACKPACK_COLORS () = BACKPACK_COLORS

        private val LONG_COAT_COLORS = intArrayOf(0xd0d0d0, 0x505050, 0x505050, 0x818080, 0x705943, 0x725232, 0x364935, 0x363d70, 0x283459, 0x8e7a57, 0x83461b)

        private val HAT_COLORS = intArrayOf(0xeeeeee, 0x505050, 0x818080, 0x705943, 0x4f874c, 0x6b8e47, 0x2f3e70, 0x4369a2, 0x920a10, 0xc4a56f, 0xe4d361, 0xd38a56)

        private val BOOT_COLORS = intArrayOf(0x505050, 0x7b6e56, 0x57390e, 0x3b5188, 0x4f6c4e)

        private val BACKPACK_COLORS = intArrayOf(0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x3b5188, 0x3b5188, 0x4f6c4e, 0x4f6c4e, 0xd5bc91, 0x7aa4be, 0x601520, 0xd38a56)

        private val HAIR_COUNT = 3

        private val BEANIE = 1
        private val CUP = 2
        private val PEAKED_CAP = 3
        private val USHANKA = 4
        private val BASEBALL_CAP = 5
        private val EDGE = 6
        private val SUMMER_HAT = 7
        private val HAT_COUNT = 8
        /**
         * HATS and HAT_NAMES are parallel: the name at each position is the part added for the hat
         * constant at that position.
         */
        private val HATS = intArrayOf(CUP, BEANIE, PEAKED_CAP, BASEBALL_CAP, USHANKA, EDGE, SUMMER_HAT)
        private val HAT_NAMES = arrayOf("cup", "beanie", "peakedCap", "baseballCap", "ushanka", "edge", "summerHat")

        private val COAT_COUNT = 4
        private val SHOE_COUNT = 2
    }

    /**
     * Reads the fields set by randomise, so randomise must be called first for its choices to
     * show.
     */
    override fun buildArmature(name: String): Armature {
        val armature = super.buildArmature(name)
        addHead(armature)
        addBody(armature)
        addHands(armature)
        addLegs(armature)
        return armature
    }

    override fun randomise() {
        randomiseAnyone()
    }

    private fun addBody(armature: Armature) {
        val bodyBone = armature.findBone("Body")
        if (collar) {
            // The collar, when present, is tinted with the coat color.
            bodyBone.addWithLight("collar", coatColor)
        }
        addScarf(armature)
        if (coatIndex == jacketLong) {
            bodyBone.addWithLight("jacketLong", coatColor)
        }
        if (coatIndex == jacketShort) {
            bodyBone.addWithLight("jacketShort", coatColor)
        }

        if (coatIndex == shirt) {
            bodyBone.addWithLight("shirt", coatColor)
        }

        if (coatIndex == shirtLong) {
            bodyBone.addWithLight("shirtLong", coatColor)
        }

        // Every coat except jacketLong gets a pelvis part tinted with the pants color.
        if (coatIndex == shirt || coatIndex == shirtLong || coatIndex == jacketShort) {
            bodyBone.addWithLight("pelvis", pantsColor)
        }

        if (backpack) {
            bodyBone.addWithLight("backpack", backpackColor)
        }
    }

    private fun addFace(headBone: Bone) {
        headBone.addWithLight("skin", skinTone)
        headBone.addWithLight("face", skinTone)
    }

    private fun addHair(headBone: Bone) {
        // hairIndex is 0, 1 or 2 and matches short, hair2 or hair3, so exactly one hair part is
        // added.
        if (hairIndex == short) {
            headBone.addWithColor("hairShort", hairColor)
        }
        if (hairIndex == hair2) {
            headBone.addWithColor("hair2", hairColor)
        }
        if (hairIndex == hair3) {
            headBone.addWithColor("hair3", hairColor)
        }
    }

    private fun addHand(armature: Armature, side: String) {
        val hand = armature.findBone("Hand" + side)
        if (sleeves) {
            hand.addWithLight("sleeve", coatColor)
        }
        if (shortSleeves) {
            hand.addWithLight("shortSleeve", coatColor)
        }
        // This local shadows the inherited skinTone, so with gloves on the hand's skin part takes
        // the glove color.
        val skinTone = if (gloves) glovesColor else skinTone
        hand.addWithColor("skin", skinTone)
    }

    private fun addHands(armature: Armature) {
        addHand(armature, "Left")
        addHand(armature, "Right")
        // The umbrella hand is dressed like the other two, with the same sleeve and glove choices.
        addHand(armature, "Umbrella")
    }

    private fun addHat(headBone: Bone) {
        for (i in HATS.indices) {
            val hat = HATS[i]
            val hatName = HAT_NAMES[i]
            // A hat is drawn when it is the picked one, when it is the cup under an ushanka, or
            // when it is the edge and hatEdge is set. For example, with hatIndex USHANKA the loop
            // adds the cup at position 0 in cupColor and the ushanka at position 4 in hatColor.
            if (hatIndex == hat || (hatIndex == USHANKA && hat == CUP) || (hat == EDGE && hatEdge)) {
                if (hat == SUMMER_HAT) {
                    headBone.addDobOrNull(hatName)
                }
                var color = hatColor
                if (hatIndex == USHANKA && hat == CUP) {
                    color = cupColor
                }
                if (hat == EDGE && hatEdge) {
                    color = hatEdgeColor
                }
                headBone.addWithColor(hatName, color)
            }
        }

        if (hoodOn) {
            headBone.addWithColor("hoodOn", coatColor)
        }
        if (hoodOff) {
            headBone.addWithColor("hoodOff", coatColor)
        }
    }

    private fun addHead(armature: Armature) {
        val headBone = armature.findBone("Head")
        // checkNotNull throws IllegalStateException if the head bone has no origin.
        val origin = checkNotNull(headBone.origin)
        // The head is scaled by the ratio of the age-based head scale to the age-based body scale.
        val scale = AnthropoUtil.getInfantHeadScaleForAge(man.age) / AnthropoUtil.getInfantScaleForAge(man.age)
        origin.scaleX = scale
        origin.scaleY = scale

        addFace(headBone)
        addHair(headBone)
        addHat(headBone)
    }

    private fun addLeg(armature: Armature, side: String) {
        val legBone = armature.findBone("Leg" + side)

        val thighBone = armature.findBoneOrNull("Thigh" + side)

        var leg: DisplayObjectContainer? = null
        // Two bone layouts: with a Thigh bone, pants go on that bone and leg stays null; without
        // one, a thigh part tinted with pantsColor and a separate leg container are added to the
        // leg bone.
        if (thighBone != null) {
            thighBone.addWithLight(null, "pants", pantsColor)
        }
        else {
            legBone.addDob("thigh").setColorLight(pantsColor)
            leg = legBone.addShallowDob("leg") as DisplayObjectContainer
        }

        // The thigh is tinted with pantsColor either way; only the lower leg switches to skin when
        // pants is false.
        if (pants) {
            legBone.addWithLight(leg, "pants", pantsColor)
        }
        else {
            legBone.addWithLight(leg, "skin", skinTone)
        }
        
        if (shoeIndex == boot) {
            legBone.addWithColor(leg, "boot", shoeColor)
        }

        if (shoeIndex == shoe) {
            legBone.addWithColor(leg, "shoe", shoeColor)
        }
    }

    private fun addLegs(armature: Armature) {
        addLeg(armature, "Left")
        addLeg(armature, "Right")
    }

    private fun addScarf(armature: Armature) {
        val bodyBone = armature.findBoneOrNull("Body")
        // When the Body bone has a child named scarf, that child is dressed here and the Scarf
        // bone is left alone; otherwise a Scarf bone, if present, is shown or hidden by the scarf
        // flag.
        val isDbStyle = bodyBone?.getFbChildByName("scarf") != null
        if (isDbStyle) {
            if (scarf) {
                // bodyBone cannot be null here because isDbStyle is only true when bodyBone is
                // non-null.
                bodyBone!!.addWithLight("scarf", scarfColor)
            }

            return
        }

        val scarfBone = armature.findBoneOrNull("Scarf")
        if (scarfBone != null) {
            scarfBone.setVisible(scarf)
            if (scarf) {
                (scarfBone.getDisplay() as DisplayObject).setColorLight(scarfColor)
            }
        }
    }

    private fun randomiseAnyone() {
        randomiseSkin()
        hairColor = Util.pickRandom(ChildColor.HAIR)
        if (skinTone == 0x555555) {
            hairColor = 0
        }

        val airTemp = man.getWeather().feelsLikeTemperature.safeValue
        // randomiseHat must run before the hair override below and before the scarf, edge and
        // glove colors, which read hatIndex, hoodOn and hatColor.
        randomiseHat()
        // Math.random() is below 1, so this yields 0, 1 or 2; for example 0.7 gives 2.1, truncated
        // to 2 (hair3).
        hairIndex = (HAIR_COUNT * Math.random()).toInt()
        if (hatIndex != 0 || hoodOn) {
            hairIndex = short
        }

        val scarfAngle = AngleUtils.interpolate(airTemp, 0f, 8f, 0.9f, 0f)
        scarf = Math.random() < scarfAngle

        pCoat[jacketShort] = AngleUtils.trapezoid(airTemp, -10f, 0f, 15f, 20f, 0f, 1f)
        pCoat[jacketLong] = AngleUtils.interpolate(airTemp, 5f, 16f, 1f, 0f)
        val coatAngle = AngleUtils.interpolate(airTemp, 5f, 16f, 0f, 1f)
        // Shirt gets one fifth of shirtLong's weight at every temperature.
        pCoat[shirt] = 0.2f * coatAngle
        pCoat[shirtLong] = coatAngle
        
        coatIndex = Random.weightedIndex(pCoat)
        var coatColors = ChildColor.COAT
        if (coatIndex == jacketLong) {
            coatColors = LONG_COAT_COLORS
        } 
        // coatColor is chosen here, before hatEdgeColor and glovesColor, which may copy it.
        coatColor = Util.pickRandom(coatColors)
        val pantsAngle = AngleUtils.interpolate(airTemp, 10f, 30f, 0f, 1f)
        // pants is false with probability pantsAngle; bare-legged children then get a pants color
        // from the coat palette for the pelvis and thigh.
        pants = !(Math.random() < pantsAngle)
        backpack = Math.random() < 0.1
        backpackColor = Util.pickRandom(BACKPACK_COLORS)

        val sleevesAngle = AngleUtils.interpolate(airTemp, 15f, 25f, 1f, 0.2f)
        // Both jackets always have sleeves; other coats get them by chance.
        sleeves = coatIndex == jacketLong || coatIndex == jacketShort || Math.random() < sleevesAngle
        if (!sleeves) {
            shortSleeves = Math.random() < 0.7
        }
        if (sleeves) {
            val angle = AngleUtils.interpolate(airTemp, 0f, 10f, 1f, 0f)
            collar = Math.random() < angle
        }
        // gloves is reset on every call, so a previous pick does not carry over when sleeves is
        // false.
        gloves = false
        if (sleeves) {
            val angle = AngleUtils.interpolate(airTemp, -5f, 15f, 1f, 0f)
            gloves = Math.random() < angle
        }
        var pantsColors = ChildColor.PANTS
        if (!pants) {
            pantsColors = ChildColor.COAT
        }
        pantsColor = Util.pickRandom(pantsColors)

        pShoe[shoe] = AngleUtils.interpolate(airTemp, 5f, 15f, 0.01f, 1f)
        // Boot keeps a fixed weight of 1 while the shoe weight varies with temperature.
        pShoe[boot] = 1f
        shoeIndex = Random.weightedIndex(pShoe)
        var shoeColors = BOOT_COLORS
        // Above 10 degrees the sneaker palette is used whichever of boot or shoe was picked.
        if (airTemp > 10) {
            shoeColors = ManColor.SNEAKERS
        }
        shoeColor = Util.pickRandom(shoeColors)

        // Half the time the scarf takes a random sneaker color, otherwise it matches the hat.
        scarfColor = if (Math.random() < 0.5) ManColor.SNEAKERS[(Math.random() * ManColor.SNEAKERS.size).toInt()] else hatColor

        hatEdgeColor =
        if (Math.random().toFloat() < 0.6) {
            val hsl = ColorConverter.rgbToHsl(hatColor, tempHsl)
            // Lightness moves 0.1 toward the middle: 0.8 becomes 0.7 and 0.3 becomes 0.4.
            hsl.lightness = if (hsl.lightness > 0.5f) hsl.lightness - 0.1f else hsl.lightness + 0.1f
            ColorConverter.hslToRgb(hsl)
        }
        else coatColor

        if (gloves) {
            // Gloves match either the hat or the coat, with even odds.
            glovesColor = if (Math.random().toFloat() < 0.5f) hatColor else coatColor
        }

        umbrellaBackground = Util.pickRandom(WomanColor.UMBRELLA)
    }

    private fun randomiseHat() {
        val airTemp = man.getWeather().feelsLikeTemperature.safeValue
        // index 0 stands for no hat
        pHat[0] = AngleUtils.interpolate(airTemp, 0.01f, 10f, 0f, 2f)
        pHat[PEAKED_CAP] = AngleUtils.interpolate(airTemp, 0f, 10f, 0f, 1f)
        // Baseball cap shares the peaked cap weight, and beanie below shares the cup weight.
        pHat[BASEBALL_CAP] = pHat[PEAKED_CAP]
        pHat[CUP] = AngleUtils.interpolate(airTemp, 5f, 16f, 1f, 0f)
        pHat[BEANIE] = pHat[CUP]
        pHat[USHANKA] = AngleUtils.interpolate(airTemp, -5f, 0f, 1f, 0f)

        // Only slots 0 to 5 are written above; the EDGE and SUMMER_HAT slots of pHat keep 0f.
        val hatPick = Random.weightedIndex(pHat)
        hatIndex = hatPick
        // A hood is only possible above -10 degrees, with 20 percent of the temperature weight,
        // and it replaces any picked hat.
        hoodOn = airTemp > -10 && Math.random() < 0.2 * AngleUtils.interpolate(airTemp, 20f, 30f, 1f, 0f)
        if (hoodOn) {
            hatIndex = 0
        }

        // A lowered hood never appears together with a raised hood or an ushanka.
        hoodOff = !hoodOn && hatIndex != USHANKA && Math.random() < 0.2
        // the edge depends on the hat picked before the hood override
        hatEdge = (hatPick == CUP || hatPick == BEANIE) && Math.random() < 0.5

        randomiseHatColors()
    }

    private fun randomiseHatColors() {
        if (hatIndex == USHANKA) {
            // With an ushanka, cupColor is the ushanka color made 0.1 darker in lightness; for
            // other hats cupColor keeps its previous value.
            hatColor = Util.pickRandom(ManColor.USHANKA)
            val hsl = ColorConverter.rgbToHsl(hatColor, tempHsl)
            hsl.lightness = hsl.lightness - 0.1f
            cupColor = ColorConverter.hslToRgb(hsl)
        }
        else {
            hatColor = Util.pickRandom(HAT_COLORS)
        }
    }
}
