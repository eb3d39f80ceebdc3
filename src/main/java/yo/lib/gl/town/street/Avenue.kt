package yo.lib.gl.town.street

import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.actor.Actor2d

/**
 * A road in depth: its middle runs from x1 at z1 to x2 at z2, widening from width1 to width2.
 * Walkers heading away (direction 3) keep to one half, those coming (4) to the other.
 */
class Avenue(
    x1: Float,
    x2: Float,
    @JvmField var width1: Float,
    @JvmField var width2: Float,
    z1: Float,
    z2: Float
) : Road(x1, x2, z1, z2) {
    @JvmField
    val intersections = ArrayList<Intersection>()
    @JvmField
    var pois: MutableList<StreetLocation> = ArrayList()
    @JvmField
    val onActorAdded = EventSignal<Actor2d>()
    @JvmField
    val onActorRemoved = EventSignal<Actor2d>()

    override fun add(actor: Actor2d) {
        if (actors.contains(actor)) return
        super.add(actor)
        onActorAdded.dispatch(actor)
    }

    override fun remove(actor: Actor2d) {
        if (!actors.contains(actor)) return
        super.remove(actor)
        onActorRemoved.dispatch(actor)
    }

    fun getXForZ(z: Float, direction: Int): Float {
        val t = if (z1 == z2) 0f else (z - z1) / (z2 - z1)
        val x = x1 + (x2 - x1) * t
        val width = width1 + (width2 - width1) * t
        return when (direction) {
            3 -> x + width / 4
            4 -> x - width / 4
            else -> x
        }
    }
}
