/*
 * Picks a random outfit for a gentleman figure from the felt temperature and his role, then layers
 * matching display pieces onto the bones of each armature it builds. randomise runs first and
 * fills the private outfit fields: it reads the weather, then runs randomiseBefore, one
 * role-specific routine and randomiseAfter, which fills whatever is still -1. buildArmature later
 * reads those fields to dress the armature. For the bear, Moroz and Claus roles it skips clothing
 * and adds a whole-body costume skin instead. Hat, coat, hair, hand item and shoe choices are
 * integer indices from counters in the companion object, and the pHat, pCoat and pShoe arrays hold
 * per-index weights that are passed to RandomUtils.weightedIndex.
 */
package yo.lib.gl.town.man

import random.RandomUtils
import random.WeightedRandom

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone

import app.util.Tuple

import app.util2.AngleUtils

import textutil.equalsNullSafe

import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point3

open class GentlemanBody(private val gentleman: Gentleman, armatureFactory: ArmatureFactory) : ManBody(gentleman, armatureFactory) {
    private var baldHair = false
    private var bodyChest = false
    private var bowTie = false
    private var buttons = false
    /**
     * One of TSHIRT, SHIRT_LONG, JACKET, COAT or WINTER_JACKET (0 to 4). addBody picks the torso
     * layers from it, and randomiseAfter derives the pelvis flag from it.
     */
    private var coatIndex = 0
    private var haveBeard = false
    private var haveMoustache = false
    /**
     * Felt temperature copied in randomise. Every probability curve in this class reads it, so it
     * must be set before any randomise helper runs.
     */
    private var myTemperature = 0f
    private var pants = false
    private var pelvis = false
    private var scarf = false
    private var shirtChest = false
    private var shirtCollar = false
    private var stripedTShirt = false
    private var tie = false
    /**
     * HAIR (0) or BALD (1), chosen by randomiseHair using the shared pHat buffer.
     */
    private var hairIndex = HAIR
    /**
     * Weight arrays are sized by the companion counters: pHat has 11 slots (0 for no hat, 1 to 10
     * for the hats), pCoat has 5 and pShoe has 3. randomiseHair also reuses pHat for hair weights,
     * so each user clears it with fill(0f) first.
     */
    private val pHat = FloatArray(HAT_COUNT)
    private val pCoat = FloatArray(COAT_COUNT)
    private var scarfColor = 0xFFFFFF
    private var bowTieColor = 0x555555
    private var stripeColor = 0xFFFFFF
    /**
     * -1 leaves the choice to randomiseAfter. 0 leaves the arm bare, and SLEEVE_LONG (1) or
     * SLEEVE_SHORT (2) add sleeve layers in addHand.
     */
    private var sleeves = -1
    /**
     * Like socks below: -1 means not chosen yet, 0 means none and 1 means worn. Only the value 1
     * draws a layer.
     */
    private var gloves = -1
    private var glovesColor = 0xFFFFFF
    /**
     * Public so its odds can be replaced. randomiseAfter calls next() only while handItem is still
     * -1.
     */
    var handItemRandomiser: WeightedRandom<Int>
    /**
     * -1 means not chosen yet, 0 means empty hands, and any other value is DIPLOMAT, PORTFEL or
     * VIOLIN.
     */
    private var handItem = -1
    private val handItemColor = 0xFFFFFF
    private var pantsColor = 0xFFFFFF
    private var socks = -1
    private var socksColor = 0xFFFFFF
    /**
     * Only the SHOE slot is ever given a weight in this class. BOOT and SHOE2 keep the zero the
     * array starts with.
     */
    private val pShoe = FloatArray(SHOE_COUNT)
    /**
     * BOOT is drawn by addLeg with no shoe layer, and with no leg skin when pants are worn.
     */
    private var shoeIndex = BOOT

    init {
        // Weights are 0.8 for empty hands (0), 0.1 for DIPLOMAT and 0.02 each for PORTFEL and
        // VIOLIN; together they sum to 0.94.
        handItemRandomiser = WeightedRandom<Int>(
            arrayOf(
                Tuple(0.8f, 0),
                Tuple(0.1f, DIPLOMAT),
                Tuple(0.02f, PORTFEL),
                Tuple(0.02f, VIOLIN)
            )
        )
        // Sitting-front posture settings handed to the inherited fields.
        sitFrontPostureCount = SIT_FRONT_POSTURE_COUNT
        sitFrontPostureNewspaperIndex = SIT_FRONT_POSTURE_NEWSPAPER_INDEX
    }

    /**
     * The hat starts empty, and with 25% odds it becomes one of the allowed hats: the ushanka
     * always, plus the cap and summer hat above 15 degrees. Because hatIndex is then no longer -1,
     * the randomiseHat call below only picks the hat colour.
     */
    private fun addBear(armature: Armature) {
        val hats: MutableList<Int> = ArrayList<Int>()
        hats.add(USHANKA)
        if (myTemperature > 15) {
            hats.add(CAP)
            hats.add(SUMMER_HAT)
        }
        hatIndex = 0
        if (Math.random() < 0.25) {
            val list = hats.toTypedArray()
            hatIndex = RandomUtils.randomElement(list)
        }

        randomiseHat()

        // Uses findBone rather than findBoneOrNull, so the bear armature is expected to have all
        // three of these bones.
        hideExtraBones(armature)

        addSkin(armature, BEAR_SKIN)

        // addHat returns null when nothing matched, including index 0, so the scale and shift only
        // apply to a real hat.
        val hatDob = addHat(armature.findBone("Head"))
        if (hatDob != null) {
            // The ushanka is scaled 1.3 and other hats 1.5. The fixed BEAR_HAT_SHIFT offset is
            // multiplied by the gentleman's vectorScale so that it follows the figure's size.
            val scale = if (hatIndex == USHANKA) 1.3f else 1.5f
            hatDob.scaleX = scale
            hatDob.scaleY = scale

            hatDob.x += BEAR_HAT_SHIFT.x * gentleman.vectorScale
            hatDob.y += BEAR_HAT_SHIFT.y * gentleman.vectorScale
        }
    }

