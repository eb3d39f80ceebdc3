/*
 * Builds a lorry that carries one decoration sprite, such as pizza, milk or post, chosen by weight
 * from styleProbabilities, plus a colour style picked from that decoration's style list.
 * randomiseStyle adds the sprite to the container, and doUpdateLight then tints the body layers
 * color1 to color3 with the style colours multiplied by the light before lighting the decoration.
 * Taps play sounds tied to the decoration, and a change of direction mirrors the pizza neon logo.
 */
package yo.lib.gl.town.car

import random.RandomUtils
import app.util2.TextUtils2
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.street.WelriVex

class Lorry(welriVex: WelriVex) : Car(welriVex, "LorrySymbol") {

    companion object {
        const val blue = 0x84B8D1
        const val beigeLight = 0xECD6AF
        const val ice = 0xDBE3EA
        private const val milk = 0xF2E8CD
        private const val beigeDark = 0xC7B390
        const val brown = 0xBF8055
        private val STYLES = arrayOf(
                LorryStyle(beigeLight, beigeLight, blue),
                LorryStyle(milk, beigeLight, blue),
                LorryStyle(brown), LorryStyle(milk), LorryStyle(beigeDark)
        )

        /**
         * A LorryStyle built from one colour is used where a decoration has a single look.
         */
        private val MILK_STYLES = arrayOf(LorryStyle(ice))
        private val MEAT_STYLES = arrayOf(LorryStyle(0xB5595E), LorryStyle(beigeLight), LorryStyle(beigeDark))
        const val pink = 0xFFB4BF
        const val salad = 0xA4D2A8
        const val niceBlue = 0x4E7EAF
        private val POST_STYLES = arrayOf(
                LorryStyle(niceBlue,  blue, blue))
        private val PIZZA_STYLES = createPizzaStyles()
        private val ICE_CREAM_STYLES = arrayOf(
                LorryStyle(milk, pink, pink),
                LorryStyle(milk, salad, salad),
                LorryStyle(milk, blue, blue)
        )
        private val HOT_DOG_STYLES = arrayOf(LorryStyle(beigeDark))
        /**
         * Each post-increment below hands out the next id, so PIZZA is 0 through POST at 6, and
         * the counter ends at 7, which sizes styleProbabilities.
         */
        private var DECORATION_COUNT = 0
        val PIZZA = DECORATION_COUNT++
        val ICE_CREAM = DECORATION_COUNT++
        @JvmField
        val HOT_DOG = DECORATION_COUNT++
        @JvmField
        val BREAD = DECORATION_COUNT++
        val MILK = DECORATION_COUNT++
        val MEAT = DECORATION_COUNT++
        val POST = DECORATION_COUNT++

        private val ourDecorations: Map<Int, Decoration> = createDecorations()

        /**
         * Entries without a styles argument, such as bread, fall back to the shared STYLES list.
         */
        private fun createDecorations(): HashMap<Int, Decoration> {
            val decorations = HashMap<Int, Decoration>()

            decorations[PIZZA] = Decoration("pizza", -65.75f, -128.05f, PIZZA_STYLES)
            decorations[ICE_CREAM] = Decoration("iceCream", -70.3f, -113.65f, ICE_CREAM_STYLES)
            decorations[HOT_DOG] = Decoration("hotDog", -109.6f, -138.05f, HOT_DOG_STYLES)
            decorations[BREAD] = Decoration("bread", -66.2f, -91.9f)
            decorations[MILK] = Decoration("milk", -69.45f, -96.6f, MILK_STYLES)
            decorations[MEAT] = Decoration("meat", -75.25f, -96.9f, MEAT_STYLES)
            decorations[POST] = Decoration("post", -31.8f, -79.0f, POST_STYLES)

            return decorations
        }

        private fun createPizzaStyles(): Array<LorryStyle> {
            return arrayOf(
                    LorryStyle(milk, 0x927D58, 0x927D58),
                    LorryStyle(milk),
                    LorryStyle(beigeLight),
                    LorryStyle(beigeDark),
                    LorryStyle(milk, blue, blue),
                    LorryStyle(beigeLight, 0xD96446, 0x388D38)
            )
        }
    }

    private lateinit var style: LorryStyle
    private var decorationId = -1
    private var pizzaHonkCounter = 0
    private lateinit var decoration: Decoration
    private lateinit var decorationMc: DisplayObject

    @JvmField
    var styleProbabilities: FloatArray

    init {
        setVectorIdentityWidth(160.55f)
        addHeadlight(72f, -27f)
        // Any id not assigned below, such as ICE_CREAM, keeps a weight of 0f. The array is public,
        // so callers can change the weights before randomise reads them.
        styleProbabilities = FloatArray(DECORATION_COUNT)
        styleProbabilities[PIZZA] = 0.5f
        styleProbabilities[POST] = 0.5f
        styleProbabilities[PIZZA] = 0.5f
        styleProbabilities[MILK] = 0.5f
        styleProbabilities[MEAT] = 0.5f
        styleProbabilities[BREAD] = .5f
        styleProbabilities[HOT_DOG] = .1f
        honkSoundNames = arrayOf("honk-chrysler")
    }

