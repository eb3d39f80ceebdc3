package yo.lib.gl.town.street

import rs.lib.mp.gl.actor.Actor2d

/**
 * A road of the town map: a street (along x) or an avenue (in depth), its extent in map units
 * until WelriVex.initMap scales it, and the actors that are on it now.
 */
open class Road(
    @JvmField var x1: Float,
    @JvmField var x2: Float,
    @JvmField var z1: Float,
    @JvmField var z2: Float
) {
    @JvmField
    var id: String = ""
    var welriVex: WelriVex? = null
        private set
    val actors = ArrayList<Actor2d>()

    fun init(welriVex: WelriVex) {
        this.welriVex = welriVex
    }

    open fun add(actor: Actor2d) {
        if (actors.contains(actor)) return
        actors.add(actor)
    }

    open fun remove(actor: Actor2d) {
        actors.remove(actor)
    }

    fun randomiseX(): Float = x1 + (x2 - x1) * Math.random().toFloat()

    fun randomiseZ(): Float = z2 + (z1 - z2) * Math.random().toFloat()
}