    /**
     * Adds torso layers to the Body bone from coatIndex and the flag fields. A t-shirt and a long
     * shirt share the "tshirt" base; the striped t-shirt adds stripes in stripeColor, and the long
     * shirt adds its own "shirtLong" layer after it.
     */
    private fun addBody(armature: Armature) {
        val bone = armature.findBone("Body")
        val bodyDob = bone.getDisplay() as DisplayObjectContainer
        if (coatIndex == COAT) {
            bone.addWithLight("coat", coatColor)
        }
        if (coatIndex == WINTER_JACKET) {
            bone.addWithLight("winterJacket", coatColor)
        }
        if (coatIndex == JACKET) {
            bone.addWithLight("jacket", coatColor)
        }
        if (coatIndex == TSHIRT || coatIndex == SHIRT_LONG) {
            bone.addWithLight("tshirt", coatColor)
        }
        if ((coatIndex == TSHIRT || coatIndex == SHIRT_LONG) && stripedTShirt) {
            bone.addWithLight("tShirtStripes", stripeColor)
        }
        if (coatIndex == SHIRT_LONG) {
            bone.addWithLight("shirtLong", coatColor)
        }
        if (shirtCollar) {
            bone.addWithLight("shirtCollar", coatColor)
        }
        if (shirtChest) {
            bone.addWithColor("shirtChest", shirtColor)
        }
        if (bodyChest) {
            bone.addWithLight("bodyChest", skinTone)
        }
        if (tie) {
            bone.addDobOrNull("tie")
        }
        if (bowTie) {
            bone.addWithColor("bowTie", bowTieColor)
        }
        if (scarf) {
            addScarf(armature)
        }
        if (buttons) {
            bone.addDobOrNull("buttons")
        }
        // The pelvis is drawn for t-shirt, long shirt and jacket, the same coats that set the
        // pelvis flag in randomiseAfter. On SitFront it is skipped here because buildArmature
        // colours the PelvisFront bone through addPelvisFront instead.
        if (!equalsNullSafe(armature.name, "SitFront") && (coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET)) {
            bone.addWithLight("pelvis", pantsColor)
        }
    }

    /**
     * Forces skin tone and hair colour, hides the hand-down and umbrella bones, and adds the claus
     * layer to every bone. It then draws the face with a fixed beard and moustache on top.
     */
    private fun addClaus(armature: Armature) {
        skinTone = 0xFFFFFF
        hairColor = 0xEEEEEE
        hideExtraBones(armature)
        addSkin(armature, CLAUS_SKIN)
        val headBone = armature.findBone("Head")
        addFace(headBone)
        headBone.addWithColor("beard", hairColor)
        headBone.addWithColor("moustache", hairColor)
    }

    /**
     * Draws skin and brows first, then glasses or sunglasses according to the inherited glasses
     * value, then the medical mask when medMask is set.
     */
    private fun addFace(headBone: Bone) {
        headBone.addWithLight("skin", skinTone)
        headBone.addWithColor("brow", hairColor)
        if (glasses == GLASSES) {
            headBone.addDobOrNull("glasses")
        } else if (glasses == SUN_GLASSES) {
            headBone.addDobOrNull("sunglasses")
        }
        if (medMask) {
            headBone.addDobOrNull("medMask")
        }
    }

    /**
     * hairIndex HAIR draws full hair. The separate baldHair flag, set only after BALD was picked,
     * adds the "baldHair" layer. Beard and moustache are independent of both.
     */
    private fun addHair(headBone: Bone) {
        if (hairIndex == HAIR) {
            headBone.addWithColor("hair", hairColor)
        }
        if (baldHair) {
            headBone.addWithColor("baldHair", hairColor)
        }
        if (haveBeard) {
            headBone.addWithColor("beard", hairColor)
        }
        if (haveMoustache) {
            headBone.addWithColor("moustache", hairColor)
        }
    }

