package app.football

import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.TextureSprite

/**
 * The player's foot (the shoe the finger moves). position is where it stands in the game panel as
 * fractions of the panel's width and height (0, 0 top left); it kicks only while active.
 */
class Foot(private val game: FootballGame, val sprite: TextureSprite) {
    val position = Point3()
    var pivotY = 0f
    private var active = false

    fun setPosition(x: Float, y: Float) {
        sprite.x = x
        sprite.y = y
        position.x = if (game.width > 0) x / game.width else 0f
        position.y = if (game.height > 0) y / game.height else 0f
    }

    fun setActive(value: Boolean) {
        active = value
    }

    fun isActive(): Boolean = active
}
