/*
 * Builds a bus whose body colours are drawn at construction and which, when hippie is set, places
 * HippoFlower, HippoPacific or HippoHeart sprites on fixed plates the first time it is staged. The
 * sprites are kept in a list so doUpdateLight can tint each with the current light, and taps play
 * a hippie sound in place of the base car sound.
 */
package yo.lib.gl.town.car

import random.RandomUtils
import app.util2.TextUtils2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.street.WelriVex
import kotlin.math.PI

/**
 * Decorations are added only when hippie is already true at stage time, so it has to be set before
 * then. They are made on the first stage add only and kept when the bus is put back on stage.
 */
class Hippobus(welriVex: WelriVex) : Car(welriVex, "HippobusSymbol") {
    @JvmField
    var hippie = false
    private var decorations: ArrayList<DisplayObject>? = null

    override fun doStageAddedBeforeLight() {
        // The list is assigned before the loop, so a later stage add finds it non-null and keeps
        // the children already added.
        if (!hippie || decorations != null) return
        // Plate offsets use the landscape scale times 0.85. For example, plate (-44, -37) at a
        // landscape scale of 1 lands at (-37.4, -31.45), while plate.scale is applied unscaled.
        val scale = landscapeVectorScale * 0.85f
        decorations = ArrayList()
        val n = DECORATION_PLATES.size
        for (i in 0 until n) {
            // The fifth plate, at (72, -31), is left empty about one time in five.
            if (i == 4 && Math.random() < 0.2) continue
            val decorationPlate = DECORATION_PLATES[i]
            // The flower has weight 1.0 against 0.1 for each other symbol.
            val decorationIndex = RandomUtils.randomIndex(DECORATION_PROBABILITIES)
            val name = DECORATION_SYMBOLS[decorationIndex]
            val mc = (welriVex.actorsSpriteTree.requireDisplayObject(name))
            mc.x = decorationPlate.x * scale
            mc.y = decorationPlate.y * scale
            mc.scaleX = decorationPlate.scale
            mc.scaleY = decorationPlate.scale
            // Indexes follow DECORATION_SYMBOLS: 2 and 1 are only tilted, while the else branch is
            // the flower, whose color layers are tinted.
            when (decorationIndex) {
                // random tilt of up to 60 degrees either way
                2 -> mc.rotation = RandomUtils.randomFloat(-1.0471976f, 1.0471976f)

                1 -> mc.rotation = RandomUtils.randomFloat(-1.0471976f, 1.0471976f)

                else -> {
                    val c = mc as DisplayObjectContainer
                    c.getChildByName("color1").setColorLight(RandomUtils.randomElement(PRIMARY_HIPPIE_FLOWER_COLORS))
                    c.getChildByName("color2").setColorLight(RandomUtils.randomElement(HIPPIE_FLOWER_COLORS))
                    c.getChildByName("color3").setColorLight(if (Math.random() < 0.5) RandomUtils.randomElement(HIPPIE_FLOWER_COLORS) else 0xffffff)
                    // The angle is converted from degrees by PI / 180, giving any rotation from 0
                    // up to a full turn.
                    mc.rotation = (Math.random() * 360 * PI / 180).toFloat()
                }
            }
            checkNotNull(decorations).add(mc)
            addChild(mc)
        }
    }

    override fun doTapSound() {
        if (hippie) {
            startSound("hippi-" + TextUtils2.twoDigits(RandomUtils.randomInt(1, 4)), 1f)
        } else super.doTapSound()
    }


    override fun doUpdateLight() {
        super.doUpdateLight()

        // decorations is null when hippie was false at stage time, so nothing is tinted then.
        decorations?.let {
            for (o in it) {
                o.setColorTransform(light)
            }
        }
    }

    companion object {
        private const val BIEGE = 0xE4D9C8
        private val DOUBLE_COLORS = intArrayOf(0xE3D1C0, 0xD3BFA1, 0x98CCE7, 0x98CDB2)
        private val BODY_ONLY_COLORS = intArrayOf(0x5AE3FC, 0x6991BE, 0x98CCE7, 0xFC8482, 0xE95C5C, 0x95CD69, 0xF5CE92)
        private val DECORATION_PLATES = arrayOf(
            HippoDecorationPlate(-44f, -37f, 0.75f),
            HippoDecorationPlate(-12f, -35f, 1.0f),
            HippoDecorationPlate(19f, -34f, .65f),
            HippoDecorationPlate(48f, -41f, .65f),
            HippoDecorationPlate(72f, -31f, .57f)
        )
        private val DECORATION_SYMBOLS = arrayOf("HippoFlower", "HippoPacific", "HippoHeart")
        private val DECORATION_PROBABILITIES = floatArrayOf(1.0f, 0.1f, 0.1f)
        private val PRIMARY_HIPPIE_FLOWER_COLORS = intArrayOf(0xa0dbee, 0xa0dbee, 0xc0bfdf, 0xfcc825, 0xf0c3c3, 0xfce025)
        private val HIPPIE_FLOWER_COLORS = intArrayOf(0xc0bfdf, 0xfff9c6, 0xfcc825, 0xa0dbee, 0xf0c3c3, 0xffe92c, 0xceeae7, 0xffffff, 0xffffff)

        private const val HEART_INDEX = 2
        private const val PACIFIC_INDEX = 1
    }

    init {
        setVectorIdentityWidth(183f)
        addHeadlight(87f, -33f)
        // About four buses in five get a beige color1 with a random color2, and the rest use one
        // DOUBLE_COLORS entry for both.
        if (Math.random() < 0.8) {
            color1 = 0xE4D9C8
            color2 = RandomUtils.randomElement(BODY_ONLY_COLORS)
        } else {
            color1 = RandomUtils.randomElement(DOUBLE_COLORS)
            color2 = color1
        }
        honkSoundNames = CarSound.CUTE
    }
}