    /**
     * Dresses one side: Left, Right, Down or Umbrella. If a Hand bone exists and it is the primary
     * side with a behaviour other than HAND_MOTION, it is hidden and nothing more is drawn.
     * Otherwise the hand item is attached. When no Hand bone exists, the Shoulder bone, with its
     * Forearm, takes its place; if neither bone exists, the method returns.
     */
    private fun addHand(armature: Armature, handSide: String) {
        var handBone = armature.findBoneOrNull("Hand$handSide")
        var shoulderBone: Bone? = null
        var foreArmBone: Bone? = null
        if (handBone != null) {
            if (primaryHandBehavior != HAND_MOTION && equalsNullSafe(primaryHandSide, handSide)) {
                handBone.isVisible = false
                return
            }
            if (handItem == DIPLOMAT) {
                handBone.addWithLight("diplomat", handItemColor)
            }
            if (handItem == PORTFEL) {
                handBone.addWithLight("portfel", handItemColor)
            }
            if (handItem == VIOLIN) {
                handBone.addWithLight("violin", handItemColor)
            }
        } else {
            shoulderBone = armature.findBoneOrNull("Shoulder$handSide")
            if (shoulderBone != null) {
                foreArmBone = armature.findBone("Forearm$handSide")
                handBone = shoulderBone
            }
        }
        if (handBone == null) {
            return
        }

        // Glove colour replaces skin only on the separate shoulder and forearm bones. The two
        // other layouts below always use skinTone.
        skinColor = skinTone
        if (gloves == 1) {
            skinColor = glovesColor
        }
        // Separate shoulder and forearm bones: bare shoulder skin appears only for sleeves 0 or
        // short, and long sleeves also cover the forearm.
        if (shoulderBone != null) {
            if (sleeves == SLEEVE_LONG) {
                shoulderBone.addWithLight("sleeve", coatColor)
            }
            if (sleeves == SLEEVE_SHORT) {
                shoulderBone.addWithLight("shortSleeve", coatColor)
            }
            if (sleeves == 0 || sleeves == SLEEVE_SHORT) {
                shoulderBone.addWithLight("skin", skinColor)
            }
            if (sleeves == SLEEVE_LONG && foreArmBone != null) {
                foreArmBone.addWithLight("sleeve", coatColor)
            }
            if (foreArmBone != null) {
                foreArmBone.addWithLight("skin", skinColor)
            }
        } else if (handBone!!.getFbChildByName("shoulder") != null) {
            val shoulderDob = handBone.addShallowDob("shoulder") as DisplayObjectContainer
            val forearmDob = handBone.addShallowDob("forearm") as DisplayObjectContainer
            if (sleeves == SLEEVE_LONG) {
                handBone.addWithLight(shoulderDob, "sleeve", coatColor)
            } else if (sleeves == SLEEVE_SHORT) {
                handBone.addWithLight(shoulderDob, "shortSleeve", coatColor)
            }
            handBone.addWithLight(shoulderDob, "skin", skinTone)
            if (sleeves == SLEEVE_LONG) {
                handBone.addWithLight(forearmDob, "sleeve", coatColor)
            }
            handBone.addWithLight(forearmDob, "skin", skinTone)
        } else {
            // Single hand bone with no shoulder child: the sleeve, if any, goes first and the skin
            // after it.
            if (sleeves == SLEEVE_LONG) {
                handBone!!.addWithLight("sleeve", coatColor)
            } else if (sleeves == SLEEVE_SHORT) {
                handBone!!.addWithLight("shortSleeve", coatColor)
            }
            handBone!!.addWithLight("skin", skinTone)
        }
    }

    private fun addHands(armature: Armature) {
        // HandDown is shown only when the primary behaviour is HAND_DOWN, and is then dressed like
        // any other hand. Left, Right and Umbrella are always attempted, and addHand skips
        // whichever bones are missing.
        val downBone = armature.findBoneOrNull("HandDown")
        if (downBone != null) {
            downBone.isVisible = primaryHandBehavior == HAND_DOWN
            if (downBone.isVisible) {
                addHand(armature, "Down")
            }
        }
        addHand(armature, "Left")
        addHand(armature, "Right")
        addHand(armature, "Umbrella")
    }

    /**
     * Scans indices 1 to 10, skipping 0 (no hat), and returns the added display for the matching
     * index. The summer hat keeps its own colours, while other hats are tinted with hatColor. The
     * helmet is only considered when no hat matched, and null is returned in that case.
     */
    private fun addHat(headBone: Bone): DisplayObject? {
        val n = HAT_NAMES.size
        for (i in 1..<n) {
            val name = HAT_NAMES[i]
            if (hatIndex == i) {
                return if (i == SUMMER_HAT) {
                    headBone.addDobOrNull(name)
                } else {
                    headBone.addWithColor(name, hatColor)
                }
            }
        }
        if (hasHelmet) {
            addHelmet(headBone)
        }
        return null
    }

    /**
     * Face first, then hair, then hat, all on the Head bone.
     */
    private fun addHead(armature: Armature) {
        val headBone = armature.findBone("Head")
        addFace(headBone)
        addHair(headBone)
        addHat(headBone)
    }

    /**
     * With a Thigh bone, the pants go on it and later layers go straight onto the Leg bone,
     * because legDob stays null. Without a Thigh bone, a thigh display tinted with pantsColor and
     * a shallow "leg" container are added to the Leg bone, and the remaining layers go into that
     * container.
     */
    private fun addLeg(armature: Armature, legSide: String) {
        val legBone = armature.findBone("Leg$legSide")
        var legDob: DisplayObjectContainer? = null
        val thighBone = armature.findBoneOrNull("Thigh$legSide")
        if (thighBone != null) {
            thighBone.addWithLight(null, "pants", pantsColor)
        } else {
            legBone.addDob("thigh").setColorLight(pantsColor)
            legDob = legBone.addShallowDob("leg") as DisplayObjectContainer
        }
        if (pants) {
            legBone.addWithLight(legDob, "pants", pantsColor)
        }
        // Skin shows for SHOE (1) and SHOE2 (2), or whenever pants are off. For example, BOOT with
        // pants draws only the pants layer on this bone.
        if (shoeIndex == SHOE || shoeIndex == SHOE2 || !pants) {
            legBone.addWithLight(legDob, "skin", skinTone)
        }
        if (socks == 1) {
            legBone!!.addWithColor(legDob, "sock", socksColor)
        }
        if (shoeIndex == SHOE) {
            legBone!!.addWithColor(legDob, "shoe", shoeColor)
        }
        if (shoeIndex == SHOE2) {
            legBone!!.addWithColor(legDob, "shoe2", shoeColor)
        }
    }