    private fun updateDecorationLight() {
        // The neon logo takes airLight, while the flag and pizza layers take plain light. If none
        // of them is visible, or the sprite is not a container, the whole decoration takes light
        // instead.
        val decorationMc = decorationMc
        var handled = false
        if (decorationMc is DisplayObjectContainer) {
            val logo = decorationMc.getChildByNameOrNull("neonLogo")
            if (logo != null && logo.isVisible) {
                logo.setColorTransform(airLight)
                handled = true
            }

            val flag = decorationMc.getChildByNameOrNull("flag")
            if (flag != null && flag.isVisible) {
                flag.setColorTransform(light)
                handled = true
            }

            val pizza = decorationMc.getChildByNameOrNull("pizza");
            if (pizza != null && pizza.isVisible) {
                pizza.setColorTransform(light)
                handled = true
            }
        }

        if (!handled) {
            decorationMc.setColorTransform(light)
        }
    }

    /**
     * This reads the lateinit decorationMc, so it needs randomiseStyle to have run first. It sets
     * scaleX to 1 when direction is 2 and mirrors the logo otherwise.
     */
    private fun updateLogoDirection() {
        val decorationMc = decorationMc
        val logo = if (decorationMc is DisplayObjectContainer) decorationMc.getChildByNameOrNull("neonLogo") else null
        logo?.apply {
            scaleX = if (direction == 2) 1f else -1f
        }
    }

    override fun doTapSound() {
        // In state 1 the counter is incremented before the test, so the first tap plays
        // tarantella-02 and the second plays tarantella-03, alternating after that. In any other
        // state, tarantella-01 plays.
        if (decorationId == Companion.PIZZA) {
            val s: String = if (state == 1) {
                if (++pizzaHonkCounter % 2 == 0) "tarantella-03" else "tarantella-02"
            } else "tarantella-01"
            honk(s)
        } else if (decorationId == ICE_CREAM) {
            val s: String = if (state == 1) "entertainer-03" else "entertainer-01"
            // One tap in five plays entertainer-02 whatever the state.
            honk(if (Math.random() < 0.2) "entertainer-02" else s)
        } else if (decorationId == MILK) {
            honk("moo-" + TextUtils2.twoDigits(RandomUtils.randomInt(1, 4)))
        } else {
            super.doTapSound()
        }
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        // The same matrix v is reused for each layer, being set from the style colour and
        // multiplied by light just before it is applied. A layer missing from the symbol is
        // skipped.
        val container = container
        var c = container.getChildByNameOrNull("color1")
        if (c != null) {
            val colorTransform = v
            ColorMatrixUtil.setOffsetFromInt(colorTransform, style.color1)
            ColorMatrixUtil.multiply(colorTransform, light)
            c.setColorTransform(colorTransform)
        }
        c = container.getChildByNameOrNull("color2")
        if (c != null) {
            val colorTransform = v
            ColorMatrixUtil.setOffsetFromInt(colorTransform, style.color2)
            ColorMatrixUtil.multiply(colorTransform, light)
            c.setColorTransform(colorTransform)
        }

        c = container.getChildByNameOrNull("color3")
        if (c != null) {
            val colorTransform = v
            ColorMatrixUtil.setOffsetFromInt(colorTransform, style.color3)
            ColorMatrixUtil.multiply(colorTransform, light)
            c.setColorTransform(colorTransform)
        }
        updateDecorationLight()
    }

    override fun randomise() {
        // doUpdateLight reads the lateinit style and decorationMc, so the style is drawn before
        // the base randomise runs.
        randomiseStyle()
        super.randomise()
    }

    fun randomiseStyle() {
        val scale = landscapeVectorScale * 0.85f

        val spriteTree = welriVex.actorsSpriteTree
        decorationId = RandomUtils.randomIndex(styleProbabilities)
        // The cast throws if the drawn id has no entry in ourDecorations.
        val decoration = ourDecorations[decorationId] as Decoration
        this.decoration = decoration
        style = RandomUtils.randomElement(decoration.styles)
        // The symbol name is "Lorry" followed by the capitalised decoration name.
        val decorationMc = spriteTree.requireDisplayObject("Lorry" + TextUtils2.capitalize(decoration.name))
        this.decorationMc = decorationMc
        decorationMc.x = decoration.x * scale
        decorationMc.y = decoration.y * scale
        val container = container
        container.addChild(decorationMc)
        // The pizza sprite's logo and flag are each shown half the time. Without the flag, the
        // logo's y grows by 8 * scale, which is 6.8 at a landscape scale of 1.
        if (decorationId == PIZZA) {
            val logo = (decorationMc as DisplayObjectContainer).getChildByName("neonLogo")
            logo.isVisible = Math.random() < .5

            val flag = (decorationMc as DisplayObjectContainer).getChildByName("flag")
            flag.isVisible = Math.random() < .5
            if (!flag.isVisible) {
                logo.y += 8 * scale
            }
        }
    }

    /**
     * This only sets the id, the decoration and the style, with a null style drawn at random from
     * that decoration's list. It neither creates nor adds a decoration sprite.
     */
    fun setDecorationAndStyle(decorationId: Int, style: LorryStyle?) {
        this.decorationId = decorationId
        this.decoration = ourDecorations[decorationId] as Decoration
        this.style = style ?: RandomUtils.randomElement(this.decoration.styles)
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            // Assigning the same direction again does not touch the logo.
            if (direction == value) return
            super.direction = value
            updateLogoDirection()
        }

    private class Decoration @JvmOverloads constructor(var name: String, var x: Float, var y: Float, var styles: Array<LorryStyle> = STYLES)
}
