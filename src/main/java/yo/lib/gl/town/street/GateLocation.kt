package yo.lib.gl.town.street

import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man

/**
 * A place where men enter or leave the street (a door, a bench, a yard gate). While busy it is
 * not used for a new man.
 */
open class GateLocation : StreetLocation() {
    private var busy = false
    @JvmField
    var trafficSide: Int = 0

    /**
     * The man appears here: he is given this location, and selected() places him.
     */
    /** Java's DoorLocation overrides setBusy (it marks its door too), so these stay functions. */
    open fun isBusy(): Boolean = busy

    open fun setBusy(value: Boolean) {
        busy = value
    }

    open fun spawn(man: Man) {
        man.selectStreetLocation(this)
    }

    /**
     * Places the man at the gate, on its road, in the street life.
     */
    open fun selected(man: Man) {
        if (!z.isNaN()) man.worldZ = z
        if (!x.isNaN()) man.setScreenX(x)
        if (direction != 0) man.direction = direction
        road?.add(man)
        if (!man.welriVex.isChild(man)) man.welriVex.addActor(man)
    }

    open fun createExitScript(man: Man, progress: Float): Script? = null
}
