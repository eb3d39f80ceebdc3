/*
 * Gate location for a StreetArea3, placed at the x of the house door's enter point and at the
 * street's z1. Entry uses the area's menController, which must be set first. There is no exit
 * script.
 */
package app.landscape.street

import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.GateLocation

class Area3GateLocation(private val area: StreetArea3, id: String): GateLocation() {

    init {
        this.id = id
        val door = area.house.door
        road = area.street
        x = door.enterScreenPoint.x
        z = road.z1
    }

    override fun createEnterScript(man: Man): Script? {
       return area.menController.createEntryScript(man)
    }

    override fun createExitScript(man: Man, progress: Float): Script? {
        return null
    }
}