    private fun addLegs(armature: Armature) {
        addLeg(armature, "Left")
        addLeg(armature, "Right")
    }

    /**
     * Like addClaus, but the hand-down and umbrella bones stay visible. For this role the umbrella
     * holds the moroz display, supplied by doCreateUmbrellaContent.
     */
    private fun addMoroz(armature: Armature) {
        skinTone = 0xFFFFFF
        hairColor = 0xEEEEEE
        addSkin(armature, MOROZ_SKIN)
        val headBone = armature.findBone("Head")
        addFace(headBone)
        headBone.addWithColor("beard", hairColor)
        headBone.addWithColor("moustache", hairColor)
    }

    /**
     * The PelvisFront bone is shown only when the pelvis flag is set, which randomiseAfter does
     * for t-shirt, long shirt and jacket.
     */
    private fun addPelvisFront(armature: Armature) {
        val bone = armature.findBone("PelvisFront")
        val pelvisDisplay = bone.getDisplay() as DisplayObject
        val visible = pelvis
        bone.isVisible = visible
        if (visible) {
            pelvisDisplay.setColorLight(pantsColor)
        }
    }

    /**
     * On the Front, Back and SitFront armatures the scarf hangs from the Head bone; on any other
     * armature it goes on Body.
     */
    private fun addScarf(armature: Armature) {
        var name = "Body"
        if (equalsNullSafe(armature.name, "Front") || equalsNullSafe(armature.name, "Back") || equalsNullSafe(
                armature.name,
                "SitFront"
            )
        ) {
            name = "Head"
        }
        armature.findBone(name).addWithLight("scarf", scarfColor)
    }

    /**
     * Offers the named costume display to every bone of the armature in index order.
     */
    private fun addSkin(armature: Armature, name: String) {
        val bones = armature.getBones()
        val n = bones.size
        for (i in 0..<n) {
            bones.get(i).addDobOrNull(name)
        }
    }

    /**
     * Returns an unnormalised weight for one coat type by passing the temperature to
     * AngleUtils.mapClamped. Coat and winter jacket share the 5..16 onto 1..0 mapping, t-shirt
     * uses 18..25 onto 0..1, long shirt 15..25 onto 1..0 and jacket 8..15 onto 0..1. Any other
     * index gets 0.
     */
    private fun getCoatP(coat: Int): Float {
        val coatIntensity =
            AngleUtils.mapClamped(myTemperature, 5f, 16f, 1f, 0f)
        if (coat == COAT) {
            return coatIntensity
        }
        if (coat == WINTER_JACKET) {
            return coatIntensity
        }
        if (coat == TSHIRT) {
            return AngleUtils.mapClamped(myTemperature, 18f, 25f, 0f, 1f)
        }
        if (coat == SHIRT_LONG) {
            return AngleUtils.mapClamped(myTemperature, 15f, 25f, 1f, 0f)
        }
        return if (coat == JACKET) AngleUtils.mapClamped(myTemperature, 8f, 15f, 0f, 1f) else 0f
    }

    /**
     * Hides the hand-down, umbrella-hand and umbrella bones so they do not show over a costume.
     */
    private fun hideExtraBones(armature: Armature) {
        armature.findBone("HandDown").isVisible = false
        armature.findBone("HandUmbrella").isVisible = false
        armature.findBone("Umbrella").isVisible = false
    }

    /**
     * Fills only the choices still marked -1 and derives the dependent flags, so role routines may
     * preset any of them. A carried item turns an unset behaviour into HAND_DOWN. Sleeves come
     * before gloves because gloves read them, and socks come last because they read shoeIndex and
     * pants.
     */
    private fun randomiseAfter() {
        randomiseGlasses()
        randomiseMedMask()
        if (handItem == -1) {
            handItem = handItemRandomiser.next()
        }
        if (primaryHandBehavior == -1) {
            primaryHandBehavior = HAND_MOTION
            if (handItem != 0) {
                primaryHandBehavior = HAND_DOWN
            }
        }
        if (coatIndex == COAT) {
            buttons = Math.random() < 0.5
        }
        if (sleeves == -1) {
            randomiseSleeves()
        }
        if (gloves == -1) {
            randomiseGloves()
        }
        // A collar adds the bare "bodyChest" layer, and a tie or bow tie adds the "shirtChest"
        // layer in addBody.
        if (shirtCollar) {
            bodyChest = true
        }
        if (tie || bowTie) {
            shirtChest = true
        }
        pelvis = coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET
        if (socks == -1) {
            randomiseSocks()
        }
    }

