/*
 * Draws a strip of cloud sprites along the bottom of the sky when the current or incoming weather
 * has fair, partly cloudy or mostly cloudy clouds. Weather deltas drive updateVisibility, which
 * shows or hides the container and picks a seed phase from the moment's time. The resulting
 * invalidation leads to doValidate, which lays out the five lazily built, reused sprites from that
 * phase, tints them and fades them with brightness.
 */
package app.weather.sky

import sky.SkyComponent
import app.sky.SkyModel
import app.time.DateTimeUtil
import random.RandomIndexSequence
import random.RandomUtils
import random.SeededRandom
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureSprite
import skystate.SkyDelta
import kotlin.math.PI

class CloudSprites(sky: SkyModel, private val atlas: TextureAtlas) : SkyComponent(sky) {
    /**
     * NaN means no seed has been chosen yet. It is cleared whenever the clouds are hidden, so the
     * next showing picks a fresh seed.
     */
    private var phase: Float = Float.NaN
    private val sprites: Lazy<Array<TextureSprite>> = lazy { createSprites() }
    private val container: DisplayObjectContainer = DisplayObjectContainer()
    private var myAmbientColor: Int = 0xffffff
    private var myLightColor: Int = 0xffffff

    init {
        addChild(container)
    }

    private fun getSprites(): Array<TextureSprite> = sprites.value

    private fun tintSprite(sprite: TextureSprite) {
        // Top vertices get the full light blend, bottom vertices none; swapped when the sprite is flipped vertically
        val isVflipped = sprite.scaleY < 0
        val topLeftIndex = if (isVflipped) 2 else 0
        val topRightIndex = if (isVflipped) 3 else 1
        val bottomLeftIndex = if (isVflipped) 0 else 2
        val bottomRightIndex = if (isVflipped) 1 else 3
        // The stage's shared scratch transform is filled and copied per corner, so this needs the
        // component on a stage; checkNotNull throws otherwise.
        val ct = checkNotNull(stage).tempColorTransform
        ColorMatrixUtil.fillBlend(ct, myAmbientColor, myLightColor, 1f)
        sprite.setColorTransformAt(topLeftIndex, ct)
        sprite.setColorTransformAt(topRightIndex, ct)
        ColorMatrixUtil.fillBlend(ct, myAmbientColor, myLightColor, 0f)
        sprite.setColorTransformAt(bottomLeftIndex, ct)
        sprite.setColorTransformAt(bottomRightIndex, ct)
    }

    private fun updateVisibility() {
        val weather = skyContext.momentModel.weather
        val sky = weather.sky
        val clouds = sky.clouds.value
        val cloudsNext = sky.cloudsNext.value
        var v = clouds == "fair" || clouds == "partlyCloudy" || clouds == "mostlyCloudy"
        // While an overcast transition is under way (phase not 1), clouds also show if the
        // incoming cloud value is one of the three.
        if (weather.sky.getOvercastTransitionPhase() != 1f
            && (cloudsNext == "fair" || cloudsNext == "partlyCloudy" || cloudsNext == "mostlyCloudy")
        ) {
            v = true
        }
        container.isVisible = v
        if (!v) {
            phase = Float.NaN
            return
        }
        if (phase.isNaN()) {
            val time = skyContext.momentModel.moment.getTime()
            // Averages a time-based seed with the day count's position in a 1000-day cycle; e.g.
            // 12345.5 days gives 345.5 / 1000 = 0.3455 for the second term.
            phase = (RandomUtils.seedFromTime(time, 15.0f) + DateTimeUtil.toDays(time) % 1000 / 1000) / 2
            invalidate()
        } else {
            invalidate()
        }
    }

    override fun onEvent(e: DeltaEvent) {
        val value = e.data as SkyDelta
        val delta = value.weather
        if (value.all) {
            updateVisibility()
            return
        }
        if (delta == null) return
        if (delta.all || delta.sky) {
            updateVisibility()
        } else if (delta.time) {
            invalidate()
        }
    }

    private fun updateLight() {
        myAmbientColor = skyContext.light.getAmbientColor()
        myLightColor = skyContext.skyGradient.getColorAt(4500f)

        val n = container.children.size
        for (i in 0 until n) {
            tintSprite(container.getChildAt(i) as TextureSprite)
        }
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) return
        updateVisibility()
    }

    override fun doValidate() {
        layoutSprites(phase)
        updateLight()
        // Brightness 0 gives alpha 0.2, brightness 1 gives 1.0, and brightness 0.5 gives 0.6.
        container.alpha = 0.2f + 0.8f * skyState.brightness
    }
    fun layoutSprites(seed: Float) {
        // The same sprite objects are reused, so they are detached first and re-added only when
        // they fit.
        container.removeChildren()
        val r = SeededRandom(seed)
        val sprites = getSprites()
        val count = sprites.size
        val spriteRand = RandomIndexSequence(count, count, count, seed)

        // All randomness comes from r and spriteRand, both built from seed, in a fixed draw order.
        // Adding or reordering r.next() calls changes the layout for every phase.
        var x = 0f
        for (i in 0 until count) {
            val sprite = sprites[spriteRand.next()]

            // Draws 0 to 1 give a scale of 1 to 1.4 on both axes, applied before the sign flips.
            val f = (1 + r.next() * 0.4).toFloat()
            sprite.scaleX = f
            sprite.scaleY = f
            val flipX = r.next() > 0.5
            val flipY = r.next() > 0.5
            if (flipX) {
                sprite.scaleX = -sprite.scaleX
            }
            if (flipY) {
                sprite.scaleY = -sprite.scaleY
            }
            // A draw of 0 gives -10 degrees and a draw of 1 gives 10 degrees, converted to
            // radians.
            sprite.rotation = ((r.next() * 20 - 10) * PI / 180).toFloat()
            // A draw of 0 steps back 0.2 sprite widths so clouds overlap, and a draw of 1 steps
            // forward 0.8 widths. Placement stops once x passes the component width.
            x += ((r.next() - 0.2) * sprite.width).toFloat()
            if (x > width) break
            sprite.x = x + sprite.width / 2
            // Because of the centred pivot, the sprite sits on the bottom edge and is then lifted
            // 20 to 60 units.
            sprite.y = height - sprite.height / 2 + (-20 - r.next() * 40).toFloat()
            container.addChild(sprite)
            x += sprite.width
            if (x > width) break
        }
    }

    private fun createSprites(): Array<TextureSprite> {
        val array = spriteNames
        val length = array.size
        val result = ArrayList<TextureSprite>()
        for (i in 0 until length) {
            val texture = array[i]
            val region = atlas.findRegion(texture)
            val sprite = TextureSprite(region)
            // Centred pivots make rotation and flips turn about the middle, and x and y name the
            // sprite's centre.
            sprite.pivotX = sprite.width / 2
            sprite.pivotY = sprite.height / 2
            result.add(sprite)
        }
        return result.toTypedArray()
    }

    companion object {
        /**
         * Atlas region names; their count caps how many clouds one layout can hold.
         */
        private val spriteNames = arrayOf("a1", "b", "c", "c2", "j")
    }


}
