/*
 * Holds a pedestrian's look (skin, colours, hat or helmet, glasses, mask, umbrella style, sitting
 * posture) and keeps the armature's bones in step with it. buildArmature mirrors the side-view
 * armatures and records the primary hand side. Afterwards, doAfterArmatureChange and
 * enterSitPosture call reflectUmbrellaState, which swaps the free hand for the umbrella-holding
 * hand and builds the umbrella content only once. The randomise helpers fill the look from chance,
 * from the owning Man's weather and from the landscape's location and context.
 */
package yo.lib.gl.town.man

import random.RandomUtils
import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.color.HslColor
import rs.lib.mp.pixi.DisplayObjectContainer
import app.util3.Utils
import yo.lib.gl.creature.CreatureBody

open class ManBody : CreatureBody {
    @JvmField
    protected val man: Man
    @JvmField
    var backpack = false
    @JvmField
    protected var hasHelmet = false
    @JvmField
    var helmetGlass = false
    @JvmField
    var helmetVisor = false
    private var invisibleMan = false
    @JvmField
    protected var medMask = false
    @JvmField
    var newspaper = false
    @JvmField
    protected var primaryHandSide: String? = null
    @JvmField
    var sitFrontPostureCount = 0
    var v = ColorMatrixUtil.create()
    /**
     * -1 means not chosen yet; randomiseSkin fills it only in that case.
     */
    @JvmField
    var skinTone = -1
    @JvmField
    var skinColor = 0xffffff
    @JvmField
    var hairColor = 0xffffff
    @JvmField
    var hatIndex = -1
    @JvmField
    var hatColor = -1
    @JvmField
    var coatColor = 0xffffff
    @JvmField
    var shirtColor = 0xffffff
    @JvmField
    var shoeColor = 0xffffff
    @JvmField
    var umbrellaBackground = 0xffffff
    @JvmField
    var umbrellaForeground = 0xffffff
    @JvmField
    var umbrellaStyle = "plain"
    @JvmField
    var primaryHandBehavior = -1
    /**
     * -1 lets randomiseSitPosture pick a random posture below sitFrontPostureCount.
     */
    @JvmField
    var sitFrontPostureIndex = -1
    /**
     * -1 means no newspaper posture exists, so no newspaper is ever shown.
     */
    @JvmField
    var sitFrontPostureNewspaperIndex = -1
    @JvmField
    protected var glasses = -1
    /** Scratch colour for the hat-edge shades. */
    @JvmField
    protected val tempHsl = HslColor()

    constructor(man: Man, armatureFactory: ArmatureFactory) : super(man, armatureFactory) {
        this.man = man
    }

    /**
     * Posture frames are named by their index, so index 2 jumps to frame "2". The umbrella is
     * reapplied because the armature has just changed.
     */
    private fun enterSitPosture(index: Int) {
        this.selectArmature("SitFront")
        val armature = this.requireCurrentArmature()
        armature.animation.gotoAndStop("" + index)
        this.reflectUmbrellaState()
    }

    /**
     * Returns the darker 0x555555 with probability blmPercent, read as a fraction from 0 to 1, and
     * 0xffffff otherwise. Without location info the result is always 0xffffff.
     */
    private fun randomiseSkinToneColor(): Int {
        val info = man.landscapeView.landscape.context.getLocation().info
        val isBlack = if (info != null) Math.random() < info.blmPercent else false
        var color = 0xffffff
        if (isBlack) {
            color = 0x555555
        }
        return color
    }

    /**
     * Requires a "plain" child, or the !! throws. Any other style hides that child; only the plain
     * style is tinted with umbrellaBackground.
     */
    private fun updateUmbrellaBody(target: DisplayObjectContainer) {
        val isPlain = Utils.equalsNullSafe(umbrellaStyle, "plain")
        val plain = target.getChildByNameOrNull("plain")!!
        plain.isVisible = isPlain
        if (isPlain) {
            ColorMatrixUtil.tint(plain.requestColorTransform(), umbrellaBackground)
            plain.applyColorTransform()
        }
    }

