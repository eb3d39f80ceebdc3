package app.football

import rs.lib.mp.pixi.TextureSprite
import kotlin.math.sqrt

/**
 * The ball in play: it falls from the top of the game panel, spins, bounces off the side walls
 * and is sent back up when the foot meets it on its way down (a kick); a ball that falls out at
 * the bottom is missed.
 */
class Ball(private val game: FootballGame, private val sprite: TextureSprite) {
    private var vx = 0f
    private var vy = 0f
    private var spin = 0f
    private var stopped = false

    val width: Float
        get() = sprite.width
    val height: Float
        get() = sprite.height
    @set:JvmName("assignScale")
    var scale: Float
        get() = sprite.scale
        set(value) {
            sprite.scale = value
        }
    @set:JvmName("assignPivotX")
    var pivotX: Float
        get() = sprite.pivotX
        set(value) {
            sprite.pivotX = value
        }
    @set:JvmName("assignPivotY")
    var pivotY: Float
        get() = sprite.pivotY
        set(value) {
            sprite.pivotY = value
        }
    var rotation: Float
        get() = sprite.rotation
        set(value) {
            sprite.rotation = value
        }

    fun getView(): TextureSprite = sprite

    fun setX(value: Float) {
        sprite.x = value
    }

    fun setY(value: Float) {
        sprite.y = value
    }

    fun setPivotX(value: Float) {
        pivotX = value
    }

    fun setPivotY(value: Float) {
        pivotY = value
    }

    fun setScale(value: Float) {
        scale = value
    }

    private val gravity: Float
        get() = GRAVITY * game.height

    fun update(dt: Long) {
        if (stopped) return
        vy += gravity * dt
        sprite.x += vx * dt
        sprite.y += vy * dt
        sprite.rotation += spin * dt
        val r = width / 2
        if (sprite.x < r && vx < 0 || sprite.x > game.width - r && vx > 0) {
            vx = -vx
        }
        if (sprite.y - height > game.height) {
            stopped = true
            game.onBallMissed(this)
        }
    }

    /** The foot is up in the panel: the kick lands if the ball comes down onto it. */
    fun kick() {
        if (stopped || vy <= 0) return
        val foot = game.foot.sprite
        val dx = sprite.x - foot.x
        val dy = sprite.y - foot.y
        val reach = width / 2 + foot.width / 2
        if (dx * dx + dy * dy > reach * reach) return
        vy = -sqrt(2 * gravity * game.height * KICK_HEIGHT)
        vx = dx / reach * MAX_SIDE_SPEED * game.width
        spin = dx / reach * MAX_SPIN
        game.onKick()
    }

    fun stop() {
        stopped = true
    }

    companion object {
        // px/ms² per px of panel height: a ball falls the panel's height in about 1.5 s
        private const val GRAVITY = 0.9e-6f
        // a kick sends the ball up 90% of the panel's height
        private const val KICK_HEIGHT = 0.9f
        private const val MAX_SIDE_SPEED = 0.0003f
        private const val MAX_SPIN = 0.01f
    }
}