    /**
     * Default outfit. Coat weights come from getCoatP, with the t-shirt weight multiplied by 4.
     * T-shirts take child coat colours and other coats take man coat colours.
     */
    private fun randomiseAnyone() {
        randomiseHat()
        pCoat.fill(0f)
        pCoat[COAT] = getCoatP(COAT)
        pCoat[WINTER_JACKET] = getCoatP(WINTER_JACKET)
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoat[JACKET] = getCoatP(JACKET)
        pCoat[TSHIRT] = 4 * getCoatP(TSHIRT)
        coatIndex = RandomUtils.weightedIndex(pCoat)
        val allowedCoatColors = if (coatIndex == TSHIRT) ChildColor.COAT else ManColor.COAT
        coatColor = ColorUtil.pickRandom(allowedCoatColors as IntArray)
        // A coat always gets a tie. A jacket under a hat that allows it gets a tie half the time,
        // otherwise a bow tie 90% of the time. A jacket with neither gets a shirt collar.
        if (coatIndex == COAT) {
            tie = true
        } else if (coatIndex == JACKET) {
            if (canWearHatWithTie()) {
                tie = 0.5 < Math.random()
                if (!tie) {
                    bowTie = 0.1 < Math.random()
                    bowTieColor = ColorUtil.pickRandom(ManColor.BOW_TIE)
                }
            }
            if (!tie && !bowTie) {
                shirtCollar = true
            }
        } else if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5
            stripedTShirt = Math.random() < 0.1
            stripeColor = ColorUtil.pickRandom(ChildColor.COAT)
        } else if (coatIndex == SHIRT_LONG) {
            shirtCollar = Math.random() < 0.5
        }
        // The scarf chance is half the value mapped from 0..8 onto 1..0. Its colour is either a
        // scarf colour or the hat colour, with even odds.
        val scarfP = AngleUtils.mapClamped(myTemperature, 0f, 8f, 1f, 0f)
        scarf = Math.random() < 0.5 * scarfP
        val bgColor = if (Math.random() < 0.5) ColorUtil.pickRandom(ManColor.SCARF) else hatColor
        scarfColor = bgColor

        // pants
        pants = true
        // Only a t-shirt can go without pants, decided by randomisePants. Bare legs then get a
        // child coat colour for the shorts instead of a pants colour.
        if (coatIndex == TSHIRT) {
            pants = randomisePants()
        }
        val pAllowedPantsColors = if (pants) ManColor.PANTS else ChildColor.COAT
        pantsColor = ColorUtil.pickRandom(pAllowedPantsColors as IntArray)