    protected fun addHelmet(head: Bone) {
        val helmet = head.addShallowDob("helmet") as DisplayObjectContainer
        head.addWithLight(helmet, "color", hatColor)
        if (helmetVisor) {
            head.addDob(helmet, "visor")
        }
        if (helmetGlass) {
            head.addDob(helmet, "glass")
        }
    }

    /**
     * Every armature except Front, Back and SitFront is mirrored by negating scaleX; Profile is
     * one of them.
     */
    override fun buildArmature(name: String): Armature {
        val armature = this.armatureFactory.buildArmature(name)
        this.primaryHandSide = this.getPrimaryHandSide(armature)
        if (!Utils.equalsNullSafe(name, "Front") && !Utils.equalsNullSafe(name, "Back") && !Utils.equalsNullSafe(name, "SitFront")) {
            val scaleX = armature.getDisplay().scaleX
            armature.getDisplay().scaleX = scaleX * -1
        }
        return armature
    }

    /**
     * Each new armature gets the umbrella state reapplied.
     */
    override fun doAfterArmatureChange() {
        if (this.currentArmature == null) {
            throw RuntimeException("Armature is null")
        }
        this.reflectUmbrellaState()
    }

    protected open fun doCreateUmbrellaContent(bone: Bone, target: DisplayObjectContainer?) {
        val body = bone.addDob(target, "body") as DisplayObjectContainer
        bone.addDob(target, "handle")
        updateUmbrellaBody(body)
    }

    /**
     * Only the Front armature holds with the right hand; every other armature uses the left.
     */
    protected fun getPrimaryHandSide(armature: Armature): String {
        return if (Utils.equalsNullSafe(armature.name, "Front")) "Right" else "Left"
    }

    /**
     * Profile uses the primary hand. The others take the side opposite the current armature's
     * primary side: Front gives "HandLeft" and Back gives "HandRight".
     */
    protected open fun getUmbrellaSideHandName(armature: Armature): String {
        if (armature.name == "Profile") {
            return getPrimaryHandName(armature)
        }
        val side = getPrimaryHandSide(this.requireCurrentArmature())
        val handSide = if (side == "Left") "Right" else "Left"
        return "Hand$handSide"
    }

    open fun randomise() {
        // About one man in 200 is made invisible.
        this.invisibleMan = (Math.random() < 0.005)
        this.randomiseSkin()
    }

    /**
     * 20% of men get plain glasses and skip the weather roll. The rest get sun glasses with a
     * chance of 0.3 for clear skies, 0.2 for fair, 0.1 for partlyCloudy and 0.05 for anything
     * else. A clear sky therefore gives 0.8 × 0.3 = 0.24 overall. A failed roll leaves glasses as
     * they were.
     */
    protected fun randomiseGlasses() {
        if ((Math.random() < 0.2)) {
            this.glasses = GLASSES
            return
        }
        val sky = man.getWeather().sky
        var CLEAR_GLASS_CHANCE = 0.3f
        var FAIR_GLASS_CHANCE = 0.2f
        var CLOUDY_GLASS_CHANCE = 0.1f
        var RAINY_GLASS_CHANCE = 0.05f
        var chance = CLEAR_GLASS_CHANCE
        if (Utils.equalsNullSafe(sky.clouds.value, "clear")) {
            chance = CLEAR_GLASS_CHANCE
        } else if (Utils.equalsNullSafe(sky.clouds.value, "fair")) {
            chance = FAIR_GLASS_CHANCE
        } else if (Utils.equalsNullSafe(sky.clouds.value, "partlyCloudy")) {
            chance = CLOUDY_GLASS_CHANCE
        } else {
            chance = RAINY_GLASS_CHANCE
        }
        if (Math.random() < chance) {
            this.glasses = SUN_GLASSES
        }
    }

    protected fun randomiseMedMask() {
        val context = man.landscapeView.context
        // Short-circuiting means medMaskChance is read only when masks are enabled; if it is null
        // then, the !! throws.
        medMask = context.isMedMaskEnabled() && Math.random() < context.medMaskChance!!
    }

