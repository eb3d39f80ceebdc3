package app.pelsaLix

import app.texture.AssetHub
import app.time.FrameTicker
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureSprite

/**
 * The egg badge's animation: an egg that swells and fades away, once each time it is played, on
 * the landscape's frame ticker; it is hidden while not playing.
 */
class Group(private val ticker: FrameTicker) {
    val sprite = TextureSprite(AssetHub.instance.atlas.findRegion("egg"))
    private var playing = false
    private var elapsed = 0L
    private var baseScale = Float.NaN

    private val tickListener = EventListener<Event> {
        elapsed += ticker.deltaTime
        val t = (elapsed.toFloat() / DURATION_MS).coerceAtMost(1f)
        sprite.scaleX = baseScale * (1f + t)
        sprite.scaleY = baseScale * (1f + t)
        sprite.alpha = 1f - t
        if (t >= 1f) setPlaying(false)
    }

    fun setPlaying(value: Boolean) {
        if (baseScale.isNaN()) baseScale = sprite.scaleX
        if (playing == value) {
            sprite.isVisible = value
            return
        }
        playing = value
        sprite.isVisible = value
        sprite.scaleX = baseScale
        sprite.scaleY = baseScale
        sprite.alpha = 1f
        elapsed = 0L
        if (value) ticker.tickEvent.add(tickListener) else ticker.tickEvent.remove(tickListener)
    }

    companion object {
        private const val DURATION_MS = 1000L
    }
}
