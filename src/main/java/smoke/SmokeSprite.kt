package smoke

import app.time.DelayTimer
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureSprite
import kotlin.random.Random

/**
 * Chimney smoke: puffs drawn from [textures] rise from the sprite's origin, swell, drift with the
 * wind and fade. Cold air makes thicker, longer-lived smoke. While playing a puff is let out every
 * [EMIT_MS]; fadeIn/fadeOut stop or restart the flow and let the puffs in the air finish,
 * show/hideImmediately do it at once.
 */
class SmokeSprite(private val textures: Array<SubTexture>) : DisplayObjectContainer() {
    constructor(textures: Array<Texture>) : this(Array(textures.size) { SubTexture(textures[it]) })

    private class Puff(val sprite: TextureSprite, var ageMs: Float, var vx: Float, var vy: Float)

    private val puffs = ArrayList<Puff>()
    private val timer = DelayTimer(FRAME_MS)
    private var emitting = false
    private var sinceEmitMs = 0f
    private var startOffset = 0f
    private var lifeMs = 3375f

    /** Set by the owner when it starts or stops the smoke. */
    var play = false
    /** Starts the smoke when the sprite is added. */
    var autoStart = true
    /** Wind in m/s, positive to the right. */
    var windSpeed = 0f
    var temperature = 10f
        set(value) {
            field = value
            // -20°C keeps a puff 6 s, +20°C 2.5 s
            lifeMs = (4250f - value * 87.5f).coerceIn(2500f, 6000f)
        }

    init {
        timer.changeEvent.add { tick(FRAME_MS.toFloat()) }
    }

    fun wind(): Float = windSpeed
    fun applyWind(value: Float) { windSpeed = value }
    fun applyTemperature(value: Float) { temperature = value }

    /** Shifts the start: the flow begins as if it had run [value] s already. */
    fun setStartOffset(value: Float) { startOffset = value }

    fun start() {
        emitting = true
        timer.start()
        var t = startOffset * 1000f
        while (t > 0f) {
            tick(FRAME_MS.toFloat())
            t -= FRAME_MS
        }
    }

    fun stop() {
        emitting = false
        timer.stop()
    }

    fun reset() {
        for (puff in puffs) removeChild(puff.sprite)
        puffs.clear()
        sinceEmitMs = 0f
    }

    fun fadeIn() {
        emitting = true
        timer.start()
    }

    /** No new puffs; the timer stops when the last one is gone. */
    fun fadeOut() {
        emitting = false
    }

    fun showImmediately() {
        reset()
        start()
    }

    fun hideImmediately() {
        stop()
        reset()
    }

    override fun doAdded() {
        super.doAdded()
        if (autoStart && !emitting) start()
    }

    private fun tick(dt: Float) {
        sinceEmitMs += dt
        if (emitting && sinceEmitMs >= EMIT_MS && textures.isNotEmpty()) {
            sinceEmitMs = 0f
            val sprite = TextureSprite(textures[Random.nextInt(textures.size)])
            sprite.pivotX = sprite.width / 2
            sprite.pivotY = sprite.height / 2
            colorTransform?.let { sprite.setColorTransform(it) }
            addChild(sprite)
            puffs.add(Puff(sprite, 0f, Random.nextFloat() * 4f - 2f, -(20f + Random.nextFloat() * 10f)))
        }
        val i = puffs.iterator()
        while (i.hasNext()) {
            val puff = i.next()
            puff.ageMs += dt
            val f = puff.ageMs / lifeMs
            if (f >= 1f) {
                removeChild(puff.sprite)
                i.remove()
                continue
            }
            val s = dt / 1000f
            // the wind bends the column more the higher the puff is
            puff.sprite.x += (puff.vx + windSpeed * 6f * f) * s
            puff.sprite.y += puff.vy * s
            puff.sprite.scaleX = 0.3f + f * 1.2f
            puff.sprite.scaleY = puff.sprite.scaleX
            puff.sprite.alpha = if (f < 0.1f) f * 10f else (1f - f) / 0.9f
        }
        if (!emitting && puffs.isEmpty()) timer.stop()
    }

    override fun updateColorTransform() {
        super.updateColorTransform()
        val ct = colorTransform
        for (puff in puffs) puff.sprite.setColorTransform(ct)
    }

    override fun doDispose() {
        timer.stop()
        timer.changeEvent.removeAll()
        // The container's dispose has already disposed and removed the puffs.
        puffs.clear()
        super.doDispose()
    }

    companion object {
        private const val FRAME_MS = 33L
        private const val EMIT_MS = 400f
    }
}
