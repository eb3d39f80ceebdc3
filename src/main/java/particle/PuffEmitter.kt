/*
 * Spawns short-lived puff sprites and animates them frame by frame. The sprites go into a separate
 * container, but each starts at the emitter's own origin. While playing, a frame ticker calls tick
 * with the elapsed milliseconds. tick counts down to the next puff, then ages, moves, grows and
 * fades every live puff, and disposes each one once its life is over. restart and doDispose remove
 * all live sprites from the container.
 */
package particle

import app.render.Vector2
import app.time.FrameTicker
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.TextureSprite

/**
 * An emitter of smoke or steam puffs: placed where the puffs start, it sends them into
 * [puffContainer], where they rise and drift with the wind, grow and fade. Puffs come every
 * [minInterval] to [maxInterval] ms, more often with a higher [intensity] and while boosting; cold
 * air makes them last longer.
 */
class PuffEmitter(private val textures: Array<SubTexture>, private val puffContainer: DisplayObjectContainer) : DisplayObjectContainer() {
    /**
     * The base speed is in pixels per second. A random speed factor from speedRange scales it for
     * each puff.
     */
    @JvmField
    var xVel = 0f
    /**
     * The value is negative, so puffs rise in the usual y-down screen coordinates. With speedRange
     * 0.5..1, vy ranges from -20 to -40 px/s.
     */
    @JvmField
    var yVel = -40f
    @JvmField
    var minInterval = 300L
    @JvmField
    var maxInterval = 600L
    /**
     * This multiplies the rate at which the countdown runs. A value of 0 or less stops new puffs,
     * but live puffs still age and fade.
     */
    @JvmField
    var intensity = 1f
    @JvmField
    var isBoosting = false
    /**
     * Gives the minimum and maximum puff size in pixels, as x and y. The size is compared against
     * the 64-pixel sprite.
     */
    @JvmField
    var sizeRange = Vector2(10f, 40f)
    @JvmField
    var speedRange = Vector2(0.5f, 1f)
    @JvmField
    var alphaScale = 1f
    private var windSpeed = 0f
    private var temperature = 10f
    private var isPlaying = false
    /**
     * Holds the milliseconds left until the next puff. A value of 0 makes the first tick emit at
     * once.
     */
    private var nextPuffMs = 0f
    private val puffs = ArrayList<Puff>()
    private val ticker = FrameTicker()
    private val tempPoint = Point3()

    private val onTick = EventListener<Event> { tick(ticker.deltaTime) }

    private class Puff(val sprite: TextureSprite, val vx: Float, val vy: Float, val size: Float, val life: Float) {
        var age = 0f
    }

    fun getDisplay(): DisplayObjectContainer = puffContainer

    fun setWindSpeed(value: Float) {
        windSpeed = value
    }

    fun setTemperature(value: Float) {
        temperature = value
    }

    /**
     * True only while playing with a positive intensity, even if the texture array is empty.
     */
    fun isEmitting(): Boolean = isPlaying && intensity > 0

    fun setPlay(value: Boolean) {
        // This guard stops the tick listener from being added twice.
        if (isPlaying == value) return
        isPlaying = value
        if (value) {
            ticker.tickEvent.addListener(onTick)
        } else {
            ticker.tickEvent.removeListener(onTick)
        }
        ticker.setRunning(value)
    }

    /**
     * Starts over: the puffs in the air are dropped and the next one comes at once.
     */
    fun restart() {
        for (puff in puffs) removePuff(puff)
        puffs.clear()
        nextPuffMs = 0f
    }

    fun tick(deltaMs: Long) {
        // Ticks that arrive after disposal are ignored.
        if (isDisposed) return
        val dt = deltaMs.toFloat()
        if (intensity > 0) {
            // The countdown runs 3 times faster while boosting. With intensity 1, a delay of 450
            // ms and 16 ms frames, the next puff comes after about 29 frames, or about 10 frames
            // while boosting.
            nextPuffMs -= dt * intensity * (if (isBoosting) 3 else 1)
            if (nextPuffMs <= 0) {
                emit()
                nextPuffMs = minInterval + (maxInterval - minInterval) * Math.random().toFloat()
            }
        }
        val iterator = puffs.iterator()
        while (iterator.hasNext()) {
            val puff = iterator.next()
            puff.age += dt
            val t = puff.age / puff.life
            // The puff is removed and disposed when its age reaches its life.
            if (t >= 1) {
                removePuff(puff)
                iterator.remove()
                continue
            }
            val sprite = puff.sprite
            // Wind adds 5 px/s of drift for each unit of windSpeed.
            sprite.x += (puff.vx + windSpeed * WIND_FACTOR) * dt / 1000
            sprite.y += puff.vy * dt / 1000
            // Growth runs from 0.3 to 1.3 times the puff's size over its life. A 40 px puff starts
            // at 40*0.3/64 = 0.1875 and ends near 40*1.3/64 = 0.8125.
            val scale = puff.size * (0.3f + t) / SPRITE_SIZE
            // The emitter's own scale is applied as well, so scaling the emitter scales its puffs
            // even though they live in another container.
            sprite.scaleX = scale * scaleX
            sprite.scaleY = scale * scaleY
            sprite.alpha = (1 - t) * alphaScale
        }
    }

    private fun emit() {
        // The countdown in tick still restarts, so an empty array simply never emits.
        if (textures.isEmpty()) return
        // Math.random() is below 1, so the index stays below textures.size.
        val sprite = TextureSprite(textures[(Math.random() * textures.size).toInt()])
        tempPoint.x = 0f
        tempPoint.y = 0f
        // The emitter's origin is carried through global coordinates into the puff container's
        // space, so the puff starts where the emitter sits.
        val global = localToGlobal(tempPoint)
        val local = puffContainer.globalToLocal(global)
        sprite.x = local.x
        sprite.y = local.y
        puffContainer.addChild(sprite)
        val speed = speedRange.x + (speedRange.y - speedRange.x) * Math.random().toFloat()
        val size = sizeRange.x + (sizeRange.y - sizeRange.x) * Math.random().toFloat()
        // Puffs last longer in cold air: 2 s at 20 °C and above, up to 4 s at -20 °C.
        val t = if (temperature.isNaN()) 10f else temperature
        // At 0 °C, (20-0)/40 = 0.5, so the puff lasts 3000 ms. A NaN temperature is treated as 10
        // °C, which gives 2500 ms.
        val life = 2000f + 2000f * ((20 - t) / 40).coerceIn(0f, 1f)
        puffs.add(Puff(sprite, xVel * speed, yVel * speed, size, life))
    }

    private fun removePuff(puff: Puff) {
        puffContainer.removeChild(puff.sprite)
        puff.sprite.dispose()
    }

    override fun doDispose() {
        // The ticker is stopped first, so no tick runs while the puffs are being removed.
        setPlay(false)
        restart()
        super.doDispose()
    }

    private companion object {
        const val WIND_FACTOR = 5f
        const val SPRITE_SIZE = 64f
    }
}
