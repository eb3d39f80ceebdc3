package yo.lib.gl.town.bike

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A bicycle ridden by [man]: its picture [mc] goes under the rider, and its speed is the rider's,
 * the crank ("shatun") turning with it.
 */
class Bike(
    private val spriteTree: SpriteTree,
    private val view: LandscapeView,
    private val man: Man,
    private val mc: DisplayObjectContainer
) {
    /**
     * Crank turn per ms while pedalling, in degrees.
     */
    @JvmField
    var shatunRotationSpeed = 0f

    var speed: Float = 0f
        set(value) {
            field = value
            man.preferredSpeed = value
            man.speed = value
            man.updateXSpeed()
            shatunRotationSpeed = value / man.vectorScale * CRANK_FACTOR
        }

    fun getMc(): DisplayObjectContainer = mc

    /**
     * Puts the bike under the rider, in his sitting pose.
     */
    fun build() {
        mc.name = "bike"
        man.manBody.selectArmature("Bike")
        man.addChildAt(mc, 0)
    }

    private companion object {
        const val CRANK_FACTOR = 2000f
    }
}