        // shoes
        val pShoeBoot = AngleUtils.mapClamped(myTemperature, 5f, 15f, 0.01f, 1f)
        // Only pShoe[SHOE] is set here. Shoe colours come from sneakers above 10 degrees and
        // business shoes otherwise.
        pShoe[SHOE] = pShoeBoot
        shoeIndex = RandomUtils.weightedIndex(pShoe)
        val shoesColors = if (myTemperature > 10)
            ManColor.SNEAKERS
        else
            ManColor.BUSINESS_SHOES
        shoeColor = ColorUtil.pickRandom(shoesColors as IntArray)
    }

    /**
     * Skin is chosen before hair because randomiseHair checks skinTone.
     */
    private fun randomiseBefore() {
        randomiseSkin()
        randomiseHair()
        randomiseUmbrella()
    }

    /**
     * Slot 0 (no hat) gets a weight mapped from the temperature, next to a fixed 1 for the cup and
     * 0.5 for the military hat. The coat is either a long shirt or a t-shirt.
     */
    private fun randomiseBiker() {
        pHat.fill(0f)
        pHat[0] = AngleUtils.mapClamped(myTemperature, 5f, 25f, 0f, 1f)
        pHat[CUP] = 1f
        pHat[MILITARY_HAT] = 0.5f

        hatIndex = RandomUtils.weightedIndex(pHat)
        if (hatColor == -0x1) {
            hatColor = 0x303030
        }

        pCoat.fill(0f)
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoat[TSHIRT] = getCoatP(TSHIRT)
        coatIndex = RandomUtils.weightedIndex(pCoat)
        coatColor = 0x303030

        pants = randomisePants()
        pantsColor = 0x303030

        shoeIndex = SHOE2
        shoeColor = ColorUtil.pickRandom(ManColor.BUSINESS_SHOES)
    }

    /**
     * Fixed look: no hat 10% of the time and the summer hat otherwise, a striped t-shirt with a
     * collar, no pants, and sneakers.
     */
    private fun randomiseBubba() {
        hatIndex = if ((Math.random() < 0.1)) 0 else SUMMER_HAT
        coatIndex = TSHIRT
        coatColor = ColorUtil.pickRandom(ManColor.BUBBA_TSHIRT)
        shirtCollar = true
        stripedTShirt = true
        stripeColor = ColorUtil.pickRandom(ManColor.BUBBA_STRIPES)

        pants = false
        pantsColor = 0xEEEEEE

        shoeIndex = SHOE
        shoeColor = ColorUtil.pickRandom(ManColor.SNEAKERS)
    }

    /**
     * Weights are given to the hat, cylinder and cap, and only pCoat[COAT] gets a coat weight.
     * After the coat is picked, the tie is rolled again: a tie with 50% odds, otherwise a bow tie
     * 90% of the time. shirtChest follows whichever was chosen.
     */
    private fun randomiseCapitalist() {
        pHat.fill(0f)
        pHat[HAT] = AngleUtils.mapClamped(myTemperature, 5f, 25f, 1f, 0f)
        pHat[CYLINDER] = AngleUtils.mapClamped(myTemperature, 5f, 25f, 1f, 0f)
        pHat[CAP] = AngleUtils.mapClamped(myTemperature, -5f, 10f, 0f, 1f)

        hatIndex = RandomUtils.weightedIndex(pHat)
        if (hatColor == -0x1) {
            hatColor = ColorUtil.pickRandom(ManColor.BUSINESS_HAT)
        }

        pCoat.fill(0f)
        pCoat[COAT] = getCoatP(COAT)
        coatIndex = RandomUtils.weightedIndex(pCoat)
        coatColor = ColorUtil.pickRandom(ManColor.COAT)
        if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5
            if (!shirtCollar) {
                tie = 0.5 < Math.random()
            }
        }
        if (Math.random() < 0.5) {
            tie = true
        } else {
            bowTie = 0.1 < Math.random()
        }
        shirtChest = tie || bowTie

        pants = true
        pantsColor = ColorUtil.pickRandom(ManColor.PANTS)

        shoeIndex = SHOE
        shoeColor = ColorUtil.pickRandom(ManColor.BUSINESS_SHOES)
    }

    /**
     * Bare arms (sleeves 0) never get gloves. Otherwise the chance is the value mapped from -5..15
     * onto 1..0, and the glove colour matches the hat or the coat with even odds.
     */
    private fun randomiseGloves() {
        gloves = 0
        if ((sleeves != 0)) {
            val glovesP = AngleUtils.mapClamped(myTemperature, -5f, 15f, 1f, 0f)
            gloves = if ((Math.random() < glovesP)) 1 else 0
        }
        if ((gloves != 0)) {
            glovesColor = if ((Math.random() < 0.5)) hatColor else coatColor
        }
    }

    /**
     * Hair colour is drawn from ManColor.HAIR and set to 0 when skinTone is 0x555555. The hair
     * weights 0.9 and 0.1 go into pHat slots 0 and 1 with every other slot cleared, and a bald man
     * gets the baldHair layer half the time.
     */
    private fun randomiseHair() {
        // hair
        val elements = ManColor.HAIR
        hairColor = RandomUtils.randomElement(elements as IntArray)
        if (skinTone == 0x555555) {
            hairColor = 0
        }
        pHat.fill(0f)
        pHat[HAIR] = 0.9f
        pHat[BALD] = 0.1f

        hairIndex = RandomUtils.weightedIndex(pHat)
        if (hairIndex == BALD) {
            baldHair = (Math.random() < 0.5)
        }
        haveBeard = (Math.random() < 0.1)
        haveMoustache = (Math.random() < 0.1)

        hairColor = ColorUtil.pickRandom(elements as IntArray)
        if (skinTone == 0x555555) {
            hairColor = 0
        }
    }

    /**
     * A hat is chosen only while hatIndex is -1, so callers can preset it. Weights are filled only
     * for role 0; for any other role every slot stays 0. After the pick, getNoHatP may still reset
     * the index to 0.
     */
    private fun randomiseHat() {
        if (hatIndex == -1) {
            pHat.fill(0f)
            if (gentleman.role == 0) {
                pHat[MILITARY_HAT] = 0.5f
                pHat[HAT] = AngleUtils.mapClamped(myTemperature, 5f, 16f, 1f, 0f)
                pHat[CAP] = AngleUtils.mapClamped(myTemperature, -5f, 10f, 0f, 1f)
                val hatP = AngleUtils.mapClamped(myTemperature, 10f, 25f, 0f, 1f)
                pHat[BASEBALL_CAP] = hatP
                pHat[PANAMA] = hatP
                pHat[PEAKED_HAT] = hatP
                pHat[SUMMER_HAT] = AngleUtils.mapClamped(myTemperature, 20f, 25f, 0f, 1f)
                pHat[CUP] = AngleUtils.mapClamped(myTemperature, 5f, 16f, 1f, 0f)
                pHat[USHANKA] = AngleUtils.mapClamped(myTemperature, -5f, 0f, 1f, 0f)
            }
            hatIndex = RandomUtils.weightedIndex(pHat)
            val noHatP = getNoHatP()
            if ((Math.random() < noHatP)) {
                hatIndex = 0
            }
        }
        // The default colour set covers the baseball cap, panama, peaked hat, summer hat and no
        // hat. A military hat takes military colours 20% of the time.
        var hatColors = ManColor.BASEBALL_CAP

        if (hatIndex == CYLINDER || hatIndex == HAT || hatIndex == CAP) {
            hatColors = ManColor.BUSINESS_HAT
        } else if (hatIndex == MILITARY_HAT) {
            hatColors = ManColor.BUSINESS_HAT
            if (Math.random() < 0.2) {
                hatColors = ManColor.MILITARY
            }
        } else if (hatIndex == USHANKA || hatIndex == CUP) {
            hatColors = ManColor.USHANKA
        }

        hatColor = ColorUtil.pickRandom(hatColors as IntArray)
    }

    /**
     * Returns true with the chance mapped from 10..30 onto 1..0. Callers use false for bare legs
     * with shorts.
     */
    private fun randomisePants(): Boolean {
        val pantsP = AngleUtils.mapClamped(myTemperature, 10f, 30f, 1f, 0f)
        return ((Math.random() < pantsP))
    }

    /**
     * Every coat gets long sleeves except the t-shirt, which gets bare arms 20% of the time and
     * short sleeves otherwise.
     */
    private fun randomiseSleeves() {
        sleeves = SLEEVE_LONG
        val sleeveShortP = 0.2
        if (coatIndex == TSHIRT) {
            sleeves = if ((Math.random() < sleeveShortP)) 0 else SLEEVE_SHORT
        }
    }

    /**
     * Because && binds tighter than ||, socks are considered only for SHOE, or for SHOE2 without
     * pants. Otherwise socks stays -1 and addLeg draws none. When considered, socks are worn with
     * 30% odds.
     */
    private fun randomiseSocks() {
        // socks
        if (!(shoeIndex == SHOE || (shoeIndex == SHOE2) && !pants)) {
            return
        }
        socks = if ((Math.random() < 0.3)) 1 else 0
        socksColor = ColorUtil.pickRandom(ManColor.SOCKS)
    }

    /**
     * One military colour, warp, is shared by the coat and pants, and by the hat when the
     * condition below holds. The hat is the military hat 90% of the time. Coat weights are those
     * of randomiseAnyone without the jacket.
     */
    private fun randomiseSoldier() {
        val warp = ColorUtil.pickRandom(ManColor.MILITARY)

        hatIndex = if ((Math.random() < 0.1)) 0 else MILITARY_HAT
        if (hatColor != -0x1) {
            hatColor = warp
        }

        // coat
        pCoat.fill(0f)
        pCoat[COAT] = getCoatP(COAT)
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoat[TSHIRT] = 4 * getCoatP(TSHIRT)
        coatIndex = RandomUtils.weightedIndex(pCoat)
        coatColor = warp
        if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5
            if (!shirtCollar) {
                tie = 0.5 < Math.random()
            }
        }

        // pants
        pants = true
        pantsColor = warp

        // shoes
        shoeIndex = SHOE
        shoeColor = ColorUtil.pickRandom(ManColor.BUSINESS_SHOES)
    }

    /**
     * One summer colour dresses the jacket, pants and shoes. Four hats get equal weight, and the
     * local hatIndex holds that pick until the no-hat roll writes the field. A bow tie is added
     * with 20% odds; otherwise the jacket gets a collar.
     */
    private fun randomiseSummerCostume() {
        val warp = ColorUtil.pickRandom(ManColor.SUMMER_COSTUME)

        pHat.fill(0f)
        pHat[HAT] = 1f
        pHat[PANAMA] = 1f
        pHat[CAP] = 1f
        pHat[SUMMER_HAT] = 1f
        val hatIndex = RandomUtils.weightedIndex(pHat)
        this.hatIndex = (if ((Math.random() < getNoHatP())) 0 else hatIndex)
        if (hatColor != -0x1) {
            hatColor = warp
        }

        coatIndex = JACKET
        coatColor = warp
        bowTie = 0.8 < Math.random()
        bowTieColor = ColorUtil.pickRandom(ManColor.BOW_TIE)
        if (!bowTie) {
            shirtCollar = true
        }
        pants = true
        pantsColor = warp
        shoeIndex = SHOE
        shoeColor = warp
    }

    /**
     * Fixed military hat, long shirt or t-shirt by temperature, and SHOE2, all in the same fixed
     * colour. Pants come from randomisePants.
     */
    private fun randomiseTrainEngineer() {
        hatIndex = MILITARY_HAT
        if (hatColor == -0x1) {
            hatColor = 0x303030
        }

        pCoat.fill(0f)
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoat[TSHIRT] = getCoatP(TSHIRT)
        coatIndex = RandomUtils.weightedIndex(pCoat)
        coatColor = 0x303030
        pants = randomisePants()
        pantsColor = 0x303030
        shoeIndex = SHOE2
        shoeColor = 0x303030
    }


    /**
     * Removes any bear, moroz or claus display found among each bone's display children, so
     * regular roles show none of the costume layers.
     */
    private fun removeSkins(armature: Armature) {
        val bones = armature.getBones()
        val n = bones.size
        for (i in 0..<n) {
            val bone = bones[i]
            val parent = bone.getDisplay()
            if (parent is DisplayObjectContainer) {
                val m = SKINS.size
                for (j in 0..<m) {
                    val skinDob = parent.getChildByNameOrNull(SKINS[j])
                    if (skinDob != null && skinDob.parent != null) {
                        skinDob.parent!!.removeChild(skinDob)
                    }
                }
            }
        }
    }

    /**
     * Costume roles get only their costume pass and return early. Every other role has its costume
     * layers removed, then receives head, body, the SitFront pelvis, hands and legs in that order.
     */
    override fun buildArmature(name: String): Armature {
        val armature = super.buildArmature(name)
        val role = gentleman.role
        if (role == Gentleman.BEAR) {
            addBear(armature)
            return armature
        }
        if (role == Gentleman.MOROZ) {
            addMoroz(armature)
            return armature
        }
        if (role == Gentleman.CLAUS) {
            addClaus(armature)
            return armature
        }
        removeSkins(armature)
        addHead(armature)
        addBody(armature)
        if (equalsNullSafe(armature.name, "SitFront")) {
            addPelvisFront(armature)
        }
        addHands(armature)
        addLegs(armature)
        return armature
    }

    /**
     * The Moroz role puts its own "moroz" display in the umbrella; every other role uses the
     * inherited content.
     */
    override fun doCreateUmbrellaContent(bone: Bone, container: DisplayObjectContainer?) {
        if (gentleman.role == Gentleman.MOROZ) {
            bone.addDob(container, "moroz")
        } else {
            super.doCreateUmbrellaContent(bone, container)
        }
    }

    /**
     * Gives "HandDown" for HAND_DOWN, otherwise "Hand" plus the side, for example "HandLeft".
     */
    override fun getPrimaryHandName(a: Armature): String {
        return if (primaryHandBehavior == HAND_DOWN) "HandDown" else "Hand" + getPrimaryHandSide(a)
    }

    /**
     * On Profile and Front the umbrella uses the primary hand. On other armatures it uses the
     * opposite side of the current armature's primary side, so a primary Left gives "HandRight".
     * checkNotNull throws IllegalStateException when currentArmature is null.
     */
    override fun getUmbrellaSideHandName(a: Armature): String {
        return if (equalsNullSafe(a.name, "Profile") || equalsNullSafe(a.name, "Front")) getPrimaryHandName(a)
        else "Hand" + if ((getPrimaryHandSide(checkNotNull(currentArmature)) == "Left")) "Right" else "Left"
    }

    /**
     * Costume roles return right after the temperature is read, so none of the outfit fields are
     * randomised for them.
     */
    override fun randomise() {
        val weather = gentleman.getWeather()
        myTemperature = weather.feelsLikeTemperature.safeValue

        val role = gentleman.role
        if (role == Gentleman.BEAR || role == Gentleman.MOROZ || role == Gentleman.CLAUS) {
            return
        }
        randomiseBefore()


        if (gentleman.role == Gentleman.CAPITALIST) {
            randomiseCapitalist()
        } else if (gentleman.role == Gentleman.SOLDIER) {
            randomiseSoldier()
        } else if (gentleman.role == Gentleman.BUBBA) {
            randomiseBubba()
        } else if (gentleman.role == Gentleman.SUMMER_COSTUME) {
            randomiseSummerCostume()
        } else if (gentleman.role == Gentleman.BIKER) {
            randomiseBiker()
        } else if (gentleman.role == Gentleman.TRAIN_ENGINEER) {
            randomiseTrainEngineer()
        } else {
            randomiseAnyone()
        }

        randomiseAfter()
    }

    /**
     * False for the cap, cup, baseball cap, panama, military hat and peaked hat. True for no hat,
     * hat, ushanka, cylinder and summer hat.
     */
    private fun canWearHatWithTie(): Boolean {
        return hatIndex != CAP && hatIndex != CUP && hatIndex != BASEBALL_CAP && hatIndex != PANAMA
                && hatIndex != MILITARY_HAT && hatIndex != PEAKED_HAT
    }

    /**
     * Returns 0.8 times the value mapped from 0..30 onto 0..1, so the chance of going without a
     * hat grows with the temperature.
     */
    private fun getNoHatP(): Float {
        val warmP = AngleUtils.mapClamped(myTemperature, 0f, 30f, 0f, 1f)
        return 0.8f * warmP
    }

    private fun randomiseUmbrella() {
        umbrellaBackground = ColorUtil.pickRandom(ManColor.UMBRELLA)
    }


    companion object {
        const val BEAR_SKIN: String = "bear"
        const val MOROZ_SKIN: String = "moroz"
        const val CLAUS_SKIN: String = "claus"

        /**
         * Names removed by removeSkins; they must match the names that addSkin is given.
         */
        private val SKINS = arrayOf(
            GentlemanBody.BEAR_SKIN,
            GentlemanBody.MOROZ_SKIN,
            GentlemanBody.CLAUS_SKIN
        )

        const val SIT_FRONT_POSTURE_COUNT: Int = 9
        const val SIT_FRONT_POSTURE_NEWSPAPER_INDEX: Int = 5

        /**
         * Offset added to the bear's hat after it has been multiplied by vectorScale.
         */
        private val BEAR_HAT_SHIFT = Point3(-5.25f, -3.5874999f)

        /**
         * Post-increment counters assign HAIR 0 and BALD 1, leaving HAIR_COUNT at 2.
         */
        private var HAIR_COUNT = 0
        private val HAIR: Int = HAIR_COUNT++
        private val BALD: Int = HAIR_COUNT++

        // index 0 means no hat
        private var HAT_COUNT = 1
        /**
         * CUP gets 1 through to SUMMER_HAT at 10, leaving HAT_COUNT at 11, which matches the 11
         * HAT_NAMES entries. addHat looks up names by these values, so the two orders must stay
         * aligned.
         */
        private val CUP: Int = HAT_COUNT++
        private val CAP: Int = HAT_COUNT++
        private val HAT: Int = HAT_COUNT++
        private val USHANKA: Int = HAT_COUNT++
        private val BASEBALL_CAP: Int = HAT_COUNT++
        private val CYLINDER: Int = HAT_COUNT++
        private val PANAMA: Int = HAT_COUNT++
        private val MILITARY_HAT: Int = HAT_COUNT++
        private val PEAKED_HAT: Int = HAT_COUNT++
        val SUMMER_HAT: Int = HAT_COUNT++
        private val HAT_NAMES: Array<String> = arrayOf<String>(
            "no", "cup", "cap", "hat", "ushanka",
            "baseballHat", "cylinder", "panama",
            "militaryHat", "peakedHat", "summerHat"
        )

        private var COAT_COUNT = 0
        /**
         * TSHIRT 0, SHIRT_LONG 1, JACKET 2, COAT 3 and WINTER_JACKET 4, with COAT_COUNT ending at
         * 5.
         */
        private val TSHIRT: Int = COAT_COUNT++
        private val SHIRT_LONG: Int = COAT_COUNT++
        private val JACKET: Int = COAT_COUNT++
        private val COAT: Int = COAT_COUNT++
        private val WINTER_JACKET: Int = COAT_COUNT++


        var SLEEVE_LONG: Int = 1
        /**
         * A sleeves value of 0 means bare arms and -1 means not chosen yet.
         */
        var SLEEVE_SHORT: Int = 2

        // index 0 means empty hands
        private var HAND_ITEM_COUNT = 1
        /**
         * DIPLOMAT is 1, PORTFEL 2 and VIOLIN 3; 0 means empty hands.
         */
        val DIPLOMAT: Int = HAND_ITEM_COUNT++
        val PORTFEL: Int = HAND_ITEM_COUNT++
        val VIOLIN: Int = HAND_ITEM_COUNT++

        private var SHOE_COUNT = 0
        /**
         * BOOT is 0, SHOE 1 and SHOE2 2, with SHOE_COUNT ending at 3.
         */
        private val BOOT: Int = SHOE_COUNT++
        private val SHOE: Int = SHOE_COUNT++
        private val SHOE2: Int = SHOE_COUNT++
    }
}