    /**
     * A newspaper appears only when one is requested and a newspaper posture is set. Otherwise the
     * fixed index or a random one is used, and any Newspaper bone is hidden.
     */
    fun randomiseSitPosture(makeNewspaper: Boolean = false) {
        newspaper = (makeNewspaper && sitFrontPostureNewspaperIndex != -1)
        var index : Int
        if (newspaper) {
            index = sitFrontPostureNewspaperIndex
        }
        else {
            index = sitFrontPostureIndex
            if (index == -1) {
                index = RandomUtils.randomInt(0, sitFrontPostureCount)
            }
        }
        enterSitPosture(index)
        val newspaperBone = this.requireCurrentArmature().findBoneOrNull("Newspaper")
        newspaperBone?.setVisible(newspaper)
    }

    protected fun randomiseSkin() {
        if (skinTone != -1) return
        skinTone = randomiseSkinToneColor()
    }

    /**
     * The umbrella shows only when it is selected and the man can hold one. The hand on the
     * umbrella side is hidden while it shows. A sitting armature without that hand hides the right
     * forearm and shoulder instead. With no HandUmbrella bone there is nothing more to do. An
     * Umbrella bone, when present, becomes the host, and an "umbrella" container is found or added
     * on it.
     */
    fun reflectUmbrellaState() {
        if (this.currentArmature == null) return
        val isOn = man.isUmbrellaSelected && man.canHoldUmbrella
        val armature = this.requireCurrentArmature()
        val isSit = this.currentArmature != null && armature.name == "SitFront"
        var newBone = armature.findBoneOrNull(this.getUmbrellaSideHandName(armature))
        if (newBone != null) {
            newBone.isVisible = !isOn
        } else if (isSit) {
            armature.findBone("ForearmRight").setVisible(!isOn)
            armature.findBone("ShoulderRight").setVisible(!isOn)
        }
        var bone = armature.findBoneOrNull("HandUmbrella")
        if (bone == null) {
            return
        }
        bone.isVisible = isOn
        newBone = armature.findBoneOrNull("Umbrella")
        if (newBone != null) {
            newBone.isVisible = isOn
            bone = newBone
        }
        val umbrellaChild = bone.getFbChildByName("umbrella")
        var umbrella: DisplayObjectContainer? = null
        var parent: DisplayObjectContainer? = null
        if (umbrellaChild != null) {
            parent = bone.getDisplay() as DisplayObjectContainer
            umbrella = parent.getChildByNameOrNull("umbrella") as DisplayObjectContainer?
            if (umbrella == null) {
                umbrella = bone.addShallowDob("umbrella") as DisplayObjectContainer
            }
        }
        // A "body" already under the umbrella or the host display means the content exists, so
        // repeated calls never build it twice.
        if (umbrella?.getChildByNameOrNull("body") != null) return
        parent = bone.getDisplay() as DisplayObjectContainer
        if (parent.getChildByNameOrNull("body") != null) return
        doCreateUmbrellaContent(bone, umbrella)
    }

    fun selectHelmet() {
        hatIndex = 0
        hasHelmet = true
    }

    protected open fun getPrimaryHandName(armature: Armature): String {
        return "Hand" + getPrimaryHandSide(armature)
    }

    fun hasHelmet(): Boolean {
        return hasHelmet
    }

    companion object {
        @JvmField
        val ARMATURE_NAMES = arrayOf("Profile", "Front", "Back")
        val ADULT_ARMATURE_NAMES = arrayOf("Profile", "Front", "Back", "SitFront")
        const val SIT_ARMATURE = "Sit"
        const val BIKE_ARMATURE = "Bike"
        /**
         * Each constant takes the counter's current value and then increments it, so HAND_MOTION
         * is 0, HAND_DOWN is 1 and the count ends at 2.
         */
        @JvmField
        protected var HAND_BEHAVIOR_COUNT = 0
        @JvmField
        val HAND_MOTION = HAND_BEHAVIOR_COUNT++
        @JvmField
        val HAND_DOWN = HAND_BEHAVIOR_COUNT++
        var GLASSES_COUNT = 0
        /**
         * Numbered the same way: GLASSES is 0, SUN_GLASSES is 1, and glasses = -1 means none.
         */
        val GLASSES = GLASSES_COUNT++
        val SUN_GLASSES = GLASSES_COUNT++
    }
}
