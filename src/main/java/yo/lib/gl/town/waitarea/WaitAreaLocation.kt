package yo.lib.gl.town.waitarea

import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.StreetLocation

/**
 * A spot in a wait area, on the area's street; reserving it keeps other men from it.
 */
class WaitAreaLocation(@JvmField val area: WaitArea) : StreetLocation() {
    init {
        road = area.street
    }

    override fun reserve() {
        area.reserveLocation(this)
    }

    override fun release() {
        area.releaseLocation(this)
    }

    override fun createEnterScript(man: Man): Script = WaitAreaLocationEnterScript(man, this)
}
