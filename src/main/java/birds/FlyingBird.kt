package birds

import app.time.DelayTimer
import random.RandomSource
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.TextureSprite
import sound.SoundManager

/**
 * A flock of [count] birds flapping through [frames] across a flight area of the container (set
 * by setFlightArea, inside the margins), at [speed] px per tick; a bird that leaves the area comes
 * back on the other side at a new height. Played, the flock moves; its colour transform goes to
 * every bird (ctvUpdated).
 */
class FlyingBird(private val frames: Array<SubTexture>, val soundManager: SoundManager) : DisplayObjectContainer() {
    private class Flyer(val sprite: TextureSprite, var frame: Float, val flapSpeed: Float, val dy: Float)

    private val flyers = ArrayList<Flyer>()
    private val timer = DelayTimer(33)
    private var areaWidth = 0f
    private var areaHeight = 0f
    private var count = 0
    private var type = "crow"
    var marginX = 0f
    var marginY = 0f
    var speed = 1f

    init {
        requestColorTransform()
        timer.changeEvent.add { tick() }
    }

    fun setType(value: String) {
        type = value
    }

    fun setFlightArea(width: Float, height: Float) {
        areaWidth = width
        areaHeight = height
    }

    fun setCount(value: Int) {
        count = value
        while (flyers.size > count) removeChild(flyers.removeAt(flyers.size - 1).sprite)
        while (flyers.size < count) addFlyer(RandomSource.nextFloat() * areaWidth)
    }

    /** Spreads the birds over the flight area. */
    fun launch() {
        for (flyer in flyers) removeChild(flyer.sprite)
        flyers.clear()
        setCount(count)
    }

    fun setPlay(value: Boolean) {
        timer.setRunning(value && frames.isNotEmpty())
    }

    fun ctvUpdated() {
        applyColorTransform()
        for (flyer in flyers) flyer.sprite.setColorTransform(colorTransform)
    }

    private fun addFlyer(x: Float) {
        if (frames.isEmpty()) return
        val sprite = TextureSprite(frames[0])
        sprite.x = x
        sprite.y = randomY()
        sprite.setColorTransform(colorTransform)
        addChild(sprite)
        val rnd = RandomSource.instance
        flyers.add(Flyer(sprite, rnd.nextFloat() * frames.size, 0.3f + rnd.nextFloat() * 0.2f, rnd.nextFloat() - 0.5f))
    }

    private fun randomY(): Float = marginY + RandomSource.nextFloat() * (areaHeight - 2 * marginY).coerceAtLeast(0f)

    private fun tick() {
        for (flyer in flyers) {
            val sprite = flyer.sprite
            flyer.frame = (flyer.frame + flyer.flapSpeed) % frames.size
            sprite.setTexture(frames[flyer.frame.toInt()])
            sprite.x += speed
            sprite.y += flyer.dy * speed * 0.2f
            if (sprite.x > areaWidth + marginX) {
                sprite.x = -marginX
                sprite.y = randomY()
            }
        }
    }

    override fun doDispose() {
        timer.stop()
        timer.changeEvent.removeAll()
        super.doDispose()
    }
}
